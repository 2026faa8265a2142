package xk.hydra.gun;

import java.util.Random;

import xk.hydra.core.Phys;

/**
 * Virtual-gun selector with one set of statistics per distance context.
 *
 * <ul>
 *   <li><b>Virtual:</b> every gun except the aimed one is scored on every
 *       wave, as decayed alpha/beta hit/miss evidence weighted by bullet
 *       utility.</li>
 *   <li><b>Real:</b> delivered real firings collect separate decayed
 *       alpha/beta evidence for the aimed gun.</li>
 *   <li><b>Inflation</b> (own virtual minus own real hit rate on real
 *       firings) is subtracted from the virtual hit rate before sampling.</li>
 * </ul>
 * Selection Thompson-samples a Beta per eligible gun and takes the largest
 * draw.
 */
public final class GunSelector {

    public static final int CONTEXTS = 3;
    private static final int MAX = 10;

    private final VirtualGuns guns;

    private Random random;

    // decayed evidence: [context][gun] alpha/beta, virtual and real
    private final double[][] va = new double[CONTEXTS][MAX];
    private final double[][] vb = new double[CONTEXTS][MAX];
    private final double[][] ra = new double[CONTEXTS][MAX];
    private final double[][] rb = new double[CONTEXTS][MAX];
    private final double[] waves = new double[CONTEXTS];

    // inflation: virtual-minus-real own-hit-rate difference on own firings
    private double inflSum, inflN;

    private int selected = -1;
    private long cycle = Long.MIN_VALUE;
    private int lastContext = -1;

    // diagnostics
    public int switches, samplings;
    public final double[] lastTheta = new double[MAX];

    // per-gun eligibility gate
    private final boolean[] eligible = new boolean[MAX];

    public GunSelector(VirtualGuns guns) {
        this.guns = guns;
        for (int i = 0; i < MAX; i++) eligible[i] = true;
    }

    public void setEligible(int gun, boolean on) {
        if (gun >= 0 && gun < MAX) eligible[gun] = on;
    }

    public boolean eligible(int gun) { return gun >= 0 && gun < MAX && eligible[gun]; }

    public void setRandom(Random random) { this.random = random; }

    public static int context(double dist) {
        return dist < GunConfig.SEL_CLOSE ? 0 : dist < GunConfig.SEL_FAR ? 1 : 2;
    }

    /** Damage per unit power, normalized to power 3.0. Power is floored at
     *  0.1 so a tiny power never divides by ~0. */
    public static double utility(double power) {
        double p = power < 0.1 ? 0.1 : power;
        return Phys.bulletDamage(p) / p / (Phys.bulletDamage(3.0) / 3.0);
    }

    // ---- wave evidence ----

    /**
     * Bank one wave's evidence: virtual evidence for every gun except the one
     * aimed (whose result the real stat already holds — folding it in twice
     * double-counts), real evidence for the aimed gun when delivered.
     */
    public void observe(MyWave w) {
        if (!w.hasAngles) return;
        int c = context(w.situation.dist);
        int n = Math.min(w.guns, guns.count());
        double u = utility(w.power) * (w.real ? GunConfig.VG_REAL_WEIGHT : 1.0);
        double d = GunConfig.SEL_VIRTUAL_DECAY;
        // An out-of-range aim scores every gun virtually and banks no real evidence.
        int own = (w.aimGun >= 0 && w.aimGun < guns.count()) ? w.aimGun : -1;
        double[] vaC = va[c], vbC = vb[c];
        for (int g = 0; g < n; g++) {
            // The aimed gun still decays here, so its virtual evidence ages at the same rate as
            // the others.
            vaC[g] *= d;
            vbC[g] *= d;
            if (g != own) {
                boolean h = w.gunHit(g);
                vaC[g] += h ? u : 0;
                vbC[g] += h ? 0 : u;
            }
        }
        // Decayed wave count. With decay 0.99 it approaches 100.
        waves[c] = waves[c] * d + 1;

        // Collisions and tainted waves neither decay nor add real evidence or inflation.
        if (w.real && own >= 0 && w.realEvent != MyWave.EV_COLLISION && !w.tainted) {
            // inflation decays with the real evidence it corrects
            double dr = GunConfig.SEL_REAL_DECAY;
            double[] raC = ra[c], rbC = rb[c];
            // Real evidence ages once per delivered real firing, not once per wave.
            for (int g = 0; g < guns.count(); g++) {
                raC[g] *= dr;
                rbC[g] *= dr;
            }
            boolean realHit = w.realState == MyWave.HIT;
            inflSum *= dr;
            inflN *= dr;
            double share = vaC[own] + vbC[own];
            // shadowed and hgun-changed waves are left out of the inflation
            if (share >= GunConfig.SEL_INFLATION_MIN_WAVES
                    && !w.shadowed && !w.hgunChanged) {
                // Adds the own gun's virtual hit rate minus the real outcome. Example: rate 0.3
                // and a miss adds 0.3.
                inflSum += vaC[own] / share - (realHit ? 1 : 0);
                inflN += 1;
            }
            raC[own] += realHit ? u : 0;
            rbC[own] += realHit ? 0 : u;
        }
    }

    // ---- inspection ----

    public double virtualMean(int context, int gun) {
        double a = GunConfig.SEL_PRIOR + va[context][gun];
        // With no evidence this returns 0.5.
        return a / (a + GunConfig.SEL_PRIOR + vb[context][gun]);
    }

    public double virtualWeight(int context, int gun) {
        return va[context][gun] + vb[context][gun];
    }

    public double realMean(int context, int gun) {
        double a = GunConfig.SEL_PRIOR + ra[context][gun];
        return a / (a + GunConfig.SEL_PRIOR + rb[context][gun]);
    }

