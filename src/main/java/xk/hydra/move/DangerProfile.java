package xk.hydra.move;

import xk.hydra.state.EnemyWave;

/**
 * Guess-factor danger profile of one wave: up to ENS_K component histograms over the same bins,
 * mixed into bins[] either as the plain hit/visit/hot blend (mix) or as a weighted ensemble of
 * the enabled components (mixEns), always over a uniform floor. danger() integrates the mixed
 * curve over an interval and subtracts the wave's shadows.
 */
public final class DangerProfile {

    public static final int MAX_BINS = 255;
    public static final int ENS_K = 12;

    /** Component ids; bit c of a mask enables component c. */
    public static final int C_H = 0, C_V = 1, C_HOT = 2;
    public static final int C_HL = 3, C_VA = 4, C_VT = 5, C_VW = 6, C_VL = 7, C_VC = 8, C_HC = 9;
    public static final int C_VCA = 10;
    public static final int C_VV = 11;

    /** Display names of the components, in mask-bit order. */
    public static final String[] C_NAMES = {"H", "V", "HOT", "HL", "VA", "VT", "VW", "VL", "VC", "HC", "VCA", "VV"};

    /** Component states. */
    public static final byte SMOOTHED = 0;
    public static final byte RAW_PRECISE = 1;
    public static final byte RAW_CLASSIC = 2;
    public static final byte UNIFORM = 3;

    /** True for the visit-histogram components. */
    public static boolean isVisit(int c) {
        // && binds tighter than ||: the visit components are V, VA through VL, VC, VCA and VV.
        return c == C_V || c >= C_VA && c <= C_VL || c == C_VC || c == C_VCA || c == C_VV;
    }

    /** Component bits enabled by the current MoveConfig switches. */
    public static int configuredMask() {
        // Starts with all ENS_K bits set. ENS_K must stay below 32 to fit an int mask and must
        // match the length of C_NAMES.
        int m = (1 << ENS_K) - 1;
        if (!MoveConfig.ENS_HOT) m &= ~(1 << C_HOT);
        if (!MoveConfig.ENS_CLASSIC) m &= ~(1 << C_VC | 1 << C_HC | 1 << C_VCA);
        if (!MoveConfig.ENS_VIRTUAL) m &= ~(1 << C_VV);
        return m;
    }

    public final double[] bins = new double[MAX_BINS];
    public int n;

    public boolean valid;
    public int revision, version;
    boolean inUse;
    /** Wave revision the shadow arrays were last filled for. */
    public int shadowRevision = -1;
    /** Mass removed by shadows in the last danger() query. */
    public double lastShadowRemoved;
    public boolean hasVisits;
    public double bandwidth;

    /** All components: cb[c] holds component c. */
    public final double[][] cb = new double[ENS_K][MAX_BINS];
    /**
     * hb, vb and zb are the same arrays as rows of cb, so a write through either name is seen by
     * both.
     */
    public final double[] hb = cb[C_H];
    public final double[] vb = cb[C_V];
    public final double[] zb = cb[C_HOT];
    public double hotShare;

    public final byte[] compState = new byte[ENS_K];
    public final double[] compNorm = new double[ENS_K]; // normalizer per RAW_CLASSIC component
    final double[] kern = new double[MAX_BINS], kcum = new double[MAX_BINS + 1];
    final double[] kernC = new double[MAX_BINS], kcumC = new double[MAX_BINS + 1], z = new double[MAX_BINS];
    final int[] cm = new int[MAX_BINS]; // bin -> classical-coordinate bin
    int radius, radiusC;
    double rf = 1, rb = 1;
    boolean classicReady;
    public boolean ens, ensMixed;
    /** Weight and floor of the last mix; mixWeight is -1 after an ensemble mix. */
    public double mixWeight, mixFloor;
    /* Pending ensemble mix, applied by ensureMixed(). */
    private double[] lazyW;
    private int lazyMask;
    private double lazyFloor;
    private boolean dirty;

    /** Per-shadow bookkeeping for exact shadow queries. */
    public final int[] shadowOwner = new int[EnemyWave.MAX_SHADOWS];
    public final long[] shadowTurn = new long[EnemyWave.MAX_SHADOWS];
    public final long[] shadowValid = new long[EnemyWave.MAX_SHADOWS];

    private static final double[] sumP = new double[MAX_BINS], sumC = new double[MAX_BINS];
    private static final double[] smC = new double[MAX_BINS];

