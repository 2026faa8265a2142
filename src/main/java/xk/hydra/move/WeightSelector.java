package xk.hydra.move;

/**
 * Mixing-weight selection.  For every candidate weight, danger-mass histograms
 * are kept separately for hit and passed waves.  The Mann-Whitney statistic
 * (AUC) is recovered by sweeping the bins, with ties worth one half.  Only one
 * weight is active at a time.
 */
public final class WeightSelector {
    public static final int MAX_CAND = 8;
    private static final int BINS = 160;
    private static final double LOG_MIN = -6.0, LOG_MAX = 0.0;
    /**
     * About 26.67 bins per decade, e.g. mass 0.01 gives (−2 + 6) × 26.67 ≈ 106.7, which is bin
     * 106.
     */
    private static final double SCALE = BINS / (LOG_MAX - LOG_MIN);

    /** hit[candidate][bin] for scoring waves; pass[candidate][bin] for passed waves. */
    private final int[][] hit = new int[MAX_CAND][BINS];
    private final int[][] pass = new int[MAX_CAND][BINS];
    public int hits, passes;
    public final double[] auc = new double[MAX_CAND];
    /** Candidate currently in use; sticky until challenged by margin. */
    public int current = -1;
    /** Number of candidate switches. */
    public int switches;

    private static int candidates() {
        return Math.min(MAX_CAND, MoveConfig.SEL_WEIGHTS.length);
    }

    /**
     * Each record adds one count to every candidate's histogram: the hit histogram when scored,
     * otherwise the pass histogram.
     */
    public void record(double hitMass, double visitMass, double lo, double hi,
                       double floor, boolean scored) {
        double[] values = MoveConfig.SEL_WEIGHTS;
        int n = candidates();
        for (int k = 0; k < n; k++) {
            double mass = DangerProfile.mixMass(hitMass, visitMass, lo, hi,
                                                values[k], floor, true);
            int bin = bin(mass);
            if (scored) hit[k][bin]++;
            else pass[k][bin]++;
        }
        if (scored) hits++;
        else passes++;
    }

    private static int bin(double mass) {
        // Zero, negative and NaN masses land in bin 0. Masses above 1 are clamped to the last bin.
        if (!(mass > 0.0)) return 0;
        int idx = (int)((Math.log10(mass) - LOG_MIN) * SCALE);
        return idx < 0 ? 0 : idx >= BINS ? BINS - 1 : idx;
    }

    public boolean ready() {
        return hits >= MoveConfig.SEL_MIN_HITS && passes >= MoveConfig.SEL_MIN_HITS;
    }

    /** Returns the candidate index after applying sticky selection. */
    public int decide() {
        // Returns -1 without changing current.
        if (!ready()) return -1;
        int n = candidates();
        // Computed as a double so the product cannot overflow int.
        double denom = (double)hits * passes;
        int best = -1;
        for (int k = 0; k < n; k++) {
            int[] hitBins = hit[k], passBins = pass[k];
            double less = 0.0, travelled = 0.0;
            // For each hit, counts passes in lower bins plus half of those in the same bin. E.g.
            // one hit in bin 5 with passes in bins 3 and 5 gives (1 + 0.5) / 2 = 0.75.
            for (int b = 0; b < BINS; b++) {
                if (hitBins[b] != 0) less += hitBins[b] * (travelled + 0.5 * passBins[b]);
                travelled += passBins[b];
            }
            auc[k] = less / denom;
            // Ties keep the lower index.
            if (best < 0 || auc[k] > auc[best]) best = k;
        }
        // Reset on the first decision, or when the candidate list has shrunk below current.
        if (current < 0 || current >= n) current = startIndex(n);
        // Switching requires beating current by more than SEL_MARGIN.
        if (best != current && auc[best] > auc[current] + MoveConfig.SEL_MARGIN) {
            current = best;
            switches++;
        }
        return current;
    }

    private static int startIndex(int n) {
        double[] weights = MoveConfig.SEL_WEIGHTS;
        int best = 0;
        // Picks the weight closest to SEL_START_WEIGHT; ties keep the lower index.
        for (int k = 1; k < n; k++)
            if (Math.abs(weights[k] - MoveConfig.SEL_START_WEIGHT)
                < Math.abs(weights[best] - MoveConfig.SEL_START_WEIGHT)) best = k;
        return best;
    }

    public double weight() {
        // Falls back to the start weight until a valid candidate is chosen.
        return current >= 0 && current < candidates() ? MoveConfig.SEL_WEIGHTS[current]
                                                      : MoveConfig.SEL_START_WEIGHT;
    }
}