    public double realWeight(int context, int gun) {
        return ra[context][gun] + rb[context][gun];
    }

    public double inflation() {
        if (inflN < GunConfig.SEL_REAL_MIN) return 0;
        double d = inflSum / inflN;
        // The result is clamped to the range 0 to SEL_INFLATION_MAX, so real outperforming virtual
        // never raises the virtual rate.
        return d < 0 ? 0 : (d > GunConfig.SEL_INFLATION_MAX ? GunConfig.SEL_INFLATION_MAX : d);
    }

    public int selected() {
        return selected;
    }

    /** Diagnostic dump: per-context virtual/real hit rates and weights. */
    public void describe(StringBuilder sb) {
        for (int c = 0; c < CONTEXTS; c++) {
            sb.append(" c").append(c).append('[').append(Math.round(waves[c])).append("]:");
            for (int g = 0; g < guns.count(); g++) {
                double v = va[c][g] + vb[c][g], r = ra[c][g] + rb[c][g];
                sb.append(' ').append(guns.get(g).name()).append('=')
                  .append(v > 0 ? Math.round(100 * va[c][g] / v) : -1)
                  .append('/')
                  .append(r > 0 ? Math.round(100 * ra[c][g] / r) : -1)
                  .append('(').append(Math.round(v)).append('/').append(Math.round(r)).append(')');
            }
        }
    }

    // ---- selection: one draw per scheduling window ----

    /**
     * Thompson-sample the guns of the current distance context. A new draw
     * is made when the cycle changes, the distance context changes, or the
     * held gun is no longer eligible. Returns and holds the gun index; -1
     * when no guns are loaded or none is eligible.
     */
    public int select(double dist, long cycle) {
        int n = guns.count();
        if (n == 0) return -1;

        int pinned = guns.indexOf(GunConfig.VG_FORCE_GUN);
        // A forced gun bypasses eligibility and the window, and leaves cycle and context
        // untouched.
        if (pinned >= 0) return selected = pinned;

        int c = context(dist);
        // open a new window on cycle change, context change, or when the
        // held gun was gated meanwhile
        if (selected >= 0 && selected < n && cycle == this.cycle
                && c == lastContext && eligible[selected]) {
            return selected;
        }
        this.cycle = cycle;
        lastContext = c;

        int pick;
        // Below SEL_MIN_WAVES decayed waves, no sampling is done. The first gun is taken if
        // eligible, otherwise the lowest eligible index.
        if (waves[c] < GunConfig.SEL_MIN_WAVES) {
            int first = guns.indexOf(GunConfig.VG_FIRST_GUN);
            pick = first >= 0 && eligible[first] ? first : -1;
            for (int g = 0; g < n && pick < 0; g++) if (eligible[g]) pick = g;
            for (int g = 0; g < n; g++) lastTheta[g] = 0;
        } else {
            samplings++;
            double prior = GunConfig.SEL_PRIOR, W = GunConfig.SEL_REAL_WEIGHT;
            double infl = inflation();
            // strict argmax over the sampled hit rates
            pick = -1;
            double best = Double.NEGATIVE_INFINITY;
            for (int g = 0; g < n; g++) {
                if (!eligible[g]) { lastTheta[g] = 0; continue; }
                // virtual hit rate, lowered by the inflation
                double total = va[c][g] + vb[c][g];
                double vhr = total > 0 ? va[c][g] / total : 0;
                vhr -= infl;
                // The floor keeps some virtual alpha even when inflation exceeds the raw hit rate.
                if (vhr < 0.005) vhr = 0.005;
                // virtual pseudo-observations + weighted real evidence + prior
                double a = prior + vhr * total + W * ra[c][g];
                double b = prior + (1 - vhr) * total + W * rb[c][g];
                // Without a Random the posterior mean is used, which makes the pick deterministic.
                double theta = random != null ? beta(a, b) : a / (a + b);
                lastTheta[g] = theta;
                // A strict comparison sends ties to the lowest index. If every gun is gated, pick
                // stays -1.
                if (theta > best) {
                    best = theta;
                    pick = g;
                }
            }
        }
        // The first pick from -1 is not counted as a switch.
        if (pick != selected && selected >= 0) switches++;
        return selected = pick;
    }

    // ---- Beta sampling ----

    double beta(double a, double b) {
        double x = gamma(a), y = gamma(b);
        double s = x + y;
        // When both draws are 0, the Beta mean is returned instead of dividing by zero.
        return s > 0 ? x / s : a / (a + b);
    }

    /** Marsaglia–Tsang gamma sampler; shapes below 1 are boosted by a
     *  uniform power. Returns 0 for a non-positive shape. */
    double gamma(double a) {
        // Written as !(a > 0) so a NaN shape also returns 0.
        if (!(a > 0)) return 0;
        double boost = 1;
        if (a < 1) {
            // Gamma(a) equals Gamma(a+1) times U^(1/a), so the boost uses the original shape
            // before it is raised by one.
            boost = Math.pow(random.nextDouble(), 1 / a);
            a += 1;
        }
        double d = a - 1.0 / 3.0, c = 1.0 / Math.sqrt(9 * d);
        for (int iter = 0; iter < 64; iter++) {
            double x = random.nextGaussian();
            double v = 1 + c * x;
            // A non-positive v has no real cube or log, so the draw is repeated.
            if (v <= 0) continue;
            v *= v * v;
            double u = random.nextDouble();
            // The cheap squeeze test accepts most draws before the log test is evaluated.
            if (u < 1 - 0.0331 * x * x * x * x
                    || Math.log(u) < 0.5 * x * x + d * (1 - v + Math.log(v))) {
                return d * v * boost;
            }
        }
        return d * boost; // no acceptance within the limit — fall back to the mode
    }
}
