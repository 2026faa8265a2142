/*
 * Exercises the movement code on synthetic situations until a deadline or pass limit is reached.
 * run turns a budget into a deadline, and runUntil times warm and swallows anything it throws.
 * warm seeds a scratch DangerModel with hits and visits. Each pass then builds a random robot
 * state and one or two enemy waves with filled situations and shadow windows, turns them into
 * danger profiles, probes and remixes ensemble components, and hands everything to the surfer's
 * warmEvaluate. The surfer's regime is cycled during the passes and restored once the loop ends.
 */
package xk.hydra.move;

import java.util.Random;

import xk.hydra.core.BulletGeom;
import xk.hydra.core.Field;
import xk.hydra.core.PState;
import xk.hydra.core.Phys;
import xk.hydra.core.U;
import xk.hydra.state.EnemyWave;
import xk.hydra.state.Situation;

/**
 * Deadline-bounded movement warm-up.  Seeds a scratch danger model, then
 * exercises wave profiles, shadows, profile remixing and the surfer's
 * candidate evaluation on random situations.  The random seed is fixed so
 * runs are deterministic; the surfer's regime is restored afterwards.
 */
final class SurfWarmUp {
    private SurfWarmUp() {}

    /**
     * A zero or negative budget returns 0 without warming. Otherwise passes are unlimited, so only
     * the deadline ends the loop, though warm always runs at least one pass.
     */
    static long run(Surfer surfer, long budgetNanos) {
        if (budgetNanos <= 0) return 0;
        return runUntil(surfer, System.nanoTime() + budgetNanos, Integer.MAX_VALUE);
    }

    /** Warms up until the deadline or pass limit; returns the elapsed nanoseconds. */
    static long runUntil(Surfer surfer, long deadline, int passLimit) {
        // Timing starts before warm, so the returned time also covers a warm-up that ended by
        // throwing.
        long start = System.nanoTime();
        try {
            warm(surfer, deadline, passLimit);
        } catch (Throwable ignored) {
            // Warm-up must never affect round execution or scoring.
        }
        return System.nanoTime() - start;
    }

