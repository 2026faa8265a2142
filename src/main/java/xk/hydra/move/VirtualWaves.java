/*
 * Simulates up to 64 enemy waves in parallel arrays indexed by slot. tick first advances live
 * waves. A wave whose travel reaches the robot is retired and, when the robot is more than 19 from
 * its origin, reports the robot's angular span to the model. Waves older than MAX_AGE are dropped
 * silently. On cadence ticks a new wave is fired into the first free slot from the enemy state of
 * the previous tick. roundStart frees every slot but keeps the created and passed counters.
 */
package xk.hydra.move;

import xk.hydra.core.U;
import xk.hydra.state.Situation;
import xk.hydra.state.World;

/**
 * Bounded set of virtual enemy waves.  A new wave is fired on a fixed step
 * cadence; when one passes the robot, its visit is reported to the danger
 * model.  64 preallocated slots, fixed 120-tick life, no heap allocation.
 */
public final class VirtualWaves {
    static final int MAX = 64, MAX_AGE = 120;
    private final double[] ox = new double[MAX], oy = new double[MAX], speed = new double[MAX];
    private final double[] mea = new double[MAX], direct = new double[MAX];
    private final long[] fire = new long[MAX];
    private final int[] dir = new int[MAX];
    private final boolean[] active = new boolean[MAX];
    /**
     * Holds the situation features from fire time, so a later visit is scored against the state
     * when the wave was fired.
     */
    private final double[][] features = new double[MAX][Situation.DIMS];
    private final Situation observed = new Situation();
    public int created, passed;

    public void roundStart() {
        for (int slot = 0; slot < MAX; slot++) active[slot] = false;
    }

    public void tick(World world, long time, double robotX, double robotY,
                     double fallbackPower, DangerModel model) {
        for (int slot = 0; slot < MAX; slot++) {
            if (!active[slot]) continue;
            double distance = U.dist(ox[slot], oy[slot], robotX, robotY);
            // For example, a wave fired 10 ticks ago at speed 14 has travelled 140 and retires
            // once the robot is within 140 of its origin.
            if ((time - fire[slot]) * speed[slot] >= distance) {
                active[slot] = false;
                passed++;
                if (distance > 19.0) {
                    // The bearing offset, signed by dir and divided by mea, gives the robot's
                    // lateral position. halfWidth treats the robot as 18 wide, so at distance 300
                    // it is atan(0.06) ≈ 0.06 rad divided by mea.
                    double lateral = dir[slot] * U.normRel(U.bearing(ox[slot], oy[slot],
                                        robotX, robotY) - direct[slot]) / mea[slot];
                    double halfWidth = Math.atan(18.0 / distance) / mea[slot];
                    model.addVirtualVisit(features[slot], lateral - halfWidth,
                                          lateral + halfWidth);
                }
            } else if (time - fire[slot] > MAX_AGE) {
                active[slot] = false;
            }
        }

        // A cadence of at least 1 keeps the modulo below from dividing by zero.
        int cadence = MoveConfig.ENS_VIRTUAL_STEP < 1 ? 1 : MoveConfig.ENS_VIRTUAL_STEP;
        if (!world.enemyAlive || !world.enemyKnown || world.enemy.isEmpty()
            || time % cadence != 0 || time < 2) return;
        int free = -1;
        for (int slot = 0; slot < MAX; slot++) if (!active[slot]) { free = slot; break; }
        if (free < 0) return;

        long aimTime = time - 1;
        if (!world.enemy.has(aimTime) || !world.me.has(aimTime)) return;
        int enemyIndex = world.enemy.idx(aimTime);
        // A power outside 0.1..3.0 falls back to 2.0.
        double virtualPower = fallbackPower >= 0.1 && fallbackPower <= 3.0
            ? fallbackPower : 2.0;
        world.situation(aimTime, true, virtualPower,
                        world.enemy.x[enemyIndex], world.enemy.y[enemyIndex], observed);
        // Unreal situations and enemies closer than 36 fire no wave.
        if (!observed.real || observed.dist < 36.0) return;

        active[free] = true;
        created++;
        fire[free] = time;
        ox[free] = world.ex;
        oy[free] = world.ey;
        speed[free] = observed.bulletSpeed;
        mea[free] = observed.mea > 1e-6 ? observed.mea : 1e-6;
        direct[free] = observed.directAngle;
        dir[free] = observed.dir;
        System.arraycopy(observed.f, 0, features[free], 0, Situation.DIMS);
    }
}
