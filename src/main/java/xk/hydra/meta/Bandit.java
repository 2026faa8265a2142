package xk.hydra.meta;

import java.util.Random;

/**
 * Thompson-sampled Beta bandit bank: one independent Beta posterior per
 * (context, arm). Deterministic given the caller's Random.
 *
 * Each update first pulls every arm of the context toward its prior by the
 * decay factor, then adds the observation to the chosen arm.
 */
public final class Bandit {
    public final int contexts, arms;
    private final double[][] alpha, beta;
    private final double[][] alpha0, beta0;
    /** Share of above-prior evidence retained per observation; 1.0 = no decay. */
    public double decay;
    private final int[][] n;
    public final double[] lastTheta;

    /** Defaults: uniform Beta(1,1) priors for every cell. */
    public Bandit(int contexts, int arms, double decay) {
        this.contexts = contexts;
        this.arms = arms;
        this.decay = decay;
        alpha = new double[contexts][arms];
        beta = new double[contexts][arms];
        alpha0 = new double[contexts][arms];
        beta0 = new double[contexts][arms];
        n = new int[contexts][arms];
        lastTheta = new double[arms];
        for (int c = 0; c < contexts; c++) {
            for (int a = 0; a < arms; a++) {
                alpha0[c][a] = beta0[c][a] = 1.0;
                alpha[c][a] = beta[c][a] = 1.0;
            }
        }
    }

    /** Seed one cell with prior a0, b0 (floored at 1e-9) and clear its evidence. */
    public void setPrior(int c, int a, double a0, double b0) {
        alpha0[c][a] = a0 > 1e-9 ? a0 : 1e-9;
        beta0[c][a] = b0 > 1e-9 ? b0 : 1e-9;
        alpha[c][a] = alpha0[c][a];
        beta[c][a] = beta0[c][a];
        n[c][a] = 0;
    }

    /** Seed every context of one arm with the same prior mean and strength. */
    public void setPriorAll(int a, double mean01, double strength) {
        for (int c = 0; c < contexts; c++) {
            setPrior(c, a, mean01 * strength, (1.0 - mean01) * strength);
        }
    }

    /** Back to the seeded priors. */
    public void reset() {
        for (int c = 0; c < contexts; c++) {
            for (int a = 0; a < arms; a++) {
                alpha[c][a] = alpha0[c][a];
                beta[c][a] = beta0[c][a];
                n[c][a] = 0;
            }
        }
    }

    /** Close an observation: adds reward in [0,1] to alpha, its complement to beta. */
    public void update(int c, int a, double reward) {
        if (c < 0 || c >= contexts || a < 0 || a >= arms) {
            return;
        }
        if (reward < 0) {
            reward = 0;
        } else if (reward > 1) {
            reward = 1;
        }
        if (decay < 1.0) {
            for (int k = 0; k < arms; k++) {
                alpha[c][k] = alpha0[c][k] + decay * (alpha[c][k] - alpha0[c][k]);
                beta[c][k] = beta0[c][k] + decay * (beta[c][k] - beta0[c][k]);
            }
        }
        alpha[c][a] += reward;
        beta[c][a] += 1.0 - reward;
        n[c][a]++;
    }

    /**
     * Weighted observation. A weight above 1 is split into whole unit updates
     * plus a fractional remainder; a fractional weight scales both the decay
     * pull and the added evidence.
     */
    public void update(int c, int a, double reward, double weight) {
        if (weight <= 0) {
            return;
        }
        if (weight <= 1.0) {
            if (c < 0 || c >= contexts || a < 0 || a >= arms) {
                return;
            }
            if (reward < 0) {
                reward = 0;
            } else if (reward > 1) {
                reward = 1;
            }
            if (decay < 1.0) {
                double keep = 1.0 - weight * (1.0 - decay);
                for (int k = 0; k < arms; k++) {
                    alpha[c][k] = alpha0[c][k] + keep * (alpha[c][k] - alpha0[c][k]);
                    beta[c][k] = beta0[c][k] + keep * (beta[c][k] - beta0[c][k]);
                }
            }
            alpha[c][a] += weight * reward;
            beta[c][a] += weight * (1.0 - reward);
            n[c][a]++;
            return;
        }
        int whole = (int)weight;
        for (int i = 0; i < whole; i++) {
            update(c, a, reward);
        }
        double rem = weight - whole;
        if (rem > 1e-12) {
            update(c, a, reward, rem);
        }
    }

