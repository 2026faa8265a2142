package xk.hydra.core;

/**
 * One Robocode tick of body physics, as the engine (1.9.4) does it: turn with the velocity at the start
 * of the tick, then the new velocity, then the move along the new heading, then the wall check.
 * Robot collisions are not simulated.
 */
public final class MoveSim {
    private MoveSim() {}

    private static final double HALF = 18;
    private static final double TWO_PI = 2 * Math.PI;

    /**
     * Applies the commands {@code setTurnRightRadians(turn)}, {@code setAhead(dist)} and
     * {@code setMaxVelocity(maxVel)} for one tick; leaves the remaining turn/distance in the state.
     */
    public static void step(PState s, double turn, double dist, double maxVel) {
        // body turn (skipped when at fault in a robot collision last tick)
        if (s.collided) {
            s.turnRem = turn;
        } else {
            double rate = Phys.maxTurnRate(s.v);
            boolean turned = true;
            if (turn > 0) {
                if (turn < rate) { s.h += turn; s.turnRem = 0; }
                else { s.h += rate; s.turnRem = turn - rate; }
            } else if (turn < 0) {
                if (turn > -rate) { s.h += turn; s.turnRem = 0; }
                else { s.h -= rate; s.turnRem = turn + rate; }
            } else {
                s.turnRem = 0;
                turned = false;
            }
            if (turned) s.h = s.turnRem == 0 ? nearAbs(s.h) : U.normAbs(s.h);
        }
        s.collided = false;

        // velocity and remaining distance
        double d = Double.isNaN(dist) ? 0 : dist;
        double vmax = Math.min(Math.abs(maxVel), 8);
        double v = newVelocity(s.v, d, vmax);
        if (Math.abs(v) < 1e-5 && s.overDriving) { d = 0; s.overDriving = false; }
        if (Math.signum(d * v) != -1) s.overDriving = Phys.stopDistance(v) > Math.abs(d);
        s.distRem = d - v;
        s.v = v;
        if (v != 0) {
            s.x += v * Math.sin(s.h);
            s.y += v * Math.cos(s.h);
        }

        // wall
        s.hitWall = false;
        s.wallDamage = 0;
        double maxX = (int) Field.W - HALF, maxY = (int) Field.H - HALF;
        boolean hit = false;
        double adjX = 0, adjY = 0;
        if (s.x < HALF) { hit = true; adjX = HALF - s.x; }
        else if (s.x > maxX) { hit = true; adjX = maxX - s.x; }
        if (s.y < HALF) { hit = true; adjY = HALF - s.y; }
        else if (s.y > maxY) { hit = true; adjY = maxY - s.y; }
        if (hit) {
            if (s.h % (Math.PI / 2) != 0) {
                double t = Math.tan(s.h);
                if (adjX == 0) adjX = adjY * t;
                else if (adjY == 0) adjY = adjX / t;
                else if (Math.abs(adjX / t) > Math.abs(adjY)) adjY = adjX / t;
                else if (Math.abs(adjY * t) > Math.abs(adjX)) adjX = adjY * t;
            }
            s.x = U.clamp(s.x + adjX, HALF, maxX);
            s.y = U.clamp(s.y + adjY, HALF, maxY);
            s.hitWall = true;
            s.wallDamage = Phys.wallDamage(v);
            s.distRem = 0;
            s.v = 0;
        }
    }

    /** Body turn toward {@code target}, driving forward or in reverse, whichever needs less turning. */
    public static double driveTurn(double heading, double target) {
        double d = U.normRel(target - heading);
        return Math.abs(d) > Math.PI / 2 ? U.normRel(d + Math.PI) : d;
    }

    /** Drive direction (+1 forward, -1 reverse) that goes with {@link #driveTurn}. */
    public static int driveDir(double heading, double target) {
        return Math.abs(U.normRel(target - heading)) > Math.PI / 2 ? -1 : 1;
    }

    /** One tick heading for {@code target}, forward or reverse, at up to {@code maxVel}. */
    public static void drive(PState s, double target, double maxVel) {
        step(s, driveTurn(s.h, target), driveDir(s.h, target) * Double.POSITIVE_INFINITY, maxVel);
    }

    private static double newVelocity(double v, double d, double vmax) {
        if (d < 0) return -newVelocity(-v, -d, vmax);
        double goal = d == Double.POSITIVE_INFINITY ? vmax : Math.min(maxVelForDistance(d), vmax);
        if (v >= 0) return Math.max(v - 2, Math.min(goal, v + 1));
        return Math.max(v - 1, Math.min(goal, v + maxDecel(-v)));
    }

    private static double maxVelForDistance(double d) {
        double t = Math.max(1, Math.ceil((Math.sqrt(4 * d + 1) - 1) / 2));
        if (t == Double.POSITIVE_INFINITY) return 8;
        double decelDist = (t / 2) * (t - 1) * 2;
        return (t - 1) * 2 + (d - decelDist) / t;
    }

    /** Speed change available when reversing from {@code speed}: brake at 2, then accelerate at 1. */
    private static double maxDecel(double speed) {
        double decelTime = speed / 2;
        return Math.min(1, decelTime) * 2 + Math.max(0, 1 - decelTime);
    }

    /** Utils.normalNearAbsoluteAngle: [0, 2PI), snapped to the nearest right angle within 1e-5. */
    private static double nearAbs(double a) {
        a %= TWO_PI;
        a = a >= 0 ? a : a + TWO_PI;
        if (near(a, Math.PI)) return Math.PI;
        if (a < Math.PI) {
            if (near(a, 0)) return 0;
            if (near(a, Math.PI / 2)) return Math.PI / 2;
        } else {
            if (near(a, 3 * Math.PI / 2)) return 3 * Math.PI / 2;
            if (near(a, TWO_PI)) return 0;
        }
        return a;
    }

    private static boolean near(double a, double b) { return Math.abs(a - b) < 1e-5; }
}
