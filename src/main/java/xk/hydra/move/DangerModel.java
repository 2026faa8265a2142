package xk.hydra.move;

import java.util.Arrays;

import xk.hydra.state.EnemyWave;
import xk.hydra.state.Situation;

/**
 * What the enemy's waves did: hits (where its bullets went), visits (where we went as its waves
 * passed) and virtual visits, each with the wave's features at aim time. profile() builds a wave's
 * danger profile from the nearest records (brute-force weighted kNN, several recency windows):
 * hits and visits kernel-smoothed in the wave's precise GF, the ensemble components as raw
 * histograms in precise or classic GF. Classic GF = precise GF x (meaFwd or meaBack) / mea.
 */
public final class DangerModel {

    private static final int D = Situation.DIMS;

    public int hitCount, visitCount, virtCount;
    /** Number of kNN searches run, for debug deltas. */
    public int lookups;
    /** Bumped when stored data changes, so profiles refresh lazily. */
    public int version;
    /** Compute visits even when the plain mix does not use them (weight selection). */
    public boolean computeVisits;
    /** Ensemble weights and mask for the final mix; null for the plain hit/visit mix. */
    public double[] ensWeights;
    public int ensMask;
    /** Visit weight of the plain mix. */
    public double flattenerWeight;

    private final Store hits = new Store(), visits = new Store(), virt = new Store();

    // scratch
    private final double[] rawP = new double[DangerProfile.MAX_BINS], rawC = new double[DangerProfile.MAX_BINS];
    private final double[] tmp = new double[DangerProfile.MAX_BINS];
    private final double[] kw = new double[DangerProfile.MAX_BINS], kwC = new double[DangerProfile.MAX_BINS];
    private final int[] dims = new int[D], oneWin = new int[1], virtWin = new int[1];
    private final double[] dimW = new double[D], one = {1};
    private double[] d2 = new double[256];
    private int[] hid = new int[64];
    private double[] hd = new double[64];

    /** Records: features, precise GF interval, classic scales, weight. */
    private static final class Store {
        int size;
        double[] f = new double[64 * D];
        double[] lo = new double[64], hi = new double[64], fs = new double[64], bs = new double[64], w = new double[64];

        void add(double[] feat, double a, double b, double fwd, double back, double wt) {
            if (size == lo.length) {
                int c = size * 2;
                f = Arrays.copyOf(f, c * D);
                lo = Arrays.copyOf(lo, c);
                hi = Arrays.copyOf(hi, c);
                fs = Arrays.copyOf(fs, c);
                bs = Arrays.copyOf(bs, c);
                w = Arrays.copyOf(w, c);
            }
            System.arraycopy(feat, 0, f, size * D, D);
            lo[size] = a;
            hi[size] = b;
            fs[size] = fwd;
            bs[size] = back;
            w[size] = wt;
            size++;
        }
    }

    /** Bin of gf among n equal bins over [-1, 1], clamped to the edge bins. */
    public static int bin(double gf, int n) {
        int b = (int) Math.floor((gf + 1) * n / 2);
        return b < 0 ? 0 : b > n - 1 ? n - 1 : b;
    }

    /** A bullet of the wave arrived at absolute bearing bearingAbs (hit or collision). */
    public void addHit(EnemyWave wave, double bearingAbs, double weight) {
        double g = wave.gf(bearingAbs);
        hits.add(wave.situation.f, g, g, wave.meaFwd / wave.mea, wave.meaBack / wave.mea, weight);
        hitCount++;
        version++;
    }

    /** The wave passed over us while we covered the precise GFs [gfLo, gfHi]. */
    public void addVisit(EnemyWave wave, double gfLo, double gfHi) {
        addVisit(wave.situation.f, gfLo, gfHi, wave.meaFwd / wave.mea, wave.meaBack / wave.mea);
    }

    /** A visit over precise GFs [gfLo, gfHi] with the wave's classic scales meaFwd/mea, meaBack/mea. */
    public void addVisit(double[] feat, double gfLo, double gfHi, double fwdScale, double backScale) {
        visits.add(feat, gfLo, gfHi, fwdScale, backScale, 1);
        visitCount++;
        if (computeVisits || flattenerWeight > 0 || ensWeights != null) version++;
    }