    public double mean(int c, int a) {
        return alpha[c][a] / (alpha[c][a] + beta[c][a]);
    }

    /** Total posterior weight (alpha + beta). */
    public double weight(int c, int a) {
        return alpha[c][a] + beta[c][a];
    }

    /** Effective evidence above the prior. */
    public double evidence(int c, int a) {
        return (alpha[c][a] - alpha0[c][a]) + (beta[c][a] - beta0[c][a]);
    }

    public int observations(int c, int a) {
        return n[c][a];
    }

    public double alpha(int c, int a) {
        return alpha[c][a];
    }

    public double beta(int c, int a) {
        return beta[c][a];
    }

    /**
     * Thompson selection among the arms in the mask: argmax of a Beta sample,
     * or the posterior mean when rng is null. Arms outside the mask record
     * 0.0 in lastTheta. Returns -1 when the mask selects no arm.
     */
    public int sample(int c, int armedMask, Random rng) {
        int best = -1;
        double bestV = Double.NEGATIVE_INFINITY;
        for (int a = 0; a < arms; a++) {
            lastTheta[a] = 0.0;
            if ((armedMask & (1 << a)) == 0) {
                continue;
            }
            double v = rng == null ? mean(c, a) : betaSample(alpha[c][a], beta[c][a], rng);
            lastTheta[a] = v;
            if (v > bestV) {
                bestV = v;
                best = a;
            }
        }
        return best;
    }

    public int best(int c, int armedMask) {
        int b = -1;
        double bv = Double.NEGATIVE_INFINITY;
        for (int a = 0; a < arms; a++) {
            if ((armedMask & (1 << a)) == 0) {
                continue;
            }
            double v = mean(c, a);
            if (v > bv) {
                bv = v;
                b = a;
            }
        }
        return b;
    }

    /** Beta(a,b) draw as a ratio of Gamma draws, using the caller's Random. */
    public static double betaSample(double a, double b, Random rng) {
        double x = gammaSample(a, rng);
        double y = gammaSample(b, rng);
        double s = x + y;
        return s > 0 ? x / s : 0.5;
    }

    /** Gamma(shape, 1) draw (Marsaglia-Tsang). */
    public static double gammaSample(double shape, Random rng) {
        if (shape < 1.0) {
            // boost, then deboost
            double u = rng.nextDouble();
            return gammaSample(shape + 1.0, rng) * Math.pow(u > 1e-300 ? u : 1e-300, 1.0 / shape);
        }
        double d = shape - 1.0 / 3.0;
        double c = 1.0 / Math.sqrt(9.0 * d);
        for (int guard = 0; guard < 1000; guard++) {
            double x, v;
            do {
                x = rng.nextGaussian();
                v = 1.0 + c * x;
            } while (v <= 0);
            v = v * v * v;
            double u = rng.nextDouble();
            if (u < 1.0 - 0.0331 * x * x * x * x) {
                return d * v;
            }
            if (Math.log(u) < 0.5 * x * x + d * (1.0 - v + Math.log(v))) {
                return d * v;
            }
        }
        return d; // essentially unreachable; degrade gracefully
    }

    /** Tuning/log aid: e.g. "c0: 62.0/8 41.0/8" (mean percent/evidence per arm). */
    public void describe(StringBuilder sb, int c) {
        sb.append('c').append(c).append(':');
        for (int a = 0; a < arms; a++) {
            double m = mean(c, a);
            sb.append(' ').append(Math.round(m * 1000.0) / 10.0).append('/')
                    .append(Math.round(evidence(c, a)));
        }
    }
}
