package xk.hydra.state;

import xk.hydra.core.Phys;

/**
 * Gun-heat model of an enemy as a weighted mixture of heat scenarios. Each
 * scenario carries its heat, weight, fire time and the bullet group/member it
 * represents. Cooling merges scenarios that reach the same heat, confirm and
 * refute prune them, and the main heat is taken from the heaviest scenario.
 */
public final class EnemyGunHeat {

    public static final double START_HEAT = 3.0;
    public static final int MAX_SCENARIOS = 24;
    public static final double READY_EPS = 1e-9;

    /** Heat of the heaviest scenario; valid after the latest update. */
    public double heat = START_HEAT;
    public int coldTicks;

    public final double[] scHeat = new double[MAX_SCENARIOS];
    public final double[] scWeight = new double[MAX_SCENARIOS];
    public final long[] scFireTime = new long[MAX_SCENARIOS];
    /** per-scenario bullet group id (0 = none) + member (-1 = none). */
    public final int[] scGroup = new int[MAX_SCENARIOS];
    public final int[] scMember = new int[MAX_SCENARIOS];
    /** Frozen heat per scenario, for mid-pass ("fire before") queries. */
    public final double[] scMark = new double[MAX_SCENARIOS];
    public int count = 1;
    public int main;

    /**
     * A new round starts from START_HEAT, not from zero, so the enemy is not taken as able to fire
     * at once.
     */
    public void roundStart() {
        set(START_HEAT);
    }

    public void set(double h) {
        count = 1;
        main = 0;
        scHeat[0] = h;
        scWeight[0] = 1.0;
        scFireTime[0] = -1;
        scGroup[0] = 0;
        scMember[0] = -1;
        scMark[0] = h;
        heat = h;
        coldTicks = 0;
    }

    /** Snaps a value lying within 1e-9 of a multiple of 0.01 onto that multiple. */
    public static double snap(double h) {
        // Example: 0.30000000000000004 rounds to 0.3 and lies within 1e-9 of it, so 0.3 is
        // returned; 0.305 is returned unchanged.
        double q = Math.rint(h * 100.0) / 100.0;
        return Math.abs(q - h) < 1e-9 ? q : h;
    }

    /** Heat after cooling by rate for the given ticks, floored at zero. */
    public static double cooled(double h, double rate, long ticks) {
        long t = 0;
        // Stops once heat reaches zero, so a large tick count costs little. Example: cooled(1.0,
        // 0.3, 5) gives 0.7, 0.4, 0.1, then 0 after four steps. Zero or negative ticks return h
        // unchanged.
        while (t < ticks && h > 0.0) {
            h = Math.max(0.0, h - rate);
            t++;
        }
        return h;
    }

    /** An observed enemy shot: collapses the scenarios into one fired at this power. */
    public void onFire(double power) {
        // certainShot leaves the state untouched when no scenario is ready, so here the whole
        // mixture is reset to the heat of this shot.
        if (certainShot(-1, power, null, null) < 0) set(Phys.gunHeat(power));
    }

    /** Cools every scenario by rate, merges equal heats and re-picks the main one;
     *  coldTicks counts consecutive updates the main heat stayed at zero. */
    public void cool(double rate) {
        // Taken before cooling, so coldTicks grows only when the main heat was zero both before
        // and after this update.
        boolean wasReady = scHeat[main] == 0.0;
        for (int i = 0; i < count; i++) scHeat[i] = Math.max(0, scHeat[i] - rate);
        merge();
        pickMain();
        coldTicks = wasReady && heat == 0.0 ? coldTicks + 1 : 0;
    }

    public boolean ready() {
        // Exact zero, unlike canFire and anyReady, which accept heat below READY_EPS.
        return heat == 0.0;
    }

    public boolean canFire() {
        return heat < READY_EPS;
    }

    public boolean anyReady() {
        for (int i = 0; i < count; i++) {
            if (scHeat[i] < READY_EPS) return true;
        }
        return false;
    }

    /** Total weight of the scenarios currently able to fire. */
    public double readyWeight() {
        double w = 0.0;
        for (int i = 0; i < count; i++) if (scHeat[i] < READY_EPS) w += scWeight[i];
        return w;
    }

