package xk.hydra.gun;

/** The virtual-gun registry + scoreboard. Per gun, two smoothed hit-rates are
 *  kept: recent (exponentially decayed) and long (over the whole life); the
 *  rating blends them by VG_RECENT_SHARE, and the selection switches guns with
 *  hysteresis. */
public final class VirtualGuns {
    /**
     * Guns beyond this count are rejected by register with -1.
     */
    public static final int MAX = 10;

    private final VirtualGun[] gun = new VirtualGun[MAX];
    private int count;

    // decayed mass per gun: num = recent hit mass, den = recent wave mass.
    // longShots = plain wave mass; longHits = plain hit mass.
    private final double[] num = new double[MAX], den = new double[MAX], longHits = new double[MAX], longShots = new double[MAX];
    /**
     * Cleared by roundStart; the total counters below persist across rounds.
     */
    public final int[] roundShots = new int[MAX], roundHits = new int[MAX], roundUsed = new int[MAX];
    public final int[] roundRealShots = new int[MAX], roundRealHits = new int[MAX];
    public final int[] totalShots = new int[MAX], totalHits = new int[MAX];

    /**
     * Stays -1 until select first runs and picks an initial gun.
     */
    private int selected = -1;
    public int switches, scored;

    /**
     * The returned index is the slot that score passes to a wave's gunHit; -1 when full or given
     * null.
     */
    public int register(VirtualGun g) {
        if (count >= MAX || g == null) return -1;
        gun[count] = g; return count++;
    }
    public int count() { return count; }
    public VirtualGun get(int i) { return gun[i]; }
    public int indexOf(String name) {
        if (name == null) return -1;
        for (int i = 0; i < count; i++) if (name.equals(gun[i].name())) return i;
        return -1;
    }

    public void roundStart() {
        for (int i = 0; i < count; i++) { roundShots[i] = roundHits[i] = roundUsed[i] = roundRealShots[i] = roundRealHits[i] = 0; gun[i].roundStart(); }
    }

    public void learn(GunLog log, int index) {
        for (int i = 0; i < count; i++) gun[i].learn(log, index);
    }

    /** Score one wave for every gun it carries angles for. Real waves weigh
     *  VG_REAL_WEIGHT, others 1; the recent mass decays by VG_DECAY per wave.
     *  Waves without angles are not scored. */
    public void score(MyWave w) {
        if (!w.hasAngles) return;
        double wEf = w.real ? GunConfig.VG_REAL_WEIGHT : 1.0, decay = GunConfig.VG_DECAY;
        // A wave may carry angles for fewer guns than are registered; only the guns it covers are
        // scored.
        int n = Math.min(w.guns, count);
        for (int i = 0; i < n; i++) {
            boolean hit = w.gunHit(i);
            // Both masses decay before the new wave is added, e.g. with decay 0.9 a den of 4
            // becomes 3.6 + wEf.
            num[i] = num[i]*decay + (hit ? wEf : 0.0); den[i] = den[i]*decay + wEf;
            longShots[i] += wEf;
            // Round and total counters count waves unweighted; only the mass arrays use wEf.
            roundShots[i]++; totalShots[i]++; if (w.real) roundRealShots[i]++;
            if (hit) {
                longHits[i] += wEf; roundHits[i]++; totalHits[i]++;
                if (w.real) roundRealHits[i]++;
            }
        }
        scored++;
    }

    /** Recent hit-rate: num / den, smoothed toward VG_PRIOR_RATE with VG_PRIOR_N prior waves. */
    public double recentRate(int i) {
        // With no waves this is exactly VG_PRIOR_RATE; e.g. VG_PRIOR_N = 2, rate 0.1, num 1, den 3
        // gives 1.2 / 5 = 0.24.
        return (num[i] + GunConfig.VG_PRIOR_N*GunConfig.VG_PRIOR_RATE) / (den[i] + GunConfig.VG_PRIOR_N);
    }

    /** Long hit-rate: longHits / longShots, smoothed toward the same prior. */
    public double longRate(int i) {
        return (longHits[i] + GunConfig.VG_PRIOR_N*GunConfig.VG_PRIOR_RATE) / (longShots[i] + GunConfig.VG_PRIOR_N);
    }

    /** Rating = VG_RECENT_SHARE blend of the recent and long rates. */
    public double rating(int i) {
        double ws = GunConfig.VG_RECENT_SHARE;
        return ws*recentRate(i) + (1.0-ws)*longRate(i);
    }

    /** Long wave mass of a gun. */
    public double samples(int i) { return longShots[i]; }

    public int selected() { return selected; }

    /** A forced gun always wins. Otherwise start with VG_FIRST_GUN (or the first
     *  registered gun) and switch to the best-rated gun only when it beats the
     *  current one by the hysteresis threshold. */
    public int select() {
        if (count == 0) return -1;
        int forced = indexOf(GunConfig.VG_FORCE_GUN);
        // A forced gun bypasses hysteresis and is not counted in switches.
        if (forced >= 0) return selected = forced;
        if (selected < 0 || selected >= count) {
            int first = indexOf(GunConfig.VG_FIRST_GUN);
            selected = (first >= 0) ? first : 0;
        }
        // Seeding with the current gun and using strict > means a tie never causes a switch.
        int best = selected; double bestR = rating(selected);
        for (int i = 0; i < count; i++)
            { double r = rating(i); if (r > bestR) { bestR = r; best = i; } }
        // e.g. a current rating of 0.20 with REL 0.1 and ABS 0.01 must be beaten by more than
        // 0.23.
        if (best != selected
            && bestR > rating(selected)*(1.0 + GunConfig.VG_HYSTERESIS_REL) + GunConfig.VG_HYSTERESIS_ABS)
            { selected = best; switches++; }
        return selected;
    }
}
