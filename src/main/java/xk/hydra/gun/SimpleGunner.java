package xk.hydra.gun;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.Event;

import xk.hydra.Brain;
import xk.hydra.Config;
import xk.hydra.core.PState;
import xk.hydra.core.Phys;
import xk.hydra.core.U;
import xk.hydra.state.World;

/** A simple gun: predicts the enemy's position with its current heading change
 *  per tick (circular, or linear when there is none), stopping it at the walls,
 *  and aims at where the bullet meets it. Bullet power follows the hit-rate and
 *  both bots' energy. */
public final class SimpleGunner implements Gunner {
    private static final int MAX_STEPS = 120; // prediction horizon in ticks

    // pending shot — we only fire once the gun has turned onto the angle aimed last tick
    private boolean aimed; private long aimTime; private double aimPower;
    public double aimAngle;
    public int shots, hits;

    @Override public void roundStart(Brain b) { aimed = false; }
    @Override public void update(Brain b) { }

    @Override public void aim(Brain b, PState me, GunCommand out) {
        World w = b.world; out.set(0, 0);
        if (!w.enemyKnown || !w.enemyAlive) { aimed = false; return; }

        // FIRE the previously-aimed angle now that the gun is actually on it
        if (aimed && aimTime == w.time - 1 && w.gunHeat == 0
            && Math.abs(U.normRel(w.gunHeading - aimAngle)) < Config.GUN_ALIGNED_EPS
            && w.energy - aimPower >= Config.ENERGY_RESERVE - 1e-12) out.firePower = aimPower;

        double rate = hitRate();
        double power = choosePower(w, rate);

        double e_dh = 0.0;
        if (w.scannedNow && w.enemyScanned(w.time - 1)) e_dh = U.normRel(w.eh - w.enemy.h(w.time - 1));
        aimAngle = aim(me.x, me.y, w.ex, w.ey, w.eh, w.ev, e_dh, Phys.bulletSpeed(power), w.fieldW, w.fieldH)
                   + Config.DEBUG_AIM_OFFSET;

        out.gunTurn = U.normRel(aimAngle - w.gunHeading);
        // only arm a shot when we just scanned the enemy (so the aim uses its current state)
        aimed = w.scannedNow && power >= 0.1; aimTime = w.time; aimPower = power;
    }

    /** Smoothed hit-rate so few shots don't read as 0. */
    public double hitRate() { return (double) (hits + 2) / (shots + 10); }

    /** Full power until the hit-rate is poor or fair, then step down; scaled down at low energy,
     *  capped at what is needed to kill the enemy, at least 0.1, and never dipping into the energy reserve. */
    public static double choosePower(World w, double hitRate) {
        double p = w.enemyDist < Config.POINT_BLANK_DISTANCE ? 3.0 : Config.GUN_POWER;
        if (hitRate < Config.GUN_POOR_HIT_RATE)       p = Math.min(p, Config.GUN_POWER_POOR);
        else if (hitRate < Config.GUN_FAIR_HIT_RATE)  p = Math.min(p, Config.GUN_POWER_FAIR);
        if (w.energy < Config.LOW_ENERGY) { double k = w.energy/Config.LOW_ENERGY; p = Math.min(p, Config.GUN_POWER*k*k); }
        p = Math.min(p, w.ee <= 4 ? w.ee/4.0 : (w.ee+2)/6.0);
        p = Math.max(p, 0.1);
        if (w.energy - p < Config.ENERGY_RESERVE) p = w.energy - Config.ENERGY_RESERVE;  // never rob our own gun
        return p;
    }

    /** Constant-velocity (no turn) variant of {@link #aim}. */
    public static double aimLinear(double sx, double sy, double px, double py, double ph, double ev,
                                   double bulletSpeed, double fieldW, double fieldH) {
        return aim(sx, sy, px, py, ph, ev, 0.0, bulletSpeed, fieldW, fieldH);
    }

    /** Bearing from (sx,sy) to where an enemy at (px,py) with heading ph, velocity ev and
     *  heading change turnRate per tick will be when a bullet of {@code bulletSpeed} reaches it.
     *  The enemy is advanced a tick at a time and stopped at the 18 px wall margin, for at most
     *  MAX_STEPS ticks. */
    public static double aim(double sx, double sy, double px, double py, double ph, double ev,
                             double turnRate, double bulletSpeed, double fieldW, double fieldH) {
        double minX = 18.0, minY = 18.0;
        double maxX = fieldW - 18.0, maxY = fieldH - 18.0;
        double vx = ev*Math.sin(ph), vy = ev*Math.cos(ph);
        for (int t = 1; t <= MAX_STEPS; t++) {
            if (turnRate != 0.0 && ev != 0.0) { ph += turnRate; vx = ev*Math.sin(ph); vy = ev*Math.cos(ph); }
            double nx = px+vx, ny = py+vy;
            if (nx < minX || nx > maxX || ny < minY || ny > maxY) {
                double scale = 1.0; // progress fraction of this step before first wall contact
                if (nx < minX) scale = Math.min(scale, (minX-px)/vx); if (nx > maxX) scale = Math.min(scale, (maxX-px)/vx);
                if (ny < minY) scale = Math.min(scale, (minY-py)/vy); if (ny > maxY) scale = Math.min(scale, (maxY-py)/vy);
                if (!(scale > 0.0)) scale = 0.0;
                nx = U.clamp(px + scale*vx, minX, maxX); ny = U.clamp(py + scale*vy, minY, maxY);
                vx = vy = 0.0; ev = 0.0; // stop at wall
            }
            px = nx; py = ny;
            if (t*bulletSpeed >= U.dist(sx, sy, px, py)) break;
        }
        return U.bearing(sx, sy, px, py);
    }

    // ===== event bookkeeping =====
    @Override public void onBulletFired(Brain b, Bullet bullet, double power) { shots++; }
    @Override public void onBulletEvent(Brain b, Event ev) {
        if (ev instanceof BulletHitEvent) { hits++; }
    }

    @Override public void roundEnd(Brain b) {}
}
