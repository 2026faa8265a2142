package xk.hydra.gun;

/** A virtual gun: proposes aim angles and learns from completed waves.
 *  Guns read World and GunLog through an AimContext and each keeps its own
 *  model state. */
public interface VirtualGun {
    /** Stable name, used to look the gun up (e.g. forced or first gun). */
    String name();

    /** True for statistical guns. */
    boolean statistical();

    /**
     * Called once per registered gun by VirtualGuns.roundStart, right after that gun's round
     * counters are reset.
     */
    void roundStart();

    /** Propose an absolute aim angle. */
    double aim(AimContext c);

    /** Train from one completed wave. */
    void learn(GunLog log, int index);

    /** Hit probability of firing at {@code angle} now. Returns -1 when the gun
     *  has no such estimate. */
    default double hitProb(AimContext c, double angle) { return -1.0; }

    /** Amount of evidence the gun has gathered; 0 by default. */
    default int evidence() { return 0; }
}