    public int ticksUntilReady(double rate) {
        double h = heat;
        int t = 0;
        // The 1000 cap ends the loop when rate is zero or negative. Example: heat 0.5 at rate 0.25
        // gives 2.
        while (h > 0.0 && t < 1000) {
            h = Math.max(0.0, h - rate);
            t++;
        }
        return t;
    }

    /** Freezes current scenario heats so within-pass fire times resolve cooling
     *  from a consistent base (call before entering an item's pass). */
    public void mark() {
        for (int i = 0; i < count; i++) scMark[i] = scHeat[i];
    }

    /** Could ANY scenario have been fire-ready after {@code ticks} of cooling
     *  from its frozen heat. */
    public boolean readyAfterMark(double rate, long ticks) {
        for (int i = 0; i < count; i++) {
            if (cooled(scMark[i], rate, ticks) < READY_EPS) return true;
        }
        return false;
    }

    /**
     * Collapses the mixture into a single scenario fired at {@code fireTime}.
     * The group/member of bullets held by scenarios that were not ready are
     * written to gOut/mOut and their number returned; -1 when no scenario is
     * ready.
     */
    public int certainShot(long fireTime, double power, int[] gOut, int[] mOut) {
        // Returns before any change, so a failed call keeps the mixture as it was.
        if (!anyReady()) return -1;
        int n = 0;
        for (int i = 0; i < count; i++) {
            // mOut must be at least as long as gOut. Entries beyond gOut.length are not reported.
            if (scHeat[i] >= READY_EPS && scGroup[i] > 0 && scMember[i] >= 0 && gOut != null && n < gOut.length) {
                gOut[n] = scGroup[i];
                mOut[n] = scMember[i];
                n++;
            }
        }
        count = 1;
        main = 0;
        scHeat[0] = Phys.gunHeat(power);
        scWeight[0] = 1.0;
        scFireTime[0] = fireTime;
        scGroup[0] = 0;
        scMember[0] = -1;
        heat = scHeat[0];
        return n;
    }

    // ------------------------------------------------------------------
    // Group bookkeeping: scenarios tagged with a predicted bullet's group
    // and member, closed, confirmed or refuted as evidence arrives.
    // ------------------------------------------------------------------

    /** Fraction of the total weight held by scenarios able to fire. */
    public double groupBase() {
        // totalWeight never returns zero, so this division is always defined.
        return readyWeight() / totalWeight();
    }

    /** Adds a scenario for a predicted shot of the given group and member;
     *  ignored when the mixture is full. */
    public void addShot(long fireTime, double heat, int group, int member, double weight) {
        // The weight is stored as given; it is rescaled only by a later normalise.
        if (count >= MAX_SCENARIOS) return;
        scHeat[count] = heat;
        scWeight[count] = weight;
        scFireTime[count] = fireTime;
        scGroup[count] = group;
        scMember[count] = member;
        scMark[count] = heat;
        count++;
    }

    /** Scales the weight of the ready scenarios among the first nShots by
     *  1 - leverage; when nothing is kept, those scenarios are dropped. */
    public void closeGroup(int nShots, double leverage) {
        // Example: leverage 0.25 keeps 0.75 of each ready weight. Leverage of 1 or more keeps
        // nothing.
        double keep = leverage >= 1.0 ? 0.0 : 1.0 - leverage;
        for (int i = 0; i < nShots; i++) {
            if (scHeat[i] < READY_EPS) scWeight[i] *= keep;
        }
        // Entries from nShots on are always kept, so compaction leaves at least one scenario.
        if (keep <= 0.0 && count > nShots) {
            int k = 0;
            for (int i = 0; i < count; i++) {
                if (i >= nShots || !(scHeat[i] < READY_EPS)) copy(i, k++);
            }
            count = k;
        }
        normalise();
        pickMain();
    }

