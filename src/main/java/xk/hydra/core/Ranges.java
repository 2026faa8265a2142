package xk.hydra.core;

/**
 * Weighted closed intervals on a line (a vote): the point covered by the most weight, and the weight
 * at a point. Weights may be negative. Reused across aims; the storage only grows.
 */
public final class Ranges {
    private double[] lo = new double[64], hi = new double[64], w = new double[64];
    private int n;
    // sweep scratch: endpoint coordinate, weight change, start (0) before end (1) at equal coordinates
    private double[] ex = new double[128], ew = new double[128];
    private int[] et = new int[128];
    private boolean swept;
    private double bestX, bestW;

    public void clear() { n = 0; swept = false; }

    public void add(double lo, double hi, double weight) {
        if (n == this.lo.length) {
            this.lo = java.util.Arrays.copyOf(this.lo, 2 * n);
            this.hi = java.util.Arrays.copyOf(this.hi, 2 * n);
            w = java.util.Arrays.copyOf(w, 2 * n);
        }
        this.lo[n] = lo; this.hi[n] = hi; w[n++] = weight;
        swept = false;
    }

    /** Middle of the elementary segment (or the single point) covered by the most weight; 0 if empty. */
    public double bestPoint() { sweep(); return bestX; }

    /** Summed weight at {@link #bestPoint()}. */
    public double bestWeight() { sweep(); return bestW; }

    /** Summed weight of the intervals containing x. */
    public double weightAt(double x) {
        double s = 0;
        for (int i = 0; i < n; i++) if (lo[i] <= x && x <= hi[i]) s += w[i];
        return s;
    }

    /** Summed weight of the intervals overlapping [lo, hi]. */
    public double covered(double lo, double hi) {
        double s = 0;
        for (int i = 0; i < n; i++) if (this.lo[i] <= hi && lo <= this.hi[i]) s += w[i];
        return s;
    }

    private void sweep() {
        if (swept) return;
        swept = true;
        bestX = 0; bestW = 0;
        if (n == 0) return;
        int m = 2 * n;
        if (ex.length < m) { ex = new double[m]; ew = new double[m]; et = new int[m]; }
        for (int i = 0; i < n; i++) {
            ex[2 * i] = lo[i]; ew[2 * i] = w[i]; et[2 * i] = 0;
            ex[2 * i + 1] = hi[i]; ew[2 * i + 1] = -w[i]; et[2 * i + 1] = 1;
        }
        sort(0, m - 1);
        // after the starts at a coordinate the sum is the weight at that point; after its ends,
        // the weight on the open segment up to the next coordinate
        double sum = 0;
        boolean found = false, segment = false;
        int i = 0;
        while (i < m) {
            double x = ex[i];
            while (i < m && ex[i] == x && et[i] == 0) sum += ew[i++];
            double atPoint = sum;
            while (i < m && ex[i] == x) sum += ew[i++];
            if (!found || atPoint > bestW) { bestW = atPoint; bestX = x; found = true; segment = false; }
            if (i < m && (sum > bestW || sum == bestW && !segment)) {
                bestW = sum; bestX = 0.5 * (x + ex[i]); segment = true;
            }
        }
    }

    private boolean less(int a, int b) {
        return ex[a] < ex[b] || (ex[a] == ex[b] && et[a] < et[b]);
    }

    private void sort(int l, int r) {
        while (r - l > 12) {
            int p = l + (r - l) / 2;
            swap(p, r);
            int s = l;
            for (int k = l; k < r; k++) if (less(k, r)) swap(k, s++);
            swap(s, r);
            if (s - l < r - s) { sort(l, s - 1); l = s + 1; } else { sort(s + 1, r); r = s - 1; }
        }
        for (int a = l + 1; a <= r; a++)
            for (int b = a; b > l && less(b, b - 1); b--) swap(b, b - 1);
    }

    private void swap(int a, int b) {
        double x = ex[a]; ex[a] = ex[b]; ex[b] = x;
        x = ew[a]; ew[a] = ew[b]; ew[b] = x;
        int t = et[a]; et[a] = et[b]; et[b] = t;
    }
}
