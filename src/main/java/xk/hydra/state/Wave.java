package xk.hydra.state;

import robocode.Rules;

import xk.hydra.core.Field;
import xk.hydra.core.MoveSim;
import xk.hydra.core.PState;
import xk.hydra.core.Phys;
import xk.hydra.core.U;

public class Wave {

    public static final double MEA_STICK = 140;
    public static final double MEA_MARGIN = 20;
    /**
     * Lower bound on each half-span, as a fraction of mea, applied in escape.
     */
    public static final double MEA_MIN = 0.25;
    /**
     * Cap on simulated ticks per side.
     */
    private static final int MEA_MAX_TICKS = 120;

    /** Origin and speed. */
    public double originX;
    public double originY;
    public long fireTime;
    public double power;
    public double speed;

    /** Direct angle sampled at fire-time. */
    public double directAngle;

    /** +1 or -1 orbit direction at fire-time. */
    public int dir = 1;

    public double mea;

    /** Distinct forward and backward reachability half-spans. */
    public double meaFwd;
    public double meaBack;

    public final Situation situation = new Situation();

    /** Contact recorded by {@link #intersect}: bearing interval and first/last touching tick. */
    public boolean touched;
    /** Set when a contact test reported the wave as already past the target. */
    public boolean passed;

    public double hitLo;
    public double hitHi;
    public long firstTouch;
    public long lastTouch;

    /** Shared scratch objects so hot paths avoid allocation. */
    private static final PreciseHit HIT = new PreciseHit();
    private static final PState SIM = new PState();

    public void init(double ox, double oy, long time, double power) {
        originX = ox;
        originY = oy;
        fireTime = time;
        this.power = power;
        speed = Phys.bulletSpeed(power);
        mea = Phys.mea(speed);
        // Both sides start symmetric until computePreciseMea replaces them.
        meaFwd = mea;
        meaBack = mea;
        directAngle = 0;
        dir = 1;
        resetHit();
    }

    /** Clear recorded contact. */
    public void resetHit() {
        touched = false;
        passed = false;
        hitLo = 0;
        hitHi = 0;
        firstTouch = -1;
        lastTouch = -1;
    }

    public void setPower(double power) {
        this.power = power;
        speed = Phys.bulletSpeed(power);
        // The half-spans are not updated here; computePreciseMea derives them.
        mea = Phys.mea(speed);
    }

    /** Sample the direct angle and perpendicular side from the target snapshot at fire-time. */
    public void aim(Situation situation) {
        this.situation.copy(situation);
        directAngle = situation.directAngle;
        dir = situation.dir;
    }

    /**
     * Distance travelled since firing, e.g. speed 14 after 10 ticks gives 140.
     */
    public double radius(long time) {
        return (time - fireTime) * speed;
    }

    /** Guess-factor of enemy-absolute bearing; sign follows the wave's perpendicular direction. */
    public double gf(double angle) {
        // Offsets on the dir side scale by meaFwd and the other side by meaBack, so each span edge
        // maps to plus or minus 1. Example: meaFwd 0.8, offset 0.4 gives 0.5.
        double offset = dir * U.normRel(angle - directAngle);
        return offset >= 0 ? offset / meaFwd : offset / meaBack;
    }

    public double angle(double gf) {
        // Inverse of gf for offsets within a half-span.
        return directAngle + dir * gf * (gf >= 0 ? meaFwd : meaBack);
    }

    public double ticksToReach(double tx, double ty, long bulletNow) {
        double r = radius(bulletNow);
        // Negative once the wave has passed the point.
        return (U.dist(originX, originY, tx, ty) - r) / speed;
    }

    /** Probe the forward and backward sides separately. */
    public void computePreciseMea() {
        meaFwd = escape(dir);
        meaBack = escape(-dir);
    }

    /** Same as {@link #computePreciseMea()}; the world is not consulted. */
    public void computePreciseMea(World world) {
        computePreciseMea();
    }

    /**
     * Drives the snapshot perpendicular to the wave at full speed toward side and keeps the widest
     * bearing offset reached before the wave catches it or MEA_MAX_TICKS run out.
     */
    private double escape(int side) {
        // SIM and HIT are shared statics, so escape and intersect must not run concurrently.
        PState state = SIM;
        state.set(situation.targetX, situation.targetY, situation.targetH, situation.targetV);
        double best = 0;
        // Starting one tick early makes the first radius 0.
        long time = fireTime - 1;
        for (int tick = 0; tick < MEA_MAX_TICKS; tick++) {
            double dx = state.x - originX;
            double dy = state.y - originY;
            double bearing = Math.atan2(dx, dy);
            double rel = side * U.normRel(bearing - directAngle);
            if (rel > best) {
                best = rel;
            }
            double radius = (time + 1 - fireTime) * speed;
            if (radius >= Math.sqrt(dx * dx + dy * dy)) {
                break;
            }
            MoveSim.drive(state, Field.smooth(state.x, state.y, bearing + side * (Math.PI / 2), side, MEA_STICK, MEA_MARGIN), Rules.MAX_VELOCITY);
            time++;
        }
        // Example: mea 0.8 gives a floor of 0.2, which also keeps gf from dividing by zero.
        double floor = MEA_MIN * mea;
        return best > floor ? best : floor;
    }

    /**
     * Fold one observed target centre into this wave and retain the widest bearing interval.
     * Returns true when the wave touched the target on this tick.
     */
    public boolean intersect(long time, double targetX, double targetY) {
        if (time < fireTime) {
            return false;
        }
        double radius = (time - fireTime) * speed;
        PreciseHit hit = HIT;
        // Tests the band the wave sweeps during the next tick, from radius to radius plus speed.
        if (!hit.test(originX, originY, radius, radius + speed, targetX, targetY, directAngle)) {
            // passed is only ever set here; resetHit clears it.
            if (hit.passed) {
                passed = true;
            }
            return false;
        }
        double lo = directAngle + hit.lo;
        double hi = directAngle + hit.hi;
        // The interval only widens, and firstTouch is kept from the first contact.
        if (!touched) {
            touched = true;
            hitLo = lo;
            hitHi = hi;
            firstTouch = time;
        } else {
            if (lo < hitLo) {
                hitLo = lo;
            }
            if (hi > hitHi) {
                hitHi = hi;
            }
        }
        lastTouch = time;
        return true;
    }
}
