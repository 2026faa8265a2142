package xk.hydra.gun;

import xk.hydra.core.Phys;
import xk.hydra.core.U;

/**
 * Re-aims a gun's shot: among sampled guess factors whose hit probability is close
 * to the best, it prefers the one the enemy model gives the least mass (highest
 * entropy), or in the additive form maximises density plus mu times entropy.
 */
public final class HgunAimer {

    private static final int MAX_SAMPLES = 128;

    public final EnemyModel enemy = new EnemyModel();
    /**
     * samples holds the number of filled entries: n + 1 after a full evaluation, 0 when the aim
     * was unreachable.
     */
    public final double[] sampleGf = new double[MAX_SAMPLES]; // [0] = the gun's own aim
    public final double[] sampleDens = new double[MAX_SAMPLES];
    public final double[] sampleMass = new double[MAX_SAMPLES];
    public int samples;

    // last-shot diagnostics, written by choose(); counters reset per round
    public double lastGfRaw, lastGfNew, lastBest, lastDensNew;
    public double lastHRaw, lastHNew;
    public int lastCands;

    public int evals, gated, noEvidence, unreach, changed;
    public int candSum;
    public double shiftGfSum, lossRelSum, hChosenSum, hRawSum;
    public double corrSum; public int corrN, peakSame;
    public long nsSum, nsMax;

    // ring buffer of recent real shots: confidence and hit outcome
    private static final int MAX_RECENT = 256;
    private final double[] recentConf = new double[MAX_RECENT];
    private final byte[] recentHit = new byte[MAX_RECENT];
    private int recentN, recentPos;
    private double recentConfSum, recentHitSum;

    public void battleStart() {
        enemy.reset();
        recentN = 0; recentPos = 0; recentConfSum = 0; recentHitSum = 0;
    }

    public void roundStart() {
        evals = 0; gated = 0; noEvidence = 0; unreach = 0; changed = 0;
        candSum = 0; shiftGfSum = 0; lossRelSum = 0; hChosenSum = 0; hRawSum = 0;
        corrSum = 0; corrN = 0; peakSame = 0; nsSum = 0; nsMax = 0;
    }

    /** Records a resolved real shot. */
    public void observeReal(double conf, boolean hit) {
        if (!(conf >= 0)) return; // ignores negative or NaN confidence
        // The window is clamped to [1, 256] so it always fits the ring arrays.
        int cap = Math.min(MAX_RECENT, Math.max(1, GunConfig.HGUN_RECENT));
        // Once the window is full, the oldest slot is subtracted before it is overwritten, so the
        // sums always cover exactly recentN shots.
        if (recentN >= cap) {
            recentConfSum -= recentConf[recentPos];
            recentHitSum -= recentHit[recentPos];
        } else {
            recentN++;
        }
        recentConf[recentPos] = conf; recentHit[recentPos] = (byte) (hit ? 1 : 0);
        recentConfSum += conf; recentHitSum += hit ? 1 : 0;
        recentPos = (recentPos + 1) % cap;
    }

    /** Mean of confidence minus hit over the recent real shots; 0 until the window is full. */
    public double gap() {
        int cap = Math.min(MAX_RECENT, Math.max(1, GunConfig.HGUN_RECENT));
        if (recentN < cap) return 0.0;
        // With 100 shots, confidence summing to 50 and 40 hits, the gap is 0.1.
        return (recentConfSum - recentHitSum) / recentN;
    }

    public int recentCount() { return recentN; }

    /** Gate mode 0: always open; 1: open when the selector inflation reaches HGUN_MIN_INFL
     *  or the recent gap reaches HGUN_MIN_GAP; otherwise closed. */
    public boolean gateOpen(double infl) {
        switch (GunConfig.HGUN_GATE) {
            case 0: return true;
            case 1: return infl >= GunConfig.HGUN_MIN_INFL
                    || gap() >= GunConfig.HGUN_MIN_GAP;
            default: return false;
        }
    }

    /** Enemy entropy H(g) = -ln(mass(g) + eps). */
    public double entropy(double gf) {
        return -Math.log(enemy.mass(gf) + GunConfig.HGUN_EPS);
    }

