package xk.hydra.gun;

/**
 * Per-enemy choice between plain surfing and a mirror commitment for each round, by the
 * mean share each arm has measured so far.
 */
public final class MirrorModeArms {

    public static final int SURF = 0;
    public static final int MIRROR = 1;

    private final double[] shareSum = new double[2];
    private final int[] rounds = new int[2];
    /** Consecutive rounds spent on the best arm — to force a re-check every so often. */
    private int roundsSinceOther;

    /** Fresh enemy: no carried estimate. */
    public void battleStart() {
        shareSum[SURF] = shareSum[MIRROR] = 0;
        rounds[SURF] = rounds[MIRROR] = 0;
        roundsSinceOther = 0;
        arm = SURF; mirrorChosen = 0;
    }

    /** Mean share of an arm (NaN before any round). */
    public double mean(int arm) { return rounds[arm] > 0 ? shareSum[arm] / rounds[arm] : Double.NaN; }

    public int rounds(int arm) { return rounds[arm]; }

    /** Better arm to date (ties to surf). */
    public int best() {
        if (rounds[MIRROR] == 0) return SURF;
        // With no surf rounds, surf counts as 0, so any positive mirror mean wins.
        double s = rounds[SURF] > 0 ? mean(SURF) : 0;
        return mean(MIRROR) > s ? MIRROR : SURF;
    }

    /**
     * Choose the coming round's execution mode.
     *
     * @param allowMirror false forces surfing
     */
    public int decide(boolean allowMirror) {
        int chosen;
        int best = best();
        if (!allowMirror) {
            chosen = SURF;
        } else if (rounds[MIRROR] < GunConfig.MIR_MODE_EXPLORE) {
            // Explore mirroring once surfing has enough rounds and its share is poor.
            chosen = rounds[SURF] >= GunConfig.MIR_MODE_MIN_SURF
                    && mean(SURF) < GunConfig.MIR_MODE_SKIP_SHARE ? MIRROR : SURF;
        } else {
            // Take the better arm; when the two are close, re-check the other one every so often.
            chosen = best;
            double s = rounds[SURF] > 0 ? mean(SURF) : 0;
            double m = mean(MIRROR);
            if (Math.abs(m - s) < GunConfig.MIR_MODE_RECHECK_GAP
                    && roundsSinceOther >= GunConfig.MIR_MODE_RECHECK)
                chosen = 1 - best;
        }
        // This counts consecutive rounds on the arm that was best before this choice; any other
        // pick resets it.
        roundsSinceOther = chosen == best ? roundsSinceOther + 1 : 0;
        arm = chosen;
        if (arm == MIRROR) mirrorChosen++;
        return arm;
    }

    /** Book the finished round's share; shares outside [0, 1] are ignored. */
    public void roundEnd(double trackedShare, int commits) {
        // The negated form also rejects NaN.
        if (!(trackedShare >= 0 && trackedShare <= 1)) return;
        // A mirror round with too few commits is booked as surfing.
        int a = arm == MIRROR && commits >= GunConfig.MIR_MODE_MIN_COMMITS ? MIRROR : SURF;
        shareSum[a] += trackedShare;
        rounds[a]++;
    }

    /** Arm chosen for the current round. */
    public int arm = SURF;

    /** Rounds to date in which mirroring was chosen. */
    public int mirrorChosen;

    /**
     * The first side's share of the two masses; a flagged side's mass gets a bonus of
     * 60 plus a fifth of itself.
     */
    public static double share(double firstMass, double secondMass, boolean firstFlagged, boolean secondFlagged) {
        // Example: 100 flagged against 100 unflagged gives 180 / 280 ≈ 0.643. Two zero masses give
        // 0.5.
        double d1 = firstMass + (firstFlagged ? 60.0 + 0.2 * firstMass : 0);
        double d2 = secondMass + (secondFlagged ? 60.0 + 0.2 * secondMass : 0);
        return d1 + d2 > 0 ? d1 / (d1 + d2) : 0.5;
    }

}