    /**
     * Only flags are reset. bins[] and the component rows keep their old values, and every
     * component returns to SMOOTHED.
     */
    public void clear() {
        valid = false;
        revision = -1;
        version = -1;
        shadowRevision = -1;
        lastShadowRemoved = 0;
        hasVisits = false;
        ens = ensMixed = false;
        dirty = false;
        lazyW = null;
        classicReady = false;
        for (int c = 0; c < ENS_K; c++) {
            compState[c] = SMOOTHED;
        }
    }

    /**
     * Symmetric truncated kernel of radius r, plus its suffix sums for the edge bins.
     */
    void setKernel(double[] w, int r) {
        radius = r;
        System.arraycopy(w, 0, kern, 0, r + 1);
        // kcum[i] is the sum of kern[i..r]. With kern = {0.5, 0.2, 0.05} and r = 2, kcum = {0.75,
        // 0.25, 0.05, 0}. Requires r + 1 <= MAX_BINS.
        kcum[r + 1] = 0;
        for (int i = r; i >= 0; i--) {
            kcum[i] = kcum[i + 1] + kern[i];
        }
    }

    /** Kernel for the classical coordinate, with forward/backward scales fs and bs. */
    void setClassicKernel(double[] w, int r, double fs, double bs) {
        radiusC = r;
        rf = fs;
        rb = bs;
        System.arraycopy(w, 0, kernC, 0, r + 1);
        kcumC[r + 1] = 0;
        for (int i = r; i >= 0; i--) {
            kcumC[i] = kcumC[i + 1] + kernC[i];
        }
        // map each bin to its scaled classical bin and smooth the scale weights into z[]
        for (int i = 0; i < n; i++) {
            smC[i] = 0;
        }
        for (int i = 0; i < n; i++) {
            // Centre of bin i in guess-factor units; with n = 5, bin 0 sits at -0.8 and bin 2 at
            // 0. The 0.5 keeps the division in floating point.
            double g = -1 + (i + 0.5) * 2 / n;
            double w2 = g >= 0 ? rf : rb;
            cm[i] = DangerModel.bin(g * w2, n);
            // Several bins can map to the same classical bin and some to none. smC collects the
            // side scale of every bin that lands there.
            smC[cm[i]] += w2;
        }
        for (int i = 0; i < n; i++) {
            double s = 0;
            for (int d = -r; d <= r; d++) {
                int j = i + d;
                // Out-of-range neighbours are clamped to the edge bins, as in smoothInto. This
                // makes z[k] the total scale weight that one unit of raw mass at classical bin k
                // receives once smoothed and mapped back.
                s += kernC[d < 0 ? -d : d] * smC[j < 0 ? 0 : j > n - 1 ? n - 1 : j];
            }
            z[i] = s;
        }
        classicReady = true;
    }

    /** Normalize component c from its raw counts cb[c] and set its state. */
    void setRaw(int c, boolean classic) {
        double[] r = cb[c];
        double s = 0;
        for (int i = 0; i < n; i++) {
            s += r[i];
        }
        // The negated test also sends a zero, negative or NaN total to UNIFORM, so a component is
        // never divided by zero.
        if (!(s > 0)) {
            compState[c] = UNIFORM;
            return;
        }
        double inv = 1 / s;
        for (int i = 0; i < n; i++) {
            r[i] *= inv;
        }
        if (classic) {
            double g = 0;
            for (int i = 0; i < n; i++) {
                g += r[i] * z[i];
            }
            if (!(g > 0)) {
                compState[c] = UNIFORM;
                return;
            }
            // The sum of r[i]*z[i] is exactly the bin total that compBin produces for this
            // component. Dividing by it in compBin and mixEns makes each RAW_CLASSIC component sum
            // to 1 over the n bins.
            compNorm[c] = g;
            compState[c] = RAW_CLASSIC;
        } else {
            compState[c] = RAW_PRECISE;
        }
    }

    /** Mark component c as uniform. */
    void setUniform(int c) {
        compState[c] = UNIFORM;
    }

    /** Kernel-smooth src into dst; mass past either edge lands on the edge bin. */
    static void smoothInto(double[] src, double[] dst, int n, double[] kern, int radius) {
        for (int i = 0; i < n; i++) {
            dst[i] = 0;
        }
        for (int i = 0; i < n; i++) {
            double v = src[i];
            if (v == 0) continue;
            for (int d = -radius; d <= radius; d++) {
                int j = i + d;
                dst[j < 0 ? 0 : j > n - 1 ? n - 1 : j] += v * kern[d < 0 ? -d : d];
            }
        }
    }

