package xk.hydra.move;

/** Online weighting of the danger-profile components: each armed component's weight is updated
 *  from its likelihood of the observed outcome (a mixed Hedge-style update with rate ENS_ETA),
 *  floored and renormalized over the armed components. */
public final class DangerEnsemble {

    public static final int K = DangerProfile.ENS_K;

    public final double[] w = new double[K];
    private final double[] lik = new double[K];
    public int seen; // observations folded into w by seen()
    public int passed; // observations folded into w by passed()
    public int enabled; // bit mask of armed components

    public DangerEnsemble() {
        reset();
    }

    public void reset() {
        enabled = DangerProfile.configuredMask();
        int n = 0;
        for (int c = 0; c < K; c++) {
            if ((enabled & (1 << c)) != 0) n++;
        }
        for (int c = 0; c < K; c++) {
            // With an empty mask every weight is 0, and the n > 0 test avoids dividing by zero.
            w[c] = ((enabled & (1 << c)) != 0 && n > 0) ? 1.0 / n : 0.0;
        }
        seen = 0;
        passed = 0;
    }

    /** Fold each armed component's density at the observed value. No-op unless the profile is
     *  valid and ensemble-enabled. */
    public void seen(DangerProfile p, double lr) {
        if (!p.valid || !p.ens) return;
        double f = MoveConfig.FLOOR;
        for (int c = 0; c < K; c++) {
            lik[c] = (enabled & (1 << c)) != 0 ? p.compDensity(c, lr, f) : 0.0;
        }
        if (update()) { // count only delivered updates
            seen++;
        }
    }

    /** Fold the probability that each armed component put outside [lo,hi], with the inside mass capped at 0.999.
     *  No-op unless the profile is valid and ensemble-enabled, or when hi < lo. */
    public void passed(DangerProfile p, double lo, double hi) {
        if (!p.valid || !p.ens || hi < lo) return;
        double f = MoveConfig.FLOOR;
        for (int c = 0; c < K; c++) {
            // The cap keeps each armed likelihood at 0.001 or more, so a component whose interval
            // mass is 1 is not zeroed.
            lik[c] = (enabled & (1 << c)) != 0 ? 1.0 - Math.min(p.compMass(c, lo, hi, f), 0.999) : 0.0;
        }
        if (update()) {
            passed++;
        }
    }

    /** Mix w toward w·lik, floor, and renormalize; non-armed stay 0.
     *  Returns false (w untouched) when the weighted likelihood is not positive or is infinite. */
    private boolean update() {
        double sum = 0.0;
        for (int c = 0; c < K; c++) {
            sum += w[c] * lik[c];
        }
        // The negated test also rejects NaN. The sum is 0 when no component is armed or every
        // armed likelihood is 0.
        if (!(sum > 0.0) || Double.isInfinite(sum)) return false;
        double eta = MoveConfig.ENS_ETA;
        double norm = 0.0;
        for (int c = 0; c < K; c++) {
            if ((enabled & (1 << c)) == 0) continue;
            // Before flooring, the new weights add up to the old total. With eta 0.5, w 0.5 and
            // lik/sum 1.6, wn is 0.25 + 0.4 = 0.65.
            double wn = (1.0 - eta) * w[c] + eta * w[c] * lik[c] / sum;
            w[c] = wn > 1e-9 ? wn : 1e-9; // floor keeps a component recoverable
            norm += w[c];
        }
        for (int c = 0; c < K; c++) {
            // Non-armed weights are 0 and stay 0. norm is positive because at least one armed
            // weight is at least 1e-9.
            w[c] /= norm;
        }
        return true;
    }

    /** Share of the weight held by visit-model components among the components in the given mask. */
    public double visitShare(int mask) {
        double visit = 0.0, tot = 0.0;
        for (int c = 0; c < K; c++) {
            if ((mask & (1 << c)) == 0) continue;
            tot += w[c];
            if (DangerProfile.isVisit(c)) {
                visit += w[c];
            }
        }
        // An empty mask, or zero weight inside it, gives a share of 0.
        return tot > 0.0 ? visit / tot : 0.0;
    }
}
