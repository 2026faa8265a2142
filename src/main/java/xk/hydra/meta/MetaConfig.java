package xk.hydra.meta;

/**
 * Tunables for the meta layer: the aim cycle and the anti-ram posture.
 */
public final class MetaConfig {

    private MetaConfig() {
    }

    /** Aim cycle: phase offset of the +gf / -gf laws, in guess-factor units. */
    public static double CYCLE_GF = 0.3;
    /** Aim cycle: shots fired under one law before rotating. */
    public static int CYCLE_SHOTS = 6;
    /** Aim cycle: up to this many extra shots per law, drawn at random. */
    public static int CYCLE_SHOTS_JITTER = 4;

    /** Anti-ram posture: preferred distance. */
    public static double RAM_DISTANCE = 550;
    /** Anti-ram posture: maximum retreat angle (radians). */
    public static double RAM_RETREAT_ANGLE = 1.0;
    /** Anti-ram posture: distance at which anti-ram steering starts. */
    public static double RAM_ANTI_RAM_DISTANCE = 300;

    /** Aim cycle: turned on for a round when the enemy turns this much more often both just after we fire
     *  and when our shells reach it (Fingerprint's reaction and pass ratios). */
    public static double CYCLE_REACTION = 1.5;
    /** Movement-regime bandit: share of above-prior evidence kept per round. */
    public static double REGIME_DECAY = 0.95;
}