    /**
     * Smoothed value of row at bin j, matching smoothInto: edge bins use the kernel's suffix sums
     * ecum to collect the mass clamped onto them.
     */
    private double smoothedBin(double[] row, int j, double[] kern, double[] ecum, int radius) {
        int p0 = j - radius, p1 = j + radius;
        if (p0 < 0) {
            p0 = 0;
        }
        if (p1 > n - 1) {
            p1 = n - 1;
        }
        double s = 0;
        if (j == 0) {
            for (int k = p0; k <= p1; k++) {
                // Source k sends to bin 0 every kernel tap with offset <= -k, which is the suffix
                // sum ecum[k].
                s += row[k] * ecum[k];
            }
        } else if (j == n - 1) {
            for (int k = p0; k <= p1; k++) {
                s += row[k] * ecum[n - 1 - k];
            }
        } else {
            for (int k = p0; k <= p1; k++) {
                s += row[k] * kern[k < j ? j - k : k - j];
            }
        }
        return s;
    }

    /**
     * Danger of component comp at bin, according to the component's state.
     */
    double compBin(int comp, int bin) {
        switch (compState[comp]) {
            case RAW_PRECISE:
                return smoothedBin(cb[comp], bin, kern, kcum, radius);
            case RAW_CLASSIC:
                // The side scale of the target bin times the smoothed raw value at its classical
                // bin, over compNorm. Summed over all bins this gives 1.
                return (-1 + (bin + 0.5) * 2 / n >= 0 ? rf : rb) * smoothedBin(cb[comp], cm[bin], kernC, kcumC, radiusC)
                        / compNorm[comp];
            case UNIFORM:
                return 1.0 / n;
            default:
                // SMOOTHED: cb[comp] already holds the per-bin danger and is read as is.
                return cb[comp][bin];
        }
    }

    /**
     * Mixes the components enabled in mask, each weighted by w[c], into bins[] over a uniform
     * floor m. Falls back to mix(0, m) when the ensemble is off or no enabled weight is positive.
     */
    public void mixEns(double[] w, int mask, double m) {
        // Any pending remixLater() request is dropped once a direct mix runs.
        dirty = false;
        double S = 0;
        for (int c = 0; c < ENS_K; c++) {
            if ((mask & 1 << c) != 0 && w[c] > 0) {
                S += w[c];
            }
        }
        if (!ens || !(S > 0)) {
            mix(0, m);
            return;
        }
        // The enabled weights share 1 - m and the floor adds m/n per bin. With m = 0.1, n = 50 and
        // weights summing to 2: add = 0.002 and x = 0.45.
        double add = m / n, x = (1 - m) / S;
        for (int b = 0; b < n; b++) {
            bins[b] = add;
        }
        // raw components are summed first and smoothed once per kernel below
        boolean haveP = false, haveC = false;
        for (int c = 0; c < ENS_K; c++) {
            if ((mask & 1 << c) == 0 || !(w[c] > 0)) {
                continue;
            }
            double x2 = x * w[c];
            double[] row = cb[c];
            switch (compState[c]) {
                case RAW_PRECISE:
                    // sumP and sumC are static scratch shared by all profiles. They are cleared
                    // only on first use within this call, and their contents mean nothing between
                    // calls.
                    if (!haveP) {
                        for (int b = 0; b < n; b++) {
                            sumP[b] = 0;
                        }
                        haveP = true;
                    }
                    for (int b = 0; b < n; b++) {
                        sumP[b] += x2 * row[b];
                    }
                    break;
                case RAW_CLASSIC:
                    if (!haveC) {
                        for (int b = 0; b < n; b++) {
                            sumC[b] = 0;
                        }
                        haveC = true;
                    }
                    // Each classic component has its own normalizer, so it is applied before
                    // summing. Smoothing is linear, so one pass over the sum equals the sum of the
                    // separate passes.
                    double xn = x2 / compNorm[c];
                    for (int b = 0; b < n; b++) {
                        sumC[b] += xn * row[b];
                    }
                    break;
                case UNIFORM: {
                    double xu = x2 / n;
                    for (int b = 0; b < n; b++) {
                        bins[b] += xu;
                    }
                    break;
                }
                default:
                    for (int b = 0; b < n; b++) {
                        bins[b] += x2 * row[b];
                    }
                    break;
            }
        }
        if (haveP) {
            smoothInto(sumP, smC, n, kern, radius);
            for (int b = 0; b < n; b++) {
                bins[b] += smC[b];
            }
        }
        if (haveC) {
            smoothInto(sumC, smC, n, kernC, radiusC);
            for (int i = 0; i < n; i++) {
                double g = -1 + (i + 0.5) * 2 / n;
                double w2 = g >= 0 ? rf : rb;
                // Same side scale and classical mapping as compBin, so the summed classic part
                // matches per-bin compBin values.
                bins[i] += w2 * smC[cm[i]];
            }
        }
        mixWeight = -1;
        mixFloor = m;
        ensMixed = true;
    }

