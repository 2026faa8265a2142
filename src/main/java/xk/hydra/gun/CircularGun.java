package xk.hydra.gun;

/** Circular targeting: the enemy keeps its speed and its last turn rate, stopping at walls. */
public final class CircularGun implements VirtualGun {
    private final SimpleAim sim = new SimpleAim();
    @Override public String name() { return "circ"; }
    @Override public boolean statistical() { return false; }
    @Override public void roundStart() {}
    @Override public double aim(AimContext c) {
        return sim.predict(c.originX, c.originY, c.ex, c.ey, c.eh, c.ev, c.turnRate, false, c.speed, c.fieldW, c.fieldH);
    }
    @Override public void learn(GunLog log, int opportunity) {}
}