    /**
     * Confirms a fired bullet: the matching scenario is kept with the expected
     * heat and untagged, the other members of its group are dropped, scenarios
     * fired later are kept, and the rest survive only if their heat equals the
     * expected one. A fresh scenario is added when nothing matched.
     */
    public void confirm(int group, int member, long fireTime, double power, long hitTime, double coolRate) {
        // Expected heat at hitTime for a shot fired at fireTime.
        double expect = cooled(Phys.gunHeat(power), coolRate, hitTime - fireTime);
        int k = 0;
        boolean confirmedIn = false;
        boolean ridersIn = false;
        for (int i = 0; i < count; i++) {
            boolean matchGroup = group > 0 && scFireTime[i] == fireTime
                    && scGroup[i] == group && scMember[i] == member;
            boolean keep;
            if (matchGroup) {
                keep = true;
                confirmedIn = true;
                scGroup[i] = 0;
                scMember[i] = -1;
                scHeat[i] = expect;
            } else if (group > 0 && scGroup[i] == group) {
                keep = false;
            } else if (scFireTime[i] > fireTime) {
                ridersIn = true;
                keep = true;
            } else {
                // Exact equality, so only heats computed the same way survive.
                keep = scHeat[i] == expect;
            }
            if (keep) copy(i, k++);
        }
        count = k;
        // A fresh scenario always goes in when nothing survived. When count is zero there is room
        // for it.
        if (count == 0 || (!confirmedIn && expect > 0.0 && count < MAX_SCENARIOS)) {
            scHeat[count] = expect;
            // Raw weight before normalise; it is halved when later-fired scenarios were kept
            // alongside it.
            scWeight[count] = ridersIn ? 0.5 : 1.0;
            scFireTime[count] = fireTime;
            scGroup[count] = 0;
            scMember[count] = -1;
            scMark[count] = expect;
            count++;
        }
        merge();
        normalise();
        pickMain();
    }

    /** Drops the scenarios holding this group member; if none remain, the first
     *  one is kept untagged. */
    public void refute(int group, int member) {
        if (group <= 0) return;
        int k = 0;
        for (int i = 0; i < count; i++) {
            if (!(scGroup[i] == group && scMember[i] == member)) copy(i, k++);
        }
        // Nothing matched the member except data already in slot 0, so that entry stays with its
        // old heat and loses its tag.
        if (k == 0) {
            scGroup[0] = 0;
            scMember[0] = -1;
            k = 1;
        }
        count = k;
        normalise();
        pickMain();
    }

    private double totalWeight() {
        double w = 0.0;
        for (int i = 0; i < count; i++) w += scWeight[i];
        // Falls back to 1 so callers never divide by zero.
        return w > 0.0 ? w : 1.0;
    }

    private void normalise() {
        double w = 0.0;
        for (int i = 0; i < count; i++) w += scWeight[i];
        if (w <= 0.0) {
            // With all weights zero or below, the scenarios share the weight equally.
            for (int i = 0; i < count; i++) scWeight[i] = 1.0 / count;
            return;
        }
        for (int i = 0; i < count; i++) scWeight[i] /= w;
    }

    private void copy(int from, int to) {
        if (from == to) return;
        scHeat[to] = scHeat[from];
        scWeight[to] = scWeight[from];
        scFireTime[to] = scFireTime[from];
        scGroup[to] = scGroup[from];
        scMember[to] = scMember[from];
        scMark[to] = scMark[from];
    }

    /** Merges scenarios of equal heat, summing their weights; the data of the
     *  later fire time survives. */
    private void merge() {
        for (int i = 0; i < count; i++) {
            // j runs downward, so the last entry moved into slot j was already compared with i and
            // did not match.
            for (int j = count - 1; j > i; j--) {
                if (scHeat[i] != scHeat[j]) continue;
                // The later-fired entry's data wins, and the weights are added.
                if (scFireTime[j] > scFireTime[i]) {
                    double w = scWeight[i];
                    copy(j, i);
                    scWeight[i] += w;
                } else {
                    scWeight[i] += scWeight[j];
                }
                copy(count - 1, j);
                count--;
            }
        }
    }

    private void pickMain() {
        int best = 0;
        // Strict comparison: on ties the lowest index becomes main.
        for (int i = 1; i < count; i++) if (scWeight[i] > scWeight[best]) best = i;
        main = best;
        heat = scHeat[best];
    }
}
