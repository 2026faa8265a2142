/*
 * Drives a fixed sequence of warm-up passes over the gun code and its core helpers, using seeded
 * random synthetic data and stopping early once the nanoTime deadline passes. runUntil sets the
 * static scale divisor, which shrinks most loop counts, then runs knn for four feature counts,
 * followed by ranges, waves, guns, power and, when shadow is enabled, shadow. The deadline is
 * checked before each stage, and the longer stages also check it inside their loops and return
 * early. Any throwable is swallowed, and the elapsed nanoseconds are returned however far the run
 * got.
 */
package xk.hydra.gun;

import java.util.Random;

import xk.hydra.core.KnnTree;
import xk.hydra.core.Phys;
import xk.hydra.core.Ranges;
import xk.hydra.core.U;
import xk.hydra.move.ShadowPlan;
import xk.hydra.move.Surfer;

/**
 * Runs the gun stack's hot paths (k-NN, ranges, waves, hit geometry, guns, power
 * selection, shadow aiming) on synthetic data so they are warm before live play.
 * Work stops at the deadline; readiness is best-effort.
 */
final class GunWarmUp {

    private GunWarmUp() {}

    /**
     * Converts an idle budget into an absolute deadline; a zero or negative budget does no work
     * and returns 0.
     */
    static long run(long idleNanos) {
        if (idleNanos <= 0) return 0;
        return runUntil(System.nanoTime() + idleNanos);
    }

    /**
     * Divides the loop counts in knn, waves, guns and shadow, while ranges and power use fixed
     * counts. It is static, so it keeps the value from the last runUntil call; scale 3, for
     * example, gives 1500/3 = 500 tree points.
     */
    private static int scale = 1;

    /**
     * Runs at full size, with scale 1.
     */
    static long runUntil(long deadline) {
        return runUntil(deadline, 1);
    }

    static long runUntil(long deadline, int scale) {
        // Values below 1 become 1, so the loop counts that divide by scale never divide by zero.
        GunWarmUp.scale = scale < 1 ? 1 : scale;
        long start = System.nanoTime();
        // The fixed seed feeds every run the same data sequence.
        Random rng = new Random(12345L);
        try {
            // Feature counts for the trees built by knn; each count gets a fresh tree.
            int[] dims = {19, 10, 18, 21};
            for (int i = 0; i < dims.length && System.nanoTime() < deadline; i++) {
                knn(rng, dims[i], deadline);
            }
            // ranges and power take no deadline, so once started they run to completion.
            if (System.nanoTime() < deadline) ranges(rng);
            if (System.nanoTime() < deadline) waves(rng, deadline);
            if (System.nanoTime() < deadline) guns(rng, deadline);
            if (System.nanoTime() < deadline) power(rng);
            if (GunConfig.SHADOW_ENABLED && System.nanoTime() < deadline) {
                shadow(rng, deadline);
            }
        } catch (Throwable t) {
            // best-effort
        }
        // The elapsed time also covers stages cut short by the deadline or ended by an exception.
        return System.nanoTime() - start;
    }

    /**
     * Builds a tree of n clustered points, then runs nearest queries with varying k.
     */
    private static void knn(Random rng, int dims, long deadline) {
        KnnTree tree = new KnnTree(dims);
        double[] p = new double[dims];
        int[] ni = new int[80];
        double[] nd = new double[80];
        int n = 1500 / scale;
        for (int i = 0; i < n; i++) {
            // i & 3 cycles 0 to 3, shifting every feature by 0.2 per blob, so each coordinate lies
            // in [0.2*blob, 0.2*blob + 0.3) and the four clusters overlap.
            int blob = i & 3;
            for (int f = 0; f < dims; f++) {
                p[f] = 0.2 * blob + 0.3 * rng.nextDouble();
            }
            tree.add(p, i);
            // Reads the clock only every 64 adds (i = 63, 127, ...) to keep nanoTime calls rare.
            if ((i & 63) == 63 && System.nanoTime() > deadline) return;
        }
        // k goes up to 80, matching the 80 slots of the ni and nd result buffers.
        int[] ks = {1, 3, 8, 30, 50, 80};
        for (int q = 0; q < 120 / scale; q++) {
            for (int f = 0; f < dims; f++) p[f] = rng.nextDouble();
            // Even queries pass 0 and odd queries pass n - 400 as the third argument, so both
            // values are exercised.
            tree.nearest(p, ks[q % ks.length], (q & 1) == 0 ? 0 : n - 400, ni, nd);
            if ((q & 15) == 15 && System.nanoTime() > deadline) return;
        }
    }

