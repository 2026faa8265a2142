/*
 * Keeps the robot circling the enemy, one command per tick. The robot stands still when no enemy
 * is known, or once the enemy has been dead for more than BULLET_TICKS. Otherwise it flips the
 * orbit direction at random scheduled ticks, picks a heading that mostly runs crosswise to the
 * enemy bearing, and bends that heading away from walls. It then sends the fastest speed whose
 * simulated path passes the wall checks. roundStart must run before move, because it sets random
 * and the first reversal tick.
 */
package xk.hydra.move;

import java.util.Random;

import xk.hydra.Brain;
import xk.hydra.Config;
import xk.hydra.core.Field;
import xk.hydra.core.MoveSim;
import xk.hydra.core.PState;
import xk.hydra.core.U;
import xk.hydra.state.EnemyWave;
import xk.hydra.state.World;

/**
 * Simple baseline mover without wave pathing or prediction: circle the enemy, regulate distance,
 * reverse at random intervals and smooth the target heading away from walls.
 */
public final class SimpleMover implements Mover {

    /**
     * Tried fastest first, so the first speed that wallSafe accepts is the one sent.
     */
    private static final double[] SPEEDS = {8, 6, 4, 2, 0};
    private static final double MAX_BEND = 1.0;
    private static final int BULLET_TICKS = 70;        // keep moving this long after the enemy died
    /**
     * There are two scratch states because canBrake copies from sim while wallSafe is still using
     * it.
     */
    private final PState sim = new PState(), brake = new PState();

    private Random random;
    public int dir = 1;
    private long nextReverse;

    @Override
    public void roundStart(Brain brain) {
        random = brain.random;
        dir = random.nextBoolean() ? 1 : -1;
        nextReverse = 0;
        schedule(0);
    }

    private void schedule(long now) {
        // Clamped to at least 1 so nextInt never gets a bound of zero or less; with MIN 20 and MAX
        // 40, span is 21 and the gap is 20 to 40 ticks.
        int span = Math.max(1, Config.REVERSE_MAX_TICKS - Config.REVERSE_MIN_TICKS + 1);
        nextReverse = now + Config.REVERSE_MIN_TICKS + random.nextInt(span);
    }

    @Override
    public void move(Brain brain, MoveCommand out) {
        World w = brain.world;
        if (!w.enemyKnown || (!w.enemyAlive && w.time - w.enemyDeathTime > BULLET_TICKS)) {
            out.set(0, 0, 0);
            return;
        }
        if (w.time >= nextReverse) {
            dir = -dir;
            schedule(w.time);
        }

        double x = w.x, y = w.y;
        double toEnemy = U.bearing(w.ex, w.ey, x, y);
        // Zero at the preferred distance, which gives a purely perpendicular heading; the sign of
        // the distance error decides which way the heading leans.
        double over = U.clamp((Config.PREFERRED_DISTANCE - w.enemyDist) / Config.DISTANCE_GAIN_PX,
                -Config.MAX_ATTACK_ANGLE, Config.MAX_ATTACK_ANGLE);
        // When a close enemy is advancing, this fixed value replaces the clamped one.
        if (w.enemyDist < Config.ANTI_RAM_DISTANCE && w.enemyMotion.advVel > 1.0) over = 1.1;
        double want = toEnemy + dir * (Math.PI / 2 - over);

        double target = Field.smooth(x, y, want, dir, Config.WALL_STICK, Config.WALL_MARGIN);
        double deviation = Math.abs(U.normRel(target - want));
        // If the wall smoothing bends the heading too much, the mirrored orbit is used, but only
        // when it bends less; rescheduling keeps the timer from flipping it back at once.
        if (deviation > MAX_BEND) {
            double alt = toEnemy - dir * (Math.PI / 2 - over);
            double altDev = Math.abs(U.normRel(
                    Field.smooth(x, y, alt, -dir, Config.WALL_STICK, Config.WALL_MARGIN) - alt));
            if (altDev < deviation) {
                dir = -dir;
                target = Field.smooth(x, y, alt, dir, Config.WALL_STICK, Config.WALL_MARGIN);
                schedule(w.time);
            }
        }

        double turn = MoveSim.driveTurn(w.h, target);
        // An infinite distance keeps the robot driving, and its sign picks forward or reverse.
        double dist = MoveSim.driveDir(w.h, target) * Double.POSITIVE_INFINITY;
        for (double speed : SPEEDS) {
            if (wallSafe(brain.cur, turn, dist, speed)) {
                out.set(turn, dist, speed);
                return;
            }
        }
        out.set(0, 0, 0);
    }

    /** The movement gate for the planned command and several committed follow-up ticks. */
    private boolean wallSafe(PState start, double turn, double dist, double maxVel) {
        sim.copy(start);
        MoveSim.step(sim, turn, dist, maxVel);
        // Each simulated tick must avoid the wall and must still be able to brake to a stop.
        if (sim.hitWall || !canBrake(sim)) return false;
        for (int i = 0; i < Config.WALL_SAFETY_TICKS; i++) {
            MoveSim.step(sim, sim.turnRem, sim.distRem, maxVel);
            if (sim.hitWall || !canBrake(sim)) return false;
        }
        return true;
    }

    /** A zero-input deceleration simulation verifies that a later brake command can stop in time. */
    private boolean canBrake(PState state) {
        brake.copy(state);
        // Stops early once the velocity reaches zero.
        for (int i = 0; i < 6 && brake.v != 0; i++) {
            MoveSim.step(brake, 0, 0, 0);
            if (brake.hitWall) return false;
        }
        return true;
    }

    @Override
    public void onEnemyWave(EnemyWave wave) {
    }

    @Override
    public void onEnemyWaveHit(EnemyWave wave, double angle, int source) {
    }

    @Override
    public void onEnemyWavePassed(EnemyWave wave) {
    }

    @Override
    public void onEnemyWaveRemoved(EnemyWave wave) {
    }
}
