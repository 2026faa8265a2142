/*
 * A non-statistical virtual gun that hands each aim request to one SimpleAim predictor and keeps
 * no per-round or learned state.
 */
package xk.hydra.gun;

public final class LinearGun implements VirtualGun {
    private final SimpleAim sim = new SimpleAim();
    @Override public String name() { return "lin"; }
    @Override public boolean statistical() { return false; }
    @Override public void roundStart() {}
    @Override public double aim(AimContext c) {
        return sim.predict(c.originX, c.originY, c.ex, c.ey, c.eh, c.ev, 0, false, c.speed, c.fieldW, c.fieldH);
    }
    /**
     * Learning does nothing here, so each aim depends only on the context passed in.
     */
    @Override public void learn(GunLog log, int opportunity) {}
}