    /** A virtual wave passed over the classic GFs [lo, hi]. */
    public void addVirtualVisit(double[] features, double lo, double hi) {
        virt.add(features, lo, hi, 1, 1, 1);
        virtCount++;
    }

    /** Builds the danger profile of wave into p and mixes it. */
    public void profile(EnemyWave wave, DangerProfile p) {
        int n = MoveConfig.GF_BINS;
        p.n = n;
        Situation s = wave.situation;
        double[] q = s.f;
        double fs = wave.meaFwd / wave.mea, bs = wave.meaBack / wave.mea;
        // kernels: bandwidth from the bot's half-width in GF
        double half = Math.atan(18 / s.dist);
        double bw = Math.max(MoveConfig.MIN_BANDWIDTH, MoveConfig.BW_FACTOR * half * 2 / (wave.meaFwd + wave.meaBack));
        p.bandwidth = bw;
        p.setKernel(kw, kernel(bw, n, kw));
        double bwC = Math.max(MoveConfig.MIN_BANDWIDTH, MoveConfig.BW_FACTOR * half / wave.mea);
        p.setClassicKernel(kwC, kernel(bwC, n, kwC), fs, bs);
        p.hotShare = MoveConfig.HOT_SHARE;

        boolean ens = MoveConfig.ENS_ENABLED;
        int mask = ens ? DangerProfile.configuredMask() : 0;
        boolean wantVisits = computeVisits || flattenerWeight > 0 || ens;
        double[] fw = MoveConfig.FEATURE_WEIGHTS;

        // hits: H (precise, smoothed) and HC (classic, raw), each with the head-on/linear prior
        zero(rawP, n);
        zero(rawC, n);
        collect(hits, fw, MoveConfig.WINDOWS, MoveConfig.WINDOW_WEIGHTS, q, hitCount, rawP, rawC, n);
        double pw = MoveConfig.PRIOR_WEIGHT * MoveConfig.PRIOR_N, ho = MoveConfig.PRIOR_HEADON_SHARE;
        double lin = Math.asin(Math.min(1, s.latVel / wave.speed));
        rawP[bin(0, n)] += pw * ho;
        rawP[bin(lin / wave.meaFwd, n)] += pw * (1 - ho);
        rawC[bin(0, n)] += pw * ho;
        rawC[bin(lin / wave.mea, n)] += pw * (1 - ho);
        smoothNorm(rawP, p.hb, n, p.kern, p.radius);
        p.compState[DangerProfile.C_H] = DangerProfile.SMOOTHED;
        setClassic(p, DangerProfile.C_HC, rawC, mask);

        // visits: V (smoothed; classic reprojected with VISIT_CLASSIC) and VC (classic, raw)
        p.hasVisits = wantVisits && visits.size > 0;
        zero(rawP, n);
        zero(rawC, n);
        if (p.hasVisits) collect(visits, fw, MoveConfig.WINDOWS, MoveConfig.WINDOW_WEIGHTS, q, 1, rawP, rawC, n);
        if (!p.hasVisits) {
            for (int i = 0; i < n; i++) p.vb[i] = 1.0 / n;
        } else if (MoveConfig.VISIT_CLASSIC) {
            System.arraycopy(rawC, 0, p.vb, 0, n);
            p.setRaw(DangerProfile.C_V, true);
            for (int i = 0; i < n; i++) tmp[i] = p.compBin(DangerProfile.C_V, i);
            System.arraycopy(tmp, 0, p.vb, 0, n);
        } else {
            smoothNorm(rawP, p.vb, n, p.kern, p.radius);
        }
        p.compState[DangerProfile.C_V] = DangerProfile.SMOOTHED;
        setClassic(p, DangerProfile.C_VC, rawC, mask);

        // head-on shape
        zero(rawP, n);
        rawP[bin(0, n)] = 1;
        smoothNorm(rawP, p.zb, n, p.kern, p.radius);
        p.compState[DangerProfile.C_HOT] = DangerProfile.SMOOTHED;

        // ensemble views
        p.ens = ens;
        if (ens) {
            oneWin[0] = MoveConfig.ENS_VIEW_WINDOW > 0 ? MoveConfig.ENS_VIEW_WINDOW : Integer.MAX_VALUE;
            view(p, hits, MoveConfig.ENS_VIEW_HL, oneWin, q, DangerProfile.C_HL, -1, mask);
            view(p, visits, MoveConfig.ENS_VIEW_VA, oneWin, q, DangerProfile.C_VA, DangerProfile.C_VCA, mask);
            view(p, visits, MoveConfig.ENS_VIEW_VT, oneWin, q, DangerProfile.C_VT, -1, mask);
            view(p, visits, MoveConfig.ENS_VIEW_VW, oneWin, q, DangerProfile.C_VW, -1, mask);
            view(p, visits, MoveConfig.ENS_VIEW_VL, oneWin, q, DangerProfile.C_VL, -1, mask);
            virtWin[0] = MoveConfig.ENS_VIRTUAL_WINDOW;
            view(p, virt, fw, virtWin, q, -1, DangerProfile.C_VV, mask);
        }
        p.valid = true;
        if (ens && ensWeights != null) {
            p.mixEns(ensWeights, ensMask, MoveConfig.FLOOR);
        } else {
            p.mix(flattenerWeight, MoveConfig.FLOOR);
        }
    }