    /**
     * Transforms the champion's aim (absolute radians). Returns the aim unchanged
     * when the gun cannot turn there in time or no other candidate wins.
     */
    public double choose(AimContext ctx, VirtualGun champion, double aim,
            double gunHeading) {
        // The small margin counts aims within 1e-6 of the turn limit as unreachable.
        double maxTurn = Phys.GUN_TURN - 1e-6;
        double mea = ctx.mea;
        // With an offset of 0.2, mea 0.8 and dir -1, the GF is -0.25.
        double gfRaw = ctx.dir * U.normRel(aim - ctx.directAngle) / mea;
        lastGfRaw = gfRaw; lastGfNew = gfRaw; lastCands = 0;
        double best = champion.hitProb(ctx, aim);
        lastBest = best; lastDensNew = best; // no candidate: champion's own value
        lastHRaw = entropy(gfRaw); lastHNew = lastHRaw; samples = 0;
        if (Math.abs(U.normRel(aim - gunHeading)) > maxTurn) { unreach++; return aim; }
        evals++;
        // n is clamped to [3, 127], so the grid plus index 0 fits the 128-slot arrays and n - 1 is
        // never zero.
        int n = Math.min(MAX_SAMPLES - 1, Math.max(3, GunConfig.HGUN_SAMPLES));
        sampleGf[0] = gfRaw; sampleDens[0] = best; // index 0 = champion's aim
        sampleMass[0] = enemy.mass(gfRaw);
        double maxD = best;
        for (int i = 0; i < n; i++) {
            // With n = 5 the grid is -1, -0.5, 0, 0.5, 1.
            double gf = -1.0 + 2.0 * i / (n - 1); // evenly spaced over [-1, 1]
            double d = champion.hitProb(ctx, ctx.angleOfGf(gf));
            sampleGf[i + 1] = gf; sampleDens[i + 1] = d;
            sampleMass[i + 1] = enemy.mass(gf);
            if (d > maxD) maxD = d;
        }
        samples = n + 1;
        lastBest = maxD;
        correlate(n); // diagnostics over the raw density, before selection
        // This also returns when the density is NaN.
        if (!(maxD > 0.0)) return aim;

        // candidates: samples within HGUN_TOL of the best density that the gun can
        // reach; the champion's aim (index 0) wins ties
        double thresh = (1.0 - GunConfig.HGUN_TOL) * maxD;
        boolean additive = GunConfig.HGUN_FORM == 1;
        // Scaling mu by maxD keeps the entropy term in density units.
        double mu = additive ? GunConfig.HGUN_MU * maxD : 0.0;
        int bestI = 0; double bestH = Double.NEGATIVE_INFINITY; int cands = 0;
        for (int i = 0; i < samples; i++) {
            double d = sampleDens[i];
            if (!(d > 0) || d < thresh) continue;
            double angle = (i == 0) ? aim : ctx.angleOfGf(sampleGf[i]);
            // Index 0 was already found reachable above.
            if (i > 0 && Math.abs(U.normRel(angle - gunHeading)) > maxTurn) continue;
            cands++;
            double h = -Math.log(sampleMass[i] + GunConfig.HGUN_EPS);
            double score = additive ? d + mu * h : h;
            // The 1e-12 margin makes an earlier index win near-ties, so the champion's aim wins
            // first.
            if (score > bestH + 1e-12) { bestH = score; bestI = i; }
        }
        lastCands = cands; candSum += cands; hRawSum += lastHRaw;
        // bestI stays 0 when there are no candidates too.
        if (bestI == 0) { hChosenSum += lastHRaw; return aim; } // no change taken
        double newGf = sampleGf[bestI], newAim = ctx.angleOfGf(newGf);
        lastGfNew = newGf; lastDensNew = sampleDens[bestI];
        lastHNew = -Math.log(sampleMass[bestI] + GunConfig.HGUN_EPS);
        changed++; shiftGfSum += Math.abs(newGf - gfRaw);
        lossRelSum += 1.0 - sampleDens[bestI] / maxD;
        hChosenSum += lastHNew;
        return newAim;
    }

    /** Pearson correlation between hit density and enemy mass over the sample grid,
     *  and whether their peaks coincide. */
    private void correlate(int n) {
        // Starting at 1 leaves the champion's sample out; on equal values the earlier index keeps
        // the peak.
        double sd = 0, sh = 0; int pd = 1, ph = 1;
        for (int i = 1; i <= n; i++) {
            sd += sampleDens[i]; sh += sampleMass[i];
            if (sampleDens[i] > sampleDens[pd]) pd = i;
            if (sampleMass[i] > sampleMass[ph]) ph = i;
        }
        double md = sd / n, mh = sh / n, dd = 0, hh = 0, dh = 0;
        for (int i = 1; i <= n; i++) {
            double a = sampleDens[i] - md, b = sampleMass[i] - mh;
            dd += a * a; hh += b * b; dh += a * b;
        }
        if (!(dd > 1e-18 && hh > 1e-18)) return; // flat samples
        corrSum += dh / Math.sqrt(dd * hh); corrN++;
        // Peaks within 0.1 GF count as the same; the tiny excess absorbs rounding, so neighbours
        // on a 21-point grid qualify.
        if (Math.abs(sampleGf[pd] - sampleGf[ph]) <= 0.100000001) peakSame++;
    }

    /** Appends the last shot's diagnostics. */
    public void describe(StringBuilder sb) {
        sb.append(" gfRaw=").append(f(lastGfRaw)).append(" gfNew=").append(f(lastGfNew))
          .append(" best=").append(f(lastBest)).append(" densNew=").append(f(lastDensNew))
          .append(" hRaw=").append(f(lastHRaw))
          .append(" hNew=").append(f(lastHNew))
          .append(" cands=").append(lastCands);
        sb.append(" dens");
        for (int i = 1; i < samples; i++) sb.append(' ').append(f(sampleDens[i]));
        sb.append(" mass");
        for (int i = 1; i < samples; i++) sb.append(' ').append(f(sampleMass[i]));
    }

    private static String f(double d) {
        // Rounds to four decimals, e.g. 0.123456 becomes 0.1235.
        return Double.toString(Math.rint(d * 10000) / 10000);
    }
}
