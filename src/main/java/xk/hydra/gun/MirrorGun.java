package xk.hydra.gun;

import xk.hydra.core.PState;
import xk.hydra.state.Timeline;
import xk.hydra.state.World;

/**
 * A virtual gun that aims at the mirror image of our own path. {@link MirrorFit} supplies
 * the reflection type, lag and offset; {@link SelfPath} projects where we will be. The aim
 * point is walked out until a bullet from the origin could reach it.
 */
public final class MirrorGun implements VirtualGun {

    private final String name;
    private final MirrorFit fit;
    private final SelfPath path;
    /** Path mode passed to {@link SelfPath#compute}. */
    private final int pathMode;
    /** Apply the fit's measured offset to the reflected point. */
    private final boolean useOffset;

    /** Aims this round whose projected path was a surf plan vs. a plain line. */
    public int roundPlanAims, roundLineAims;
    /** Plan steps summed over {@code roundPlanAims}. */
    public long roundPlanSteps;

    public MirrorGun(String name, MirrorFit fit, SelfPath path, int pathMode, boolean useOffset) {
        this.name = name;
        this.fit = fit;
        this.path = path;
        this.pathMode = pathMode;
        this.useOffset = useOffset;
    }

    public MirrorFit fit() { return fit; }

    public SelfPath path() { return path; }

    @Override public String name() { return name; }

    @Override public boolean statistical() { return true; }

    @Override
    public void roundStart() {
        roundPlanAims = 0;
        roundLineAims = 0;
        roundPlanSteps = 0;
        for (int i = 0; i < CHECK_AHEAD.length; i++) {
            roundErrSum[i] = 0;
            roundErrN[i] = 0;
        }
        // Resetting every slot's time to the sentinel makes checkPredictions skip predictions
        // stored in the previous round.
        for (int i = 0; i < CHECK_RING; i++) checkTime[i] = Long.MIN_VALUE;
    }

    /** Score every prediction whose target has now happened. */
    public void checkPredictions(World world) {
        long now = world.time;
        for (int s = 0; s < CHECK_RING; s++) {
            if (checkTime[s] == Long.MIN_VALUE) continue;
            for (int i = 0; i < CHECK_AHEAD.length; i++) {
                // A horizon is scored only on the exact turn it falls due, so a turn without a
                // check leaves it unscored; checkDone stops it from being counted twice.
                if (checkDone[s][i] || checkTime[s] + CHECK_AHEAD[i] != now) continue;
                checkDone[s][i] = true;
                double dx = world.x - checkX[s][i], dy = world.y - checkY[s][i];
                roundErrSum[i] += Math.sqrt(dx * dx + dy * dy);
                roundErrN[i]++;
            }
        }
    }

    /** Record where the path said we would be at each checked horizon. */
    private void storePrediction(long aimTime) {
        // The ring is reused after 16 stores, so a slot's horizons that are still unscored are
        // dropped when it is overwritten.
        int slot = checkPos;
        checkPos = (checkPos + 1) % CHECK_RING;
        checkTime[slot] = aimTime;
        for (int i = 0; i < CHECK_AHEAD.length; i++) {
            int j = CHECK_AHEAD[i];
            // The path holds nothing past its horizon; such a prediction is never scored.
            boolean skip = j >= path.count;
            checkDone[slot][i] = skip;
            if (!skip) {
                // Path index 0 is the turn stored as checkTime, so index j is the turn checkTime +
                // j that checkPredictions scores it against.
                checkX[slot][i] = path.x[j];
                checkY[slot][i] = path.y[j];
            }
        }
    }