    /** Classic component c takes the raw bins when the mask configures it, else it is uniform. */
    private static void setClassic(DangerProfile p, int c, double[] raw, int mask) {
        if ((mask & 1 << c) != 0) {
            System.arraycopy(raw, 0, p.cb[c], 0, p.n);
            p.setRaw(c, true);
        } else {
            p.setUniform(c);
        }
    }

    /** One ensemble view: precise component cp and/or classic component cc (-1 for none). */
    private void view(DangerProfile p, Store st, double[] weights, int[] win, double[] q, int cp, int cc, int mask) {
        boolean bp = cp >= 0 && (mask & 1 << cp) != 0, bc = cc >= 0 && (mask & 1 << cc) != 0;
        int n = p.n;
        if (bp) zero(p.cb[cp], n);
        if (bc) zero(p.cb[cc], n);
        if (bp || bc) collect(st, weights, win, one, q, 1, bp ? p.cb[cp] : null, bc ? p.cb[cc] : null, n);
        if (cp >= 0) {
            if (bp) p.setRaw(cp, false);
            else p.setUniform(cp);
        }
        if (cc >= 0) {
            if (bc) p.setRaw(cc, true);
            else p.setUniform(cc);
        }
    }

    /**
     * Adds the k nearest records of st to the query (feature weights fw) into pre (precise GF) and
     * cla (classic GF), either may be null. Each window wins[w] (the newest records) contributes
     * mass * winW[w] / sum(winW), shared by its neighbours in proportion to weight / (eps + dist).
     */
    private void collect(Store st, double[] fw, int[] wins, double[] winW, double[] q, double mass,
            double[] pre, double[] cla, int n) {
        int size = st.size;
        if (size == 0) return;
        int nd = 0;
        for (int j = 0; j < D; j++) {
            if (fw[j] != 0) {
                dims[nd] = j;
                dimW[nd++] = fw[j];
            }
        }
        int maxWin = 0;
        double wSum = 0;
        for (int w = 0; w < wins.length; w++) {
            if (wins[w] > maxWin) maxWin = wins[w];
            wSum += winW[w];
        }
        if (!(wSum > 0)) return;
        int from = size - Math.min(maxWin, size);
        if (d2.length < size) d2 = new double[Math.max(size, 2 * d2.length)];
        double[] f = st.f;
        for (int i = from; i < size; i++) {
            int o = i * D;
            double d = 0;
            for (int j = 0; j < nd; j++) {
                double x = dimW[j] * (q[dims[j]] - f[o + dims[j]]);
                d += x * x;
            }
            d2[i] = d;
        }
        for (int w = 0; w < wins.length; w++) {
            if (!(winW[w] > 0)) continue;
            int lo = size - Math.min(wins[w], size);
            int k = (int) ((size - lo) / MoveConfig.K_FACTOR);
            if (k > MoveConfig.K_MAX) k = MoveConfig.K_MAX;
            if (k < 1) k = 1;
            int m = nearest(lo, size, k);
            lookups++;
            double tot = 0;
            for (int i = 0; i < m; i++) {
                hd[i] = st.w[hid[i]] / (MoveConfig.KNN_DIST_EPS + Math.sqrt(hd[i]));
                tot += hd[i];
            }
            if (!(tot > 0)) continue;
            double x = mass * winW[w] / wSum / tot;
            for (int i = 0; i < m; i++) {
                int r = hid[i];
                double a = st.lo[r], b = st.hi[r], v = x * hd[i];
                if (pre != null) spread(pre, n, a, b, v);
                if (cla != null) {
                    spread(cla, n, a * (a >= 0 ? st.fs[r] : st.bs[r]), b * (b >= 0 ? st.fs[r] : st.bs[r]), v);
                }
            }
        }
    }