    private static void warm(Surfer surfer, long deadline, int passLimit) {
        // With a fixed seed, every run walks the same sequence of synthetic situations.
        Random random = new Random(4711);
        // A fresh model, so seeding and the flattener changes below affect only this scratch
        // instance, never the surfer's own danger data.
        DangerModel model = new DangerModel();
        EnemyWave[] waves = new EnemyWave[]{new EnemyWave(), new EnemyWave()};
        DangerProfile[] profiles = new DangerProfile[]{new DangerProfile(), new DangerProfile()};
        PState sample = new PState();
        // shadows asks for at most 64 windows of four values each, and 64 × 4 = 256 slots.
        double[] buffer = new double[256];
        int savedRegime = surfer.regime;
        double savedFlattener = model.flattenerWeight;
        double[] remixWeights = new double[DangerProfile.ENS_K];
        // Component weights rise 1.0, 1.1, 1.2 and so on, giving remixLater unequal inputs.
        for (int k = 0; k < DangerProfile.ENS_K; k++) remixWeights[k] = 1.0 + k * 0.1;
        // Probe results are summed here and read only by the final print check.
        double sink = 0.0;

        for (int k = 0; k < 2; k++) {
            // Both waves start at (400, 300), fired at time 100 with power 2.0, and get distinct
            // negative ids −1 and −2.
            waves[k].init(400.0, 300.0, 100L, 2.0);
            waves[k].kind = 0;
            waves[k].id = -1 - k;
            waves[k].weight = 1.0;
            waves[k].active = true;
        }

        // Seed the model with a bounded number of hits and visits.
        for (int k = 0; k < 300 && System.nanoTime() < deadline; k++) {
            // k & 1 alternates the two waves, so each gets about half of the 300 seeds.
            EnemyWave wave = waves[k & 1];
            // The origin stays at (400, 300) while the target is drawn from x 150..650 and y
            // 150..450.
            situation(random, wave, 400.0, 300.0,
                150.0 + random.nextDouble() * 500.0,
                150.0 + random.nextDouble() * 300.0);
            // Hit offsets fall in [−1.2, 1.2). Every eighth seed (k = 0, 8, 16, …) carries
            // COLLISION_WEIGHT instead of 1.0.
            model.addHit(wave, wave.angle(random.nextDouble() * 2.4 - 1.2),
                (k & 7) == 0 ? MoveConfig.COLLISION_WEIGHT : 1.0);
            double safe = random.nextDouble() * 2.0 - 1.0;
            // The visit spans from safe to up to 0.10 beyond it, capped at 1.0; for example safe
            // 0.95 plus 0.08 gives [0.95, 1.0].
            model.addVisit(wave, safe, Math.min(1.0, safe + 0.10 * random.nextDouble()));
        }

        // iter <= 0 forces a first pass even if the deadline has already passed, but a passLimit
        // of 0 still runs none.
        for (int iter = 0; iter < passLimit && (iter <= 0 || System.nanoTime() < deadline); iter++) {
            // One pass in four puts the robot 19..59 from a wall: bit 4 picks the axis and bit 8
            // picks the low or high side. For example iter 12 has both bits set, so myy becomes
            // Field.H − 19 − r·40.
            boolean wallCoordinate = (iter & 3) == 0;
            double myx = 60.0 + random.nextDouble() * 680.0;
            double myy = 60.0 + random.nextDouble() * 480.0;
            if (wallCoordinate) {
                if ((iter & 4) == 0) {
                    myx = (iter & 8) == 0 ? 19.0 + random.nextDouble() * 40.0
                                          : Field.W - 19.0 - random.nextDouble() * 40.0;
                } else {
                    myy = (iter & 8) == 0 ? 19.0 + random.nextDouble() * 40.0
                                          : Field.H - 19.0 - random.nextDouble() * 40.0;
                }
            }
            long currentTime = 1000 + iter;
            // Speed is (iter % 5) · 2, one of 0, 2, 4, 6 or 8, and is negated when bit 16 is set;
            // iter 19 gives 4 · 2 = 8, negated to −8.
            sample.set(myx, myy, random.nextDouble() * Math.PI * 2.0,
                (iter % 5) * 2.0 * ((iter & 16) == 0 ? 1 : -1));
            // The robot is marked collided on passes where iter % 8 == 7.
            sample.collided = (iter & 7) == 7;

            // One pass in ten puts the enemy 60..180 away; the rest use 300..600.
            boolean nearPoint = (iter % 10) == 9;
            double distance = nearPoint ? 60.0 + random.nextDouble() * 120.0
                                        : 300.0 + random.nextDouble() * 300.0;
            double body = random.nextDouble() * Math.PI * 2.0;
            // The enemy is clamped to stay at least 18 from each edge.
            double ex = U.clamp(myx + distance * Math.sin(body), 18.0, Field.W - 18.0);
            double ey = U.clamp(myy + distance * Math.cos(body), 18.0, Field.H - 18.0);
            double course = random.nextDouble() * Math.PI * 2.0;
            // Bit 2 switches the enemy between moving at 8 and standing still.
            double enemyV = ((iter & 2) == 0 ? 8.0 : 0.0);
            double evx = enemyV * Math.sin(course);
            double evy = enemyV * Math.cos(course);
            // Vary the stop gap and the orbit direction between passes.
            double stopGap = nearPoint ? 8.0 : ((iter & 1) == 0 ? 2.5 : -1.0);
            int sign = (iter & 1) == 0 ? 1 : -1;

            long fire = currentTime;
            // The older wave was fired 3..12 ticks before the current time.
            long oldestFire = fire - (3 + random.nextInt(10));
            // Its origin lies within ±30 of the enemy on each axis, clamped to the field.
            double ox = U.clamp(ex + (random.nextDouble() - 0.5) * 60.0, 18.0, Field.W - 18.0);
            double oy = U.clamp(ey + (random.nextDouble() - 0.5) * 60.0, 18.0, Field.H - 18.0);
            // Every third pass uses power 3.0; the others draw from 0.5..3.0.
            double oldPower = (iter % 3) == 0 ? 3.0 : 0.5 + random.nextDouble() * 2.5;
            waves[0].init(ox, oy, oldestFire, oldPower);
            // When iter % 7 == 6 the wave becomes kind 1 with half weight.
            waves[0].kind = (iter % 7) == 6 ? 1 : 0;
            waves[0].weight = waves[0].kind == 0 ? 1.0 : 0.5;
            waves[0].revision = iter;
            situation(random, waves[0], ox, oy, myx, myy);

            // The young wave is left out only on odd passes that are not near-point passes. iter 9
            // is odd, but 9 % 10 == 9 makes it near-point, so it still has two waves.
            boolean youngWave = !((iter & 1) != 0 && !nearPoint);
            if (youngWave) {
                // The young wave starts at the enemy position and was fired 0..2 ticks before the
                // current time.
                waves[1].init(ex, ey, fire - random.nextInt(3), 0.5 + random.nextDouble() * 2.5);
                waves[1].kind = (iter & 8) == 0 ? 2 : 0;
                waves[1].weight = waves[1].kind == 0 ? 1.0 : 0.6;
                waves[1].revision = iter;
                situation(random, waves[1], ex, ey, myx, myy);
            }

            // The flattener weight is on when bit 4 is clear and zero otherwise.
            model.flattenerWeight = (iter & 4) == 0
                ? MoveConfig.FLATTENER_WEIGHT : 0.0;

            // For each present wave the profile is cleared before the model fills it, and the
            // wave's revision is copied over so profile and wave match.
            for (int p = 0; p < (youngWave ? 2 : 1); p++) {
                profiles[p].clear();
                model.profile(waves[p], profiles[p]);
                profiles[p].revision = waves[p].revision;
                shadows(random, waves[p], profiles[p], myx, myy, ex, ey, fire, buffer);
                // Only ensemble profiles are probed, at a random center in [−1, 1) with a ±0.05
                // mass window per component.
                if (profiles[p].ens) {
                    double center = random.nextDouble() * 2.0 - 1.0;
                    for (int k = 0; k < DangerProfile.ENS_K; k++) {
                        sink += profiles[p].compDensity(k, center, MoveConfig.FLOOR)
                              + profiles[p].compMass(k, center - 0.05, center + 0.05,
                                    MoveConfig.FLOOR);
                    }
                    // Even passes remix with the rising weights and then read mass over ±0.1
                    // around the same center.
                    if ((iter & 1) == 0) {
                        profiles[p].remixLater(remixWeights,
                            DangerProfile.configuredMask(), MoveConfig.FLOOR);
                        sink += profiles[p].mass(center - 0.1, center + 0.1);
                    }
                }
            }

            // Cycle through the movement regimes during warm-up.
            surfer.regime = (iter % 11) == 10 ? MoveConfig.REGIME_STOP_GO
                : ((iter % 13) == 12 ? MoveConfig.REGIME_LATE_REVERSE : MoveConfig.REGIME_SURF);
            surfer.warmEvaluate(sample, fire,
                waves[0], youngWave ? waves[1] : null,
                profiles[0], youngWave ? profiles[1] : null,
                ex, ey, evx, evy, stopGap, sign, (iter % 17) == 16);

            // Exercise the no-wave movement path too.
            if ((iter % 19) == 18) {
                // Passes with iter % 19 == 18 also evaluate with every wave and profile null.
                surfer.warmEvaluate(sample, fire,
                    null, null, null, null, ex, ey, evx, evy, stopGap, 1, false);
            }
        }
        // The saved regime is put back, along with the scratch model's flattener weight.
        surfer.regime = savedRegime;
        model.flattenerWeight = savedFlattener;
        // Double.MIN_VALUE is the smallest positive double, so this prints only on an exact match.
        if (sink == Double.MIN_VALUE) System.out.println(sink);
    }