    /*
     * Reflects our own past or projected position, read at the fit's lag, and walks the
     * target out to the turn a bullet could reach it.
     */
    @Override
    public double aim(AimContext ctx) {
        PState next = ctx.myNext;
        // No next state of ours or no plausible fit: aim direct.
        if (next == null || !fit.plausible()) return ctx.directAngle;

        World world = ctx.world;
        final int bestType = fit.bestType;
        final int bestLag = fit.bestLag;
        final double offX = useOffset ? fit.offX : 0, offY = useOffset ? fit.offY : 0;

        final double fieldW = ctx.fieldW, fieldH = ctx.fieldH;
        final long aimTime = ctx.aimTime;
        final Timeline me = world.me;
        final double ox = ctx.originX, oy = ctx.originY;
        final double sp = ctx.speed;

        // Project the path far enough to cover the bullet's flight, within 32..120 steps.
        int deadline = (int) ((ctx.dist + 200.0) / sp) + 2;
        // Example: dist 400 at speed 14 gives (600 / 14) = 42, plus 2, so 44 steps. Only the
        // projected path is raised to at least 32; the walk below uses steps as capped here.
        int steps = deadline > 120 ? 120 : deadline;
        path.compute(ctx.world, ctx.surfer, next,
                steps < 32 ? 32 : steps, pathMode);

        // Prediction study: store the path's predictions from the next turn on.
        if (GunConfig.MIR_STUDY) storePrediction(aimTime + 1);

        // These counters cover only aims that got past the fit check.
        if (path.surfPlan) { roundPlanAims++; roundPlanSteps += path.planSteps; }
        else roundLineAims++;

        double finalX = ctx.ex, finalY = ctx.ey;
        int fullSteps = steps;
        for (int k = 1; k <= steps; k++) {
            // Turn k is read bestLag turns earlier, so while k <= bestLag the point comes from our
            // recorded track rather than the projection.
            long kAim = aimTime + k - bestLag;
            double sx, sy;
            if (kAim <= aimTime) {
                // Already happened: read our recorded position, or the current one when missing.
                if (me.has(kAim)) { sx = me.x(kAim); sy = me.y(kAim); }
                else { sx = world.x; sy = world.y; }
            } else {
                int idx = (int) (kAim - aimTime - 1);
                // Past the projection's horizon, hold its last point.
                if (idx >= path.count) idx = path.count - 1;
                sx = path.x[idx]; sy = path.y[idx];
            }
            double tx = MirrorFit.reflectX(bestType, sx, fieldW) + offX;
            double ty = MirrorFit.reflectY(bestType, sy, fieldH) + offY;
            finalX = fit.clampX(tx, fieldW); finalY = fit.clampY(ty, fieldH);
            double gx = finalX - ox, gy = finalY - oy;
            // After k turns the bullet has travelled k * sp, compared squared. If no step is
            // reached, the last reflected point is used and fullSteps stays at steps.
            if (k * sp * (k * sp) >= gx * gx + gy * gy) { fullSteps = k; break; }
        }

        lastAimTime = aimTime;
        lastSteps = fullSteps;
        lastLag = bestLag;
        // The arguments are x first, then y, so the angle is measured clockwise from +y, as
        // Robocode headings are.
        double a = Math.atan2(finalX - ox, finalY - oy);
        return a == a ? a : ctx.directAngle;          // NaN falls back to the direct angle
    }

    @Override
    public void learn(GunLog log, int index) {}

    /** Time of the aim the fields below describe, or {@code Long.MIN_VALUE} when there was none. */
    public long lastAimTime = Long.MIN_VALUE;
    /** Steps the target was walked out to — the simulation's hit-time estimate. */
    public int lastSteps;
    /** The registration lag the mirrored sequence was read at. */
    public int lastLag;

    // ── prediction study (GunConfig.MIR_STUDY) ───────────────────

    /** Turns ahead at which stored predictions are scored. */
    public static final int[] CHECK_AHEAD = { 1, 3, 6, 10, 20, 30 };

    private static final int CHECK_RING = 16;
    private final long[] checkTime = new long[CHECK_RING];
    private final double[][] checkX = new double[CHECK_RING][CHECK_AHEAD.length];
    private final double[][] checkY = new double[CHECK_RING][CHECK_AHEAD.length];
    private final boolean[][] checkDone = new boolean[CHECK_RING][CHECK_AHEAD.length];
    private int checkPos;

    /** Summed prediction error (px) and count per horizon, over this round. */
    public final double[] roundErrSum = new double[CHECK_AHEAD.length];
    public final int[] roundErrN = new int[CHECK_AHEAD.length];
}
