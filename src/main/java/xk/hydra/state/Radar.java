package xk.hydra.state;

import xk.hydra.Config;
import xk.hydra.core.Phys;
import xk.hydra.core.U;

/**
 * Radar controller.
 * <p>
 * normal mode overshoots the enemy by a few pixels of lateral distance so the enemy stays in the sweep.
 * when the enemy's scan is too old (or there is no enemy), it switches to a full search spin.
 * calling turn() updates want/need; assist() works out the gun's share.
 */
public final class Radar {
    /**
     * lateral slack, in pixels, subtracted from the arc the radar needs to cover.
     */
    private static final double BOX_SLACK_PX = 10.0;
    /**
     * spin direction.
     */
    public int spinDir = 1;
    /**
     * desired radar turn for this tick.
     */
    public double want;
    /**
     * minimum arc needed to keep lock during normal tracking.
     */
    public double need;
    /**
     * true while using full spin because target tracking is stale/missing.
     */
    public boolean searching = true;
    public double lastTurn;
    /** the initial search direction has been chosen this round. */
    private boolean searchStarted;

    /**
     * initialize radar state for a new round.
     */
    public void roundStart() {
        spinDir = 1;
        lastTurn = want = need = 0;
        searching = true;
        searchStarted = false;
    }

    /**
     * set want/need and return the radar turn.
     * when notActual=true, base decisions on our predicted next position.
     * with no enemy known yet, the first search spins toward the field centre.
     */
    public double turn(World world, boolean notActual) {
        double x = notActual && world.myNextValid ? world.myNextX : world.x;
        double y = notActual && world.myNextValid ? world.myNextY : world.y;

        if (!world.enemyKnown || !world.enemyAlive) {
            if (!world.enemyKnown && !searchStarted) {
                searchStarted = true;
                double bearing = U.bearing(world.x, world.y, world.fieldW / 2.0, world.fieldH / 2.0);
                spinDir = U.normRel(bearing - world.radarHeading) >= 0 ? 1 : -1;
            }
            search();
            return lastTurn = want;
        }

        if (world.scanAge > Config.RADAR_SPIN_AGE) {
            double bearing = U.bearing(x, y, world.ex, world.ey);
            if (!searching) spinDir = U.normRel(bearing - world.radarHeading) >= 0 ? 1 : -1;
            search();
            return lastTurn = want;
        }

        double lagErr = U.normRel(U.bearing(x, y, world.ex, world.ey) - world.radarHeading);
        if (lagErr != 0) spinDir = lagErr > 0 ? 1 : -1;
        double move = Math.abs(lagErr);
        double d = Math.max(U.dist(x, y, world.ex, world.ey), 1);
        double lockSlack = Math.atan(Config.RADAR_MIN_SWEEP_PX / d);
        double sweepSlack = Math.atan(Config.RADAR_MAX_SWEEP_PX / d);

        searching = false;
        if (world.scanAge > 0) {
            want = spinDir * Math.max(Phys.RADAR_TURN, move + sweepSlack);
        } else {
            want = spinDir * (move + U.clamp(move * (Config.RADAR_OVERSHOOT - 1), lockSlack, sweepSlack));
        }
        need = spinDir * Math.max(0, move - Math.atan(BOX_SLACK_PX / d));
        return lastTurn = want;
    }

    private void search() {
        searching = true;
        want = spinDir * Double.POSITIVE_INFINITY;
        need = 0;
    }

    /**
     * gun turn adjusted so the radar, which turns on top of the gun, still covers its needed arc.
     * while searching, the gun cancels its own desired turn as far as it can.
     */
    public double assist(double gunDesired, double gunTurn) {
        if (searching) return U.clamp(-gunDesired, -Phys.GUN_TURN, Phys.GUN_TURN);
        double q = gunDesired + gunTurn;
        double radarNext = q + U.clamp(want - q, -Phys.RADAR_TURN, Phys.RADAR_TURN);
        return spinDir * radarNext >= spinDir * need ? gunTurn
                : U.clamp(want - gunDesired - spinDir * Phys.RADAR_TURN, -Phys.GUN_TURN, Phys.GUN_TURN);
    }
}