    /**
     * Remembers the ensemble weights instead of mixing now; ensureMixed() applies them.
     */
    public void remixLater(double[] w, int mask, double m) {
        // Keeps the caller's array itself. Changes made to w before ensureMixed() runs change the
        // mix.
        lazyW = w;
        lazyMask = mask;
        lazyFloor = m;
        dirty = true;
    }

    /**
     * Runs the pending mix, if any.
     */
    public void ensureMixed() {
        if (dirty) {
            dirty = false;
            // With a null array the pending flag is cleared and bins[] keeps the previous mix.
            if (lazyW != null) {
                mixEns(lazyW, lazyMask, lazyFloor);
            }
        }
    }

    /**
     * True while a mix requested by remixLater() has not run yet.
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Density of component c at gf, blended with a uniform floor of the given share.
     */
    public double compDensity(int c, double gf, double share) {
        return (1 - share) * compBin(c, DangerModel.bin(gf, n)) + share / n;
    }

    /**
     * Mass of component c over [lo, hi], blended with a uniform floor of the given share.
     */
    public double compMass(int c, double lo, double hi, double share) {
        double cl = lo > -1 ? lo : -1, ch = hi < 1 ? hi : 1;
        // The uniform floor has density share/n per bin over a width of 2. A share of 0.1 over
        // [-0.5, 0.5] gives 0.05. Only the part inside [-1, 1] counts.
        double floorMass = ch > cl ? share * (ch - cl) / 2 : 0;
        double comp = compState[c] == SMOOTHED ? mass(cb[c], n, lo, hi) : rawMass(c, lo, hi);
        return (1 - share) * comp + floorMass;
    }

    /**
     * Mass of a raw component over [lo, hi], reading each bin through compBin().
     */
    private double rawMass(int c, double lo, double hi) {
        if (n < 2) {
            return 0;
        }
        double a = (lo + 1) * n / 2, b = (hi + 1) * n / 2;
        if (a < 0) {
            a = 0;
        }
        if (b > n) {
            b = n;
        }
        if (!(b > a)) {
            return 0;
        }
        int p = (int) Math.floor(a), q = (int) Math.floor(b);
        if (q > n - 1) {
            q = n - 1;
        }
        if (p > n - 1) {
            p = n - 1;
        }
        if (p == q) {
            return compBin(c, p) * (b - a);
        }
        double m = compBin(c, p) * (p + 1 - a) + compBin(c, q) * (b - q);
        for (int i = p + 1; i < q; i++) {
            m += compBin(c, i);
        }
        return m;
    }

    /**
     * Mixes hb, the visits vb (relative weight aW) and the hot shape zb into bins[] over a
     * uniform floor m.
     */
    public void mix(double aW, double m) {
        dirty = false;
        // Without visits, a is forced to 0 and vb is never read.
        double a = hasVisits && aW > 0 ? aW : 0;
        // Example: m = 0.1, hotShare = 0.2, a = 1 gives hotR = 0.18, mixR = mixA = 0.36 and add =
        // 0.1/n, which sums to 1.
        double hotR = hotShare > 0 ? (1 - m) * hotShare : 0; // share of the hot shape
        double mixR = (1 - m - hotR) / (1 + a), mixA = mixR * a, add = m / n;
        if (mixA == 0) {
            for (int i = 0; i < n; i++) {
                bins[i] = mixR * hb[i] + add;
            }
        } else {
            for (int i = 0; i < n; i++) {
                bins[i] = mixR * hb[i] + mixA * vb[i] + add;
            }
        }
        if (hotR > 0) {
            for (int i = 0; i < n; i++) {
                bins[i] += hotR * zb[i];
            }
        }
        mixWeight = aW;
        mixFloor = m;
        ensMixed = false;
    }