    /** The m <= k records of [lo, hi) nearest by d2 into hid/hd (bounded max-heap); returns m. */
    private int nearest(int lo, int hi, int k) {
        if (hid.length < k) {
            hid = new int[k];
            hd = new double[k];
        }
        int m = 0;
        for (int j = lo; j < hi; j++) {
            double d = d2[j];
            int c;
            if (m < k) {
                c = m++;
                while (c > 0) {
                    int par = (c - 1) >> 1;
                    if (hd[par] >= d) break;
                    hd[c] = hd[par];
                    hid[c] = hid[par];
                    c = par;
                }
            } else if (d < hd[0]) {
                c = 0;
                while (true) {
                    int l = 2 * c + 1;
                    if (l >= m) break;
                    int b = l + 1 < m && hd[l + 1] > hd[l] ? l + 1 : l;
                    if (hd[b] <= d) break;
                    hd[c] = hd[b];
                    hid[c] = hid[b];
                    c = b;
                }
            } else {
                continue;
            }
            hd[c] = d;
            hid[c] = j;
        }
        return m;
    }

    /** Adds mass v over the GF interval [a, b] (clamped to [-1, 1]) pro rata per bin. */
    private static void spread(double[] row, int n, double a, double b, double v) {
        a = a < -1 ? -1 : a > 1 ? 1 : a;
        b = b < -1 ? -1 : b > 1 ? 1 : b;
        double pa = (a + 1) * n / 2, pb = (b + 1) * n / 2;
        if (!(pb - pa > 1e-9)) {
            row[bin((a + b) / 2, n)] += v;
            return;
        }
        int i = bin(a, n), j = bin(b, n);
        double dens = v / (pb - pa);
        if (i == j) {
            row[i] += v;
            return;
        }
        row[i] += dens * (i + 1 - pa);
        row[j] += dens * (pb - j);
        for (int c = i + 1; c < j; c++) row[c] += dens;
    }

    /** Normalized Gaussian kernel of standard deviation bw (GF units) into w[0..r]; returns r. */
    private static int kernel(double bw, int n, double[] w) {
        double sd = bw * n / 2;
        int r = (int) Math.ceil(2.5 * sd);
        if (r > n - 1) r = n - 1;
        double s = 0;
        for (int d = 0; d <= r; d++) {
            w[d] = Math.exp(-0.5 * d * d / (sd * sd));
            s += d == 0 ? w[d] : 2 * w[d];
        }
        for (int d = 0; d <= r; d++) w[d] /= s;
        return r;
    }

    /** Smooths src into dst and normalizes dst to sum 1 (uniform when empty). */
    private static void smoothNorm(double[] src, double[] dst, int n, double[] kern, int radius) {
        DangerProfile.smoothInto(src, dst, n, kern, radius);
        double s = 0;
        for (int i = 0; i < n; i++) s += dst[i];
        for (int i = 0; i < n; i++) dst[i] = s > 0 ? dst[i] / s : 1.0 / n;
    }

    private static void zero(double[] a, int n) {
        for (int i = 0; i < n; i++) a[i] = 0;
    }
}
