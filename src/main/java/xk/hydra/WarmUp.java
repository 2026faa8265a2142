/*
 * Runs the gun, surfer and perception warm-up routines in repeated passes until a pass limit or a
 * nanosecond deadline is reached, timing each step into static arrays. describe() then turns those
 * timings into a one-line summary in whole milliseconds.
 */
package xk.hydra;

import xk.hydra.gun.GunManager;
import xk.hydra.move.Surfer;

/**
 * Warms the gun, surfer and perception paths within a time budget, recording
 * per-pass timings.
 */
final class WarmUp {
    static final int MAX_PASSES = 8;

    private WarmUp() {}

    static final long[] gunNs = new long[MAX_PASSES],
                        surfNs = new long[MAX_PASSES],
                        perceptionNs = new long[MAX_PASSES];
    static int passesDone;

    static long run(long budgetNs, int maxPasses) {
        long start = System.nanoTime();
        passesDone = 0;
        // A non-positive budget or pass count skips all work and returns zero, with passesDone
        // left at 0.
        if (budgetNs <= 0 || maxPasses <= 0) return 0;
        long deadline = start + budgetNs;
        try {
            Surfer warmSurfer = new Surfer();
            PerceptionWarmUp perception = new PerceptionWarmUp();
            for (int i = 0; i < maxPasses && System.nanoTime() < deadline; i++) {
                // Passes beyond the array size reuse the last slot; for example, with maxPasses
                // 10, passes 8 and 9 both write index 7.
                int pass = i < MAX_PASSES ? i : MAX_PASSES - 1;
                long t = System.nanoTime();
                GunManager.warmUp(deadline, Config.WARMUP_GUN_DIVISOR);
                gunNs[pass] = System.nanoTime() - t;
                t = System.nanoTime();
                // The gun step runs in every pass that starts, while the other two are skipped
                // once it has used up the deadline, so their slots record only the time of the
                // check.
                if (t < deadline) warmSurfer.warmUp(deadline, Config.WARMUP_SURF_REPS);
                surfNs[pass] = System.nanoTime() - t;
                t = System.nanoTime();
                if (t < deadline) perception.run(deadline, Config.WARMUP_PERCEPTION_TICKS);
                perceptionNs[pass] = System.nanoTime() - t;
                passesDone = i + 1;
            }
        } catch (Throwable t) { Brain.rethrowControl(t); }
        return System.nanoTime() - start;
    }

    static String describe() {
        StringBuilder sb = new StringBuilder(96);
        sb.append("passes=").append(passesDone);
        for (int i = 0; i < passesDone && i < MAX_PASSES; i++) {
            // Integer division truncates, so 1_999_999 ns prints as 1.
            sb.append(" [gun ").append(gunNs[i] / 1_000_000)
              .append(" surf ").append(surfNs[i] / 1_000_000)
              .append(" perc ").append(perceptionNs[i] / 1_000_000).append(']');
        }
        return sb.toString();
    }

}
