package xk.hydra.gun;

import xk.hydra.state.Timeline;
import xk.hydra.state.World;

/**
 * Fits the enemy position as a function of our own recent positions: a point or axis
 * mirror across the field, or a plain copy, each at some lag. The sums are exponentially
 * decayed, so the fit follows changes in the enemy's rule over time.
 */
public final class MirrorFit {

    public static final int POINT   = 0;
    public static final int AXIS_X  = 1;
    public static final int AXIS_Y  = 2;
    public static final int COPY    = 3;
    public static final int TYPES   = 4;
    public static final String[] TYPE_NAMES = { "point", "axisX", "axisY", "copy" };

    private static final int MAX_LAG = 16;

    private final int lags;
    private final double[] sx, sy, s2;
    private double n, ex1, ey1, e2;

    /** Observed enemy position bounds, not subject to decay. */
    public double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
    public double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
    public long observed;

    public int bestType = -1;
    public int bestLag = -1;
    /** Forgetful prediction RMS and raw signed offset, in px. */
    public double bestRms = Double.POSITIVE_INFINITY;
    public double offX, offY;
    /** Uncentred RMS of the best candidate, and its fit against the enemy position variance. */
    public double bestRawRms = Double.POSITIVE_INFINITY, r2;
    private boolean good;
    private double goodShare;

    public int roundGoodTicks, roundEstablishedTicks, roundTicks;

    private static final long BOX_MIN_OBSERVED = 300L;

    public MirrorFit() {
        lags = Math.max(0, Math.min(MAX_LAG, GunConfig.MIR_MAX_LAG)) + 1;
        sx = new double[TYPES * lags];
        sy = new double[TYPES * lags];
        s2 = new double[TYPES * lags];
    }

    public int lags() { return lags; }

    /** @return our coordinate as mapped by the given mirror type. */
    public static double reflectX(int type, double ownX, double fieldW) {
        return type == AXIS_Y || type == COPY ? ownX : fieldW - ownX;
    }

    public static double reflectY(int type, double ownY, double fieldH) {
        return type == AXIS_X || type == COPY ? ownY : fieldH - ownY;
    }

    public void roundStart() {
        roundGoodTicks = roundEstablishedTicks = roundTicks = 0;
    }

    public void observe(World w, long now) {
        if (!w.enemyAlive || !w.enemyScanned(now)) return;
        Timeline me = w.me;
        double enemyX = w.ex, enemyY = w.ey, fieldW = w.fieldW, fieldH = w.fieldH;
        if (!me.has(now - (lags - 1))) return;
        double d = GunConfig.MIR_DECAY;
        observed++;
        roundTicks++;
        n = d * n + 1;
        ex1 = d * ex1 + enemyX;
        ey1 = d * ey1 + enemyY;
        e2 = d * e2 + enemyX * enemyX + enemyY * enemyY;
        if (enemyX < minX) minX = enemyX;
        if (enemyX > maxX) maxX = enemyX;
        if (enemyY < minY) minY = enemyY;
        if (enemyY > maxY) maxY = enemyY;

        for (int lag = 0; lag < lags; lag++) {
            long when = now - lag;
            double ownX = me.x(when), ownY = me.y(when);
            for (int type = 0; type < TYPES; type++) {
                double rx = reflectX(type, ownX, fieldW);
                double ry = reflectY(type, ownY, fieldH);
                double ddx = enemyX - rx, ddy = enemyY - ry;
                int slot = type * lags + lag;
                sx[slot] = d * sx[slot] + ddx;
                sy[slot] = d * sy[slot] + ddy;
                s2[slot] = d * s2[slot] + ddx * ddx + ddy * ddy;
            }
        }
        update();
        double shareDecay = GunConfig.MIR_SHARE_DECAY;
        goodShare = shareDecay * goodShare + (good ? 1 - shareDecay : 0);
        if (good) {
            roundGoodTicks++;
            if (goodShare >= GunConfig.MIR_GOOD_SHARE) {
                roundEstablishedTicks++;
            }
        }
    }

    /** Decaying share of recent observations for which the fit was good. */
    public double goodShare() { return goodShare; }

    /** The fit is good now and has been good for a large enough share of recent observations. */
    public boolean established() {
        return good && goodShare >= GunConfig.MIR_GOOD_SHARE;
    }

    private void update() {
        good = false;
        if (n <= 0) return;
        double min = Double.POSITIVE_INFINITY;
        int bestCandidate = -1;
        for (int i = 0; i < s2.length; i++) {
            double mx = sx[i] / n, my = sy[i] / n;
            double value = s2[i] / n - mx * mx - my * my;
            if (value < 0) value = 0;
            if (value < min) {
                min = value;
                bestCandidate = i;
            }
        }
        if (bestCandidate < 0) return;
        bestType = bestCandidate / lags;
        bestLag = bestCandidate % lags;
        offX = sx[bestCandidate] / n;
        offY = sy[bestCandidate] / n;
        bestRms = Math.sqrt(min);
        bestRawRms = Math.sqrt(s2[bestCandidate] / n);

        double mx = ex1 / n, my = ey1 / n;
        double variance = e2 / n - mx * mx - my * my;
        r2 = variance > 1 ? 1 - min / variance : 0;
        good = n >= GunConfig.MIR_MIN_N
                && bestRms <= GunConfig.MIR_RMS_MAX
                && r2 >= GunConfig.MIR_R2_MIN;
    }

    public boolean good() { return good; }

    public boolean plausible() {
        return bestType >= 0 && n >= GunConfig.MIR_MIN_N
                && bestRms <= 2 * GunConfig.MIR_RMS_MAX;
    }

    /** Clamps to the field interior, narrowed to the observed enemy range once enough data exists. */
    public double clampX(double value, double fieldW) {
        double lo = 18, hi = fieldW - 18;
        if (observed >= BOX_MIN_OBSERVED) {
            if (minX > lo) lo = minX;
            if (maxX < hi) hi = maxX;
        }
        return value < lo ? lo : (value > hi ? hi : value);
    }

    public double clampY(double value, double fieldH) {
        double lo = 18, hi = fieldH - 18;
        if (observed >= BOX_MIN_OBSERVED) {
            if (minY > lo) lo = minY;
            if (maxY < hi) hi = maxY;
        }
        return value < lo ? lo : (value > hi ? hi : value);
    }
}
