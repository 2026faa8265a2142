package xk.hydra.move;

import xk.hydra.core.Field;
import xk.hydra.core.MoveSim;
import xk.hydra.core.PState;
import xk.hydra.core.Phys;
import xk.hydra.core.U;

/**
 * Low-level navigation toward a heading target: drives forward or in reverse, whichever needs
 * less turning, and near walls limits turn and speed so the robot can always stop before a wall.
 *
 * <p>Produces {@code (turn, dist, maxVel)}.
 */
public final class Steer {

    public double turn, dist, maxVel;
    public int dir;
    /** Set when the turn was suppressed because the robot could not stop before the wall on the new heading. */
    public boolean guarded;

    // total travel until stopped, indexed by speed
    private static final double[] STOP_TOTAL = {0, 1, 2, 4, 6, 9, 12, 16, 20};
    private static final double MAX_TRAVEL_UNTIL_STOP = 20.0;
    /** Number of plans reduced to a full stop by the skip-safety check. */
    public int skips;

    /**
     * @param target  heading the body wants to go
     * @param maxVel  speed cap requested by the caller
     */
    public void plan(PState s, double target, double maxVel) {
        double d = U.normRel(target - s.h);
        int dir = 1;
        if (Math.abs(d) > Math.PI / 2) { d = U.normRel(d + Math.PI); dir = -1; }
        this.guarded = false;
        this.dir = dir;
        this.dist = dir > 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;

        double W = Field.wallDistance(s.x, s.y) - MoveConfig.WALL_STOP;
        boolean tight = W <= MAX_TRAVEL_UNTIL_STOP + MoveConfig.SKIP_SAFE_TICKS * 8.0;
        if (!tight) { turn = d; this.maxVel = maxVel; return; }

        double tr = Phys.maxTurnRate(s.v);
        double t  = d > tr ? tr : (d < -tr ? -tr : d);
        double fh = s.collided ? s.h : s.h + t;

        // (a) don't turn if the robot could no longer stop before the wall on the new heading
        double vMag = Math.abs(s.v);
        if (vMag > 2 && !s.collided) {
            double ph = s.v > 0 ? fh : fh + Math.PI;
            if (Phys.stopDistance(vMag) > Field.rayToWall(s.x, s.y, ph, MoveConfig.WALL_STOP)) {
                d = 0; fh = s.h; this.guarded = true;
            }
        }

        // (b) cap the speed by the room ahead along the drive direction
        double scrub = speedLimit(Field.rayToWall(s.x, s.y,
                dir > 0 ? fh : fh + Math.PI, MoveConfig.WALL_STOP));
        if (maxVel < scrub) scrub = maxVel;

        // (c) the next few ticks must stay safe; otherwise stop, and if that is not enough, stop turning too
        if (MoveConfig.SKIP_SAFE_TICKS > 0 && !skipSafe(s, d, dist, scrub)) {
            if (scrub > 0 && skipSafe(s, d, dist, 0)) {
                scrub = 0;
            } else {
                d = 0; scrub = 0; skips++;
            }
        }
        turn = d; this.maxVel = scrub;
    }

    /** Reusable simulation that keeps skip-safety checks allocation-free in the turn loop. */
    private final PState tmp = new PState();

    /** A plan is safe if, over the safety window, it neither hits a wall nor ends unable to stop before one. */
    private boolean skipSafe(PState s, double turn, double dist, double maxVel) {
        PState tmp = this.tmp;
        tmp.copy(s);
        MoveSim.step(tmp, turn, dist, maxVel);
        if (tmp.hitWall) return false;
        for (int i = 0; i < MoveConfig.SKIP_SAFE_TICKS; i++) {
            MoveSim.step(tmp, tmp.turnRem, tmp.distRem, maxVel);
            if (tmp.hitWall) return false;
        }
        double vMag = Math.abs(tmp.v);
        if (vMag <= 0) return true;                     // already stopped
        double ph = tmp.v > 0 ? tmp.h : tmp.h + Math.PI;
        return Phys.stopDistance(vMag) <= Field.rayToWall(tmp.x, tmp.y, ph, MoveConfig.WALL_STOP);
    }

    /** Plans one tick and applies it to {@code s}. */
    public void step(PState s, double target, double maxVel) {
        plan(s, target, maxVel);
        MoveSim.step(s, turn, dist, this.maxVel);
    }

    /** Writes the current plan into the command. */
    public void command(MoveCommand out) {
        out.set(turn, dist, maxVel);
    }

    /** Largest speed that can still stop within {@code distance}, interpolated between integer speeds. */
    public static double speedLimit(double distance) {
        if (distance >= MAX_TRAVEL_UNTIL_STOP) return 8.0;
        if (!(distance > 0)) return 0;
        // inverting STOP_TOTAL yields the reachable speed
        for (int k = 8; k >= 1; k--) {
            double lo = STOP_TOTAL[k - 1];
            if (lo <= distance) return (k - 1) + (distance - lo) / (STOP_TOTAL[k] - lo);
        }
        return 0;
    }
}