    /**
     * Runs 60 rounds of clear, add, then each query method.
     */
    private static void ranges(Random rng) {
        Ranges r = new Ranges();
        for (int it = 0; it < 60; it++) {
            r.clear();
            // nextInt(90) gives 0 to 89, so each round adds 5 to 94 segments.
            int segs = 5 + rng.nextInt(90);
            for (int s = 0; s < segs; s++) {
                double shift = rng.nextDouble() * 2 - 1;
                // Segments start in [-1, 1) and are shorter than 0.2. Every seventh segment (s % 7
                // == 6) gets a weight in (-0.5, 0]; the rest get positive weights from about 0.99
                // (1/1.01) up to 100 (1/0.01).
                r.add(shift, shift + rng.nextDouble() * 0.2,
                        s % 7 == 6 ? -0.5 * rng.nextDouble()
                                   : 1.0 / (0.01 + rng.nextDouble()));
            }
            r.bestPoint();
            r.bestWeight();
            r.weightAt(0.0);
            r.covered(-0.5, 0.5);
        }
    }

    /**
     * Fires 150/scale synthetic waves from random origins at moving targets, steps each through
     * the virtual and the real-bullet paths, then calls the hit-geometry helpers.
     */
    private static void waves(Random rng, long deadline) {
        HitGeom g = new HitGeom();
        MyWave w = new MyWave();
        for (int it = 0; it < 150 / scale; it++) {
            // Origins stay 30 from the edges of the 800x600 field, and targets stay 18.
            double sx = 30 + rng.nextDouble() * 740, sy = 30 + rng.nextDouble() * 540;
            double ex = 18 + rng.nextDouble() * 764, ey = 18 + rng.nextDouble() * 564;
            if ((it & 3) == 0) {                  // some shots run along a wall
                // Case 0 pins the target to the left or right wall (x 18 or 782) and puts the
                // shooter within 20 of its row; case 1 does the same against the top or bottom
                // wall.
                ex = (it & 4) == 0 ? 18 : 782;
                sy = ey + (rng.nextDouble() - 0.5) * 40;
            } else if ((it & 3) == 1) {
                ey = (it & 4) == 0 ? 18 : 582;
                sx = ex + (rng.nextDouble() - 0.5) * 40;
            }
            // Bullet power lies in [0.1, 3.0).
            double pow = 0.1 + rng.nextDouble() * 2.9;
            w.start(it, sx, sy, 100, pow);
            w.directAngle = U.bearing(sx, sy, ex, ey);
            w.dir = (it & 1) == 0 ? 1 : -1;
            // Sets seven gun angles, each within ±0.3 rad of the direct angle.
            for (int gi = 0; gi < 7; gi++) {
                w.setGunAngle(gi, w.directAngle + (rng.nextDouble() - 0.5) * 0.6);
            }
            double aRev = rng.nextDouble() * Math.PI * 2.0;
            // Bit 1 of it alternates a target moving 8 per tick on a fixed heading with a
            // stationary one.
            double eSpd = (it & 2) == 0 ? 8.0 : 0;
            // step the wave until it has passed or the 100-tick run ends
            for (long t = 100; t < 200 && !w.passed; t++) {
                // (t & 15) != 7 is false once every 16 ticks (t = 103, 119, ...), so the flag's
                // other branch runs too. Movement uses sin for x and cos for y, so heading 0 moves
                // along +y.
                w.step(t, ex, ey, (t & 15) != 7, g, 800, 600);
                ex = U.clamp(ex + eSpd * Math.sin(aRev), 18, 782);
                ey = U.clamp(ey + eSpd * Math.cos(aRev), 18, 582);
            }
            // The real shot is aimed within ±0.15 rad of the direct angle and stepped until it
            // leaves FLYING or 80 ticks pass.
            w.setReal(null, sx, sy, w.directAngle + (rng.nextDouble() - 0.5) * 0.3, pow);
            for (long t = 100; t < 180 && w.realState == MyWave.FLYING; t++) {
                w.stepReal(t, ex, ey, 800, 600);
            }
            g.hull(sx, sy, 100, 114, ex, ey, w.directAngle);
            g.clipWall(sx, sy, 114, w.directAngle, 800, 600);
            HitGeom.segmentHitsBox(sx, sy, ex + 5, ey - 5,
                    HitGeom.boxLo(ex), HitGeom.boxLo(ey));
            HitGeom.nearWall(ex, ey, 800, 600);
            // Checks the clock every 8 waves.
            if ((it & 7) == 7 && System.nanoTime() > deadline) return;
        }
    }

