/*
 * Stores one robot pose per tick (position, heading, velocity, energy) in parallel arrays indexed
 * by tick & MASK, plus motion fields derived relative to an enemy point. Callers write poses with
 * put and fill gaps with interpolate or extrapolate. They then run computeMotion in ascending tick
 * order, because each tick's counters build on the previous tick's. Reads go through idx, which
 * clamps any tick into the retained window.
 */
package xk.hydra.state;

import xk.hydra.core.Field;
import xk.hydra.core.U;

/** Ring buffer of per-tick poses, each with its motion summary. */
public final class Timeline {

    /**
     * 16384 slots; tick t lives in slot t & MASK, so ticks t and t + CAP share a slot and the
     * later write replaces the earlier.
     */
    public static final int CAP = 1 << 14;
    public static final int MASK = CAP - 1;

    public static final double ACCEL_EPS = 1.0e-9;

    public final double[] x = new double[CAP];
    public final double[] y = new double[CAP];
    public final double[] h = new double[CAP];
    public final double[] v = new double[CAP];
    public final double[] e = new double[CAP];
    public final boolean[] real = new boolean[CAP];
    public final double[] latVel = new double[CAP];
    public final double[] advVel = new double[CAP];
    public final byte[] dir = new byte[CAP];
    public final byte[] accel = new byte[CAP];
    public final int[] sinceDir = new int[CAP];
    public final int[] sinceDecel = new int[CAP];
    public final int[] sinceStop = new int[CAP];

    /**
     * Both are -1 while empty; first is the tick of the earliest put and is never advanced
     * afterwards, and last is the highest tick written.
     */
    public long first = -1;
    public long last = -1;

    public void reset() {
        first = -1;
        last = -1;
    }

    public boolean isEmpty() {
        return last < 0;
    }

    /**
     * True only for ticks in [first, last] that are also among the last CAP ticks, since older
     * slots may have been overwritten.
     */
    public boolean has(long t) {
        return last >= 0 && t >= first && t <= last && t > last - CAP;
    }

    public boolean isReal(long t) {
        return has(t) && real[(int) (t & MASK)];
    }

    /**
     * Clamps t into [max(first, last - CAP + 1), last] before masking; e.g. with first 0 and last
     * 20000, lo is 3617, so t 100 reads tick 3617 and t 25000 reads tick 20000.
     */
    public int idx(long t) {
        if (t > last) {
            t = last;
        }
        long lo = last - CAP + 1;
        if (lo < first) {
            lo = first;
        }
        if (t < lo) {
            t = lo;
        }
        return (int) (t & MASK);
    }

    public double x(long t) {
        return x[idx(t)];
    }

    public double y(long t) {
        return y[idx(t)];
    }

    public double h(long t) {
        return h[idx(t)];
    }

    public double v(long t) {
        return v[idx(t)];
    }

    public double e(long t) {
        return e[idx(t)];
    }

    public double latVel(long t) {
        return latVel[idx(t)];
    }

    public double advVel(long t) {
        return advVel[idx(t)];
    }

    public int dir(long t) {
        return dir[idx(t)];
    }

    /**
     * Both ends are clamped, so near the start of the window the distance is measured from the
     * oldest retained tick.
     */
    public double moved(long t, int ticks) {
        int a = idx(t);
        int b = idx(t - ticks);
        double dx = x[a] - x[b];
        double dy = y[a] - y[b];
        return Math.sqrt(dx * dx + dy * dy);
    }

    public void motion(long t, Motion out) {
        int i = idx(t);
        out.time = t;
        out.latVel = latVel[i];
        out.advVel = advVel[i];
        out.dir = dir[i];
        out.accel = accel[i];
        out.sinceDirChange = sinceDir[i];
        out.sinceDecel = sinceDecel[i];
        out.sinceStop = sinceStop[i];
        out.moved8 = moved(t, 8);
        out.moved16 = moved(t, 16);
        out.moved32 = moved(t, 32);
    }

    /**
     * Motion fields are left for computeMotion; last only moves forward, so rewriting an earlier
     * tick keeps it.
     */
    public void put(long t, double px, double py, double ph, double pv, double pe, boolean measured) {
        int i = (int) (t & MASK);
        x[i] = px;
        y[i] = py;
        h[i] = ph;
        v[i] = pv;
        e[i] = pe;
        real[i] = measured;
        if (first < 0) {
            first = t;
        }
        if (t > last) {
            last = t;
        }
    }

    /**
     * Slots a and b must already hold those ticks; heading turns along the shorter way dh and is
     * wrapped by normAbs, e.g. a 10, b 14 gives tick 11 f = 0.25; filled ticks are marked not
     * measured.
     */
    public void interpolate(long a, long b) {
        int ia = (int) (a & MASK);
        int ib = (int) (b & MASK);
        double span = b - a;
        double dh = U.normRel(h[ib] - h[ia]);
        for (long m = a + 1; m < b; m++) {
            double f = (m - a) / span;
            put(m, x[ia] + f * (x[ib] - x[ia]), y[ia] + f * (y[ib] - y[ia]),
                    U.normAbs(h[ia] + f * dh),
                    v[ia] + f * (v[ib] - v[ia]), e[ia] + f * (e[ib] - e[ia]), false);
        }
    }

    /**
     * Moves the pose at t - 1 by one tick of velocity along its heading (x by sine, y by cosine),
     * kept 18 units inside the field.
     */
    public void extrapolate(long t) {
        int i = idx(t - 1);
        put(t, U.clamp(x[i] + v[i] * Math.sin(h[i]), 18, Field.W - 18),
                U.clamp(y[i] + v[i] * Math.cos(h[i]), 18, Field.H - 18), h[i], v[i], e[i], false);
    }

    /**
     * Lateral velocity is the component across the line from the enemy point, advancing the
     * component toward it; when perpendicular is false both stay 0 and dir carries over from t -
     * 1, or starts at 1 with no previous tick.
     */
    public void computeMotion(long t, double enemyX, double enemyY, boolean perpendicular) {
        int i = (int) (t & MASK);
        boolean hasPrev = t > first && has(t - 1);
        int p = (int) ((t - 1) & MASK);
        byte d = hasPrev ? dir[p] : 1;
        double lat = 0;
        double adv = 0;
        if (perpendicular) {
            double bearing = Math.atan2(x[i] - enemyX, y[i] - enemyY);
            lat = v[i] * Math.sin(h[i] - bearing);
            adv = -v[i] * Math.cos(h[i] - bearing);
            if (lat > 0) {
                d = 1;
            } else if (lat < 0) {
                d = -1;
            }
        }
        latVel[i] = lat;
        advVel[i] = adv;
        dir[i] = d;
        double speed = Math.abs(v[i]);
        if (!hasPrev) {
            accel[i] = 0;
            sinceDir[i] = 0;
            sinceDecel[i] = 0;
            sinceStop[i] = 0;
            return;
        }
        double delta = speed - Math.abs(v[p]);
        int a = delta > ACCEL_EPS ? 1 : (delta < -ACCEL_EPS ? -1 : 0);
        accel[i] = (byte) a;
        // Each counter grows by one per tick and resets to 0 on a direction flip, a slowdown, or a
        // speed below ACCEL_EPS.
        sinceDir[i] = d != dir[p] ? 0 : sinceDir[p] + 1;
        sinceDecel[i] = a < 0 ? 0 : sinceDecel[p] + 1;
        sinceStop[i] = speed < ACCEL_EPS ? 0 : sinceStop[p] + 1;
    }
}
