package xk.hydra.gun;

/**
 * Aims straight at the enemy's current position.
 */
public final class HeadOnGun implements VirtualGun {

    public String name() { return "ho"; }
    public boolean statistical() { return false; }
    public void roundStart() {}

    /**
     * No lead: it fires along the current bearing, so learn keeps nothing.
     */
    public double aim(AimContext ctx) { return ctx.directAngle; }

    public void learn(GunLog log, int index) {}
}