    /**
     * Fills the wave's Situation with the given origin and target plus random motion features,
     * normalises it, and copies its direction back onto the wave. The aim time is one tick before
     * the fire time, and flight is distance divided by bullet speed.
     */
    private static void situation(Random random, EnemyWave wave, double ox, double oy,
                                  double mx, double my) {
        Situation situation = wave.situation;
        situation.aimTime = wave.fireTime - 1;
        situation.enemyShoots = true;
        situation.real = true;
        situation.originX = ox;
        situation.originY = oy;
        situation.targetX = mx;
        situation.targetY = my;
        situation.targetH = random.nextDouble() * Math.PI * 2.0;
        situation.targetV = random.nextDouble() * 8.0;
        situation.power = wave.power;
        situation.bulletSpeed = wave.speed;
        situation.mea = wave.mea;
        situation.dist = U.dist(ox, oy, mx, my);
        situation.flight = situation.dist / situation.bulletSpeed;
        situation.directAngle = U.bearing(ox, oy, mx, my);
        situation.dir = random.nextBoolean() ? 1 : -1;
        situation.latVel = random.nextDouble() * 8.0;
        situation.advVel = random.nextDouble() * 16.0 - 8.0;
        situation.accel = random.nextInt(3) - 1;
        situation.sinceDir = random.nextInt(40);
        situation.sinceDecel = random.nextInt(40);
        situation.sinceStop = random.nextInt(40);
        // The forward wall value ranges up to 1.5·mea and the backward one up to mea.
        situation.wallFwd = random.nextDouble() * 1.5 * situation.mea;
        situation.wallBack = random.nextDouble() * situation.mea;
        situation.moved8 = random.nextDouble() * 64.0;
        situation.moved16 = random.nextDouble() * 128.0;
        situation.moved32 = random.nextDouble() * 256.0;
        situation.normalise();

        wave.directAngle = situation.directAngle;
        wave.dir = situation.dir;
        // The forward and backward extents are each 0.4..1.2 times mea.
        wave.meaFwd = wave.mea * (0.4 + 0.8 * random.nextDouble());
        wave.meaBack = wave.mea * (0.4 + 0.8 * random.nextDouble());
    }