    /**
     * Trains the kNN and anti-surfer guns on 1200/scale logged samples, feeds 1500/scale ticks of
     * movement to the PIF gun, then aims all three guns 150/scale times and queries hit
     * probability near each aim.
     */
    private static void guns(Random rng, long deadline) {
        GunLog log = new GunLog(GunFeatures.DIMS);
        KnnGfGun knn = new KnnGfGun("w", GunConfig.KNN_WEIGHTS, GunConfig.KNN_RATIO,
                GunConfig.KNN_K_MAX, GunConfig.KNN_EPS, GunConfig.REAL_WAVE_WEIGHT);
        MyWaves real = new MyWaves();
        AntiSurferGun as = new AntiSurferGun(real, GunConfig.AS_WEIGHTS);
        EnemyMoveLog mlog = new EnemyMoveLog(GunFeatures.DIMS);
        PifGun pif = new PifGun(mlog, GunConfig.PIF_WEIGHTS, GunConfig.PIF_RATIO,
                GunConfig.PIF_K_MAX, GunConfig.PIF_EPS);
        pif.minEntries = 10; pif.indexDelay = 20; // small, synthetic supports
        AimContext ctx = new AimContext();
        ctx.aimTime = 1000; ctx.fireTime = 1001;
        ctx.originX = 100; ctx.originY = 300; ctx.power = 2.0;
        ctx.speed = Phys.bulletSpeed(2.0); ctx.mea = Phys.mea(ctx.speed); ctx.dir = 1;
        double[] f = ctx.features;
        // A single probe wave is marked HIT and reused for onRealWave every 16 samples.
        MyWave probe = real.create(100, 300, 900, 2.0);
        probe.directAngle = 0; probe.dir = 1;
        probe.setReal(null, 100, 300, 0.1, 2.0);
        probe.realState = MyWave.HIT;

        for (int it = 0; it < 1200 / scale; it++) {
            for (int i = 0; i < GunFeatures.DIMS; i++) f[i] = rng.nextDouble();
            // correlated toy data: the GF leans on one feature, so the
            // learners have signal to find
            double gf = 0.8 * f[14] - 0.4;
            // Each entry spans gf ± 0.05, and every fourth entry passes true as the fourth
            // argument.
            int idx = log.add(f, gf - 0.05, gf + 0.05, (it & 3) == 0, 0, it);
            knn.learn(log, idx);
            as.learn(log, idx);
            if ((it & 15) == 0) as.onRealWave(probe);
            if ((it & 127) == 127 && System.nanoTime() > deadline) return;
        }
        // movement log: a wandering track fed through observe()
        double px = 400, py = 300, uh = 0;
        for (int t = 0; t < 1500 / scale; t++) {
            // seg = (t / 300) & 3 cycles every 1200 ticks: turn by +0.05 per tick for 300 ticks,
            // go straight, turn by -0.03, go straight.
            int seg = (t / 300) & 3;
            if (seg == 0) uh += 0.05;
            else if (seg == 2) uh -= 0.03;
            px += 8 * Math.sin(uh); py += 8 * Math.cos(uh);
            // Leaving the box 18 in from the walls clamps the position and turns the heading a
            // quarter turn.
            if (px < 18 || px > 782 || py < 18 || py > 582) {
                px = U.clamp(px, 18, 782); py = U.clamp(py, 18, 582); uh += Math.PI * 0.5;
            }
            for (int i = 0; i < GunFeatures.DIMS; i++) f[i] = rng.nextDouble();
            // The fifth argument switches from 0 to 1 at tick 900. When t % 97 == 50, the time
            // passed is t + 5, so t = 50 passes 55.
            pif.observe(px, py, uh, 8.0, t < 900 ? 0 : 1,
                    t % 97 == 50 ? t + 5 : t, f);
            if ((t & 127) == 127 && System.nanoTime() > deadline) return;
        }
        for (int it = 0; it < 150 / scale; it++) {
            for (int i = 0; i < GunFeatures.DIMS; i++) f[i] = rng.nextDouble();
            ctx.ex = 60 + rng.nextDouble() * 680; ctx.ey = 40 + rng.nextDouble() * 520;
            ctx.eh = rng.nextDouble() * Math.PI * 2; ctx.ev = 8.0;
            ctx.directAngle = U.bearing(ctx.originX, ctx.originY, ctx.ex, ctx.ey);
            ctx.dist = U.dist(ctx.originX, ctx.originY, ctx.ex, ctx.ey);
            // exercise both a nearly expired and a normal time budget
            pif.budgetNs = (it % 3 == 2) ? 1L : 300_000L;
            // Every fifth aim caps the steps at 8 instead of 130.
            pif.maxSteps = (it % 5 == 4) ? 8 : 130;
            double knnAim = knn.aim(ctx), pifAim = pif.aim(ctx), asAim = as.aim(ctx);
            // (it % 7) - 3 runs from -3 to 3, giving offsets from -0.09 to 0.09 in steps of 0.03.
            double off = 0.03 * ((it % 7) - 3);
            knn.hitProb(ctx, knnAim + off);
            pif.hitProb(ctx, pifAim + off);
            as.hitProb(ctx, asAim + off);
            if ((it & 15) == 15 && System.nanoTime() > deadline) return;
        }
    }