    /**
     * Mass over [lo, hi] of the plain mix with visit weight aW, computed from the components
     * without touching bins[].
     */
    public double mixMass(double lo, double hi, double aW) {
        if (!valid) {
            return 0;
        }
        double m = mixMass(mass(hb, n, lo, hi), hasVisits ? mass(vb, n, lo, hi) : 0, lo, hi, aW, mixFloor,
                hasVisits);
        if (hotShare <= 0) {
            return m;
        }
        double cl = lo > -1 ? lo : -1, ch = hi < 1 ? hi : 1;
        double floorMass = ch > cl ? mixFloor * (ch - cl) / 2 : 0;
        // Strips the floor and scales the hit/visit part by 1 - hotShare, matching mix(), then
        // adds the hot mass. Uses the floor of the last mix, even if that was an ensemble mix.
        return (m - floorMass) * (1 - hotShare) + (1 - mixFloor) * hotShare * mass(zb, n, lo, hi) + floorMass;
    }

    /**
     * Mass of the hit/visit blend given the hit mass h and visit mass v over [lo, hi].
     */
    public static double mixMass(double h, double v, double lo, double hi, double aW, double m, boolean visits) {
        double a = visits && aW > 0 ? aW : 0;
        double cl = lo > -1 ? lo : -1, ch = hi < 1 ? hi : 1;
        return (1 - m) * (h + a * v) / (1 + a) + (ch > cl ? m * (ch - cl) / 2 : 0);
    }

    /** Mass of the mixed curve over [lo, hi], running a pending mix first. */
    public double mass(double lo, double hi) {
        if (!valid) {
            return 0;
        }
        if (dirty) {
            ensureMixed();
        }
        return mass(bins, n, lo, hi);
    }

    /** Mass of row over the guess-factor interval [lo, hi], partial bins counted pro rata. */
    public static double mass(double[] row, int n, double lo, double hi) {
        // Fewer than two bins yields zero mass everywhere.
        if (n < 2) {
            return 0;
        }
        // a and b are positions in bin units. With n = 10 over [-0.15, 0.25], a = 4.25 and b =
        // 6.25, giving row[4]*0.75 + row[5] + row[6]*0.25.
        double a = (lo + 1) * n / 2, b = (hi + 1) * n / 2;
        if (a < 0) {
            a = 0;
        }
        if (b > n) {
            b = n;
        }
        // An inverted or NaN interval yields 0.
        if (!(b > a)) {
            return 0;
        }
        int p = (int) Math.floor(a), q = (int) Math.floor(b);
        // With hi >= 1, floor(b) equals n. The last bin is then counted whole through b - q = 1.
        if (q > n - 1) {
            q = n - 1;
        }
        if (p > n - 1) {
            p = n - 1;
        }
        if (p == q) {
            return row[p] * (b - a);
        }
        double m = row[p] * (p + 1 - a) + row[q] * (b - q);
        for (int i = p + 1; i < q; i++) {
            m += row[i];
        }
        return m;
    }

    public double danger(EnemyWave wave, double a1, double a2) {
        // Long.MAX_VALUE lets every exact shadow count.
        return danger(wave, a1, a2, Long.MAX_VALUE);
    }

    /**
     * Mass between wave.gf(a1) and wave.gf(a2) minus the wave's overlapping shadows, never below
     * zero. With exact shadows current for this wave, only shadows with shadowValid up to asOf count.
     */
    public double danger(EnemyWave wave, double a1, double a2, long asOf) {
        // gf may decrease as the angle grows, so the ends are ordered before integrating.
        double lo = wave.gf(a1), hi = wave.gf(a2);
        if (lo > hi) {
            double t = lo;
            lo = hi;
            hi = t;
        }
        double full = mass(lo, hi);
        double d = full;
        // Without exact shadows for this wave revision, every shadow counts whatever asOf is.
        boolean exact = MoveConfig.SHADOW_EXACT && shadowRevision == wave.revision;
        for (int s = 0; s < wave.shadowCount; s++) {
            if (!exact || shadowValid[s] <= asOf) {
                double sLo = wave.gf(wave.shadowLo[s]), sHi = wave.gf(wave.shadowHi[s]);
                if (sLo > sHi) {
                    double t = sLo;
                    sLo = sHi;
                    sHi = t;
                }
                double oLo = sLo > lo ? sLo : lo;
                double oHi = sHi < hi ? sHi : hi;
                if (oHi > oLo) {
                    // Shadows are subtracted one by one, so overlapping shadows can remove more
                    // than the interval holds. The clamp below limits that.
                    d -= wave.shadowWeight[s] * mass(oLo, oHi);
                }
            }
        }
        if (d < 0) {
            d = 0;
        }
        // Taken after the clamp, so the removed mass never exceeds full.
        lastShadowRemoved = full - d;
        return d;
    }
}