    /**
     * Simulates two bullets fired from near the robot toward the enemy. Each shadow window they
     * cast on the wave becomes an angular interval and is stored on the wave, with its owner, turn
     * and validity stored on the profile.
     */
    private static void shadows(Random random, EnemyWave wave, DangerProfile profile,
                                double myx, double myy, double ex, double ey,
                                long fire, double[] buffer) {
        wave.shadowCount = 0;
        profile.shadowRevision = wave.revision;
        for (int owner = 0; owner < 2; owner++) {
            long aimTime = fire - 1 - random.nextInt(12);
            double ownX = U.clamp(myx + (random.nextDouble() - 0.5) * 40.0, 18.0, Field.W - 18.0);
            double ownY = U.clamp(myy + (random.nextDouble() - 0.5) * 40.0, 18.0, Field.H - 18.0);
            double aim = U.bearing(ownX, ownY, ex, ey) + (random.nextDouble() - 0.5) * 0.2;
            double speed = Phys.bulletSpeed(0.5 + random.nextDouble() * 2.5);
            // Owner 0 passes Long.MAX_VALUE; owner 1 passes the robotTurn result.
            long quiet = (owner & 1) == 0 ? Long.MAX_VALUE
                : BulletGeom.robotTurn(ownX, ownY, aim, speed, aimTime, ex, ey);
            int windows = BulletGeom.shadows(wave.originX, wave.originY, wave.speed, wave.fireTime,
                ownX, ownY, aim, speed, aimTime, quiet, aimTime + 1, Long.MAX_VALUE,
                buffer, 64);
            // Windows are taken in order until the wave holds MAX_SHADOWS intervals, and the rest
            // are dropped.
            for (int k = 0; k < windows && wave.shadowCount < EnemyWave.MAX_SHADOWS; k++) {
                int j = k * 4;
                // lo is placed relative to directAngle while keeping the window's width. hi is
                // capped just below directAngle + π, and windows left empty by the cap are
                // skipped.
                double lo = wave.directAngle + U.normRel(buffer[j] - wave.directAngle);
                double hi = lo + (buffer[j + 1] - buffer[j]);
                double limit = wave.directAngle + Math.PI - 1e-9;
                if (hi > limit) hi = limit;
                if (!(hi > lo)) continue;
                int index = wave.shadowCount++;
                wave.shadowLo[index] = lo;
                wave.shadowHi[index] = hi;
                // Windows whose third value is exactly 1.0 get full weight; all others get 0.5.
                wave.shadowWeight[index] = buffer[j + 2] == 1.0 ? 1.0 : 0.5;
                // Owners are stored 1-based, as 1 and 2.
                profile.shadowOwner[index] = owner + 1;
                profile.shadowTurn[index] = (long) buffer[j + 3];
                profile.shadowValid[index] = Shadows.validK((int) buffer[j + 2],
                    (long) buffer[j + 3]);
            }
        }
    }
}