    /**
     * Feeds 40 resolved shots before 200 select calls, then draws 300 beta samples from a two-gun
     * selector.
     */
    private static void power(Random rng) {
        PowerSelector sel = new PowerSelector();
        for (int i = 0; i < 40; i++) {
            sel.onRealResolved(rng.nextBoolean(), 100 + rng.nextDouble() * 600,
                    0.5 + rng.nextDouble() * 2.5);
        }
        for (int it = 0; it < 200; it++) {
            sel.select(50 + rng.nextDouble() * 800, rng.nextDouble() * 100,
                    rng.nextDouble() * 100, 0.1, rng.nextDouble(),
                    rng.nextDouble() * 500, rng.nextDouble() * 20, rng.nextDouble() * 10);
        }

        VirtualGuns vg = new VirtualGuns();
        vg.register(new HeadOnGun()); vg.register(new LinearGun());
        GunSelector gs = new GunSelector(vg);
        // The selector shares the seeded rng, so its draws repeat from run to run.
        gs.setRandom(rng);
        for (int i = 0; i < 300; i++) {
            // The two parameters lie in [1, 51) and [1, 201).
            gs.beta(1 + rng.nextDouble() * 50, 1 + rng.nextDouble() * 200);
        }
    }

    /** Shadow planning and shadow aiming against a stub gun. */
    private static void shadow(Random rng, long deadline) {
        // The surfer's own warm-up builds the plan. The stage returns early when the plan is not
        // valid at its own time.
        Surfer sf = new Surfer();
        sf.warmUp(deadline, 1);
        ShadowPlan plan = sf.plan;
        if (!plan.valid(plan.time)) return;
        ShadowAimer sa = new ShadowAimer();
        // A one-element array lets the anonymous gun read the half width that the loop changes.
        double[] hw = {0.5};
        VirtualGun stub = new VirtualGun() {
            private double c;
            public String name() { return "warm"; }
            public boolean statistical() { return true; }
            public void roundStart() {}
            public double aim(AimContext ctx) { c = ctx.directAngle; return c; }
            public void learn(GunLog l, int i) {}
            public double hitProb(AimContext ctx, double angle) { // linear falloff
                double d = Math.abs(U.normRel(angle - c));
                // Probability is 0.4 at the centre and falls linearly to 0.2 at the half width,
                // with 0 beyond it. For example, hw 0.5 and d 0.25 give 0.3.
                return d <= hw[0] ? 0.4 - 0.2 * d / hw[0] : 0;
            }
        };
        AimContext ctx = new AimContext();
        ctx.surfer = sf; ctx.aimTime = plan.time; ctx.fireTime = plan.time + 1;
        ctx.originX = plan.x; ctx.originY = plan.y; ctx.ex = plan.w1.originX;
        ctx.ey = plan.w1.originY; ctx.dir = 1;
        for (int it = 0; it < 160 / scale; it++) {
            // it % 6 cycles power from 0.5 to 3.0 in steps of 0.5.
            ctx.power = 0.5 + (it % 6) * 0.5;
            ctx.speed = Phys.bulletSpeed(ctx.power); ctx.mea = Phys.mea(ctx.speed);
            ctx.eh = rng.nextDouble() * Math.PI * 2; ctx.ev = (it & 1) == 0 ? 8.0 : 0;
            ctx.directAngle = U.bearing(ctx.originX, ctx.originY, ctx.ex, ctx.ey)
                    + (rng.nextDouble() - 0.5) * 0.3;
            ctx.dist = U.dist(ctx.originX, ctx.originY, ctx.ex, ctx.ey);
            // Even pairs of iterations use a wide table and odd pairs a very narrow one.
            hw[0] = (it & 2) == 0 ? 0.5 : 0.02;  // spread and concentrated hit tables
            double base = stub.aim(ctx);
            // Every fourth iteration offers an alternative 0.6 rad away; the others stay within
            // ±0.1 of the base aim.
            sa.choose(ctx, stub, base, base + ((it & 3) == 3 ? 0.6
                    : (rng.nextDouble() - 0.5) * 0.2));
            // Every 8th iteration also calls removed on the plan.
            if ((it & 7) == 7) {
                plan.removed(ctx.originX, ctx.originY, base, ctx.speed,
                        ctx.fireTime, ctx.aimTime, ctx.ex, ctx.ey, 0, 0,
                        true, true, 1);
            }
            if ((it & 15) == 15 && System.nanoTime() > deadline) return;
        }
    }
}
