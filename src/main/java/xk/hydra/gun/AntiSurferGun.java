package xk.hydra.gun;

import xk.hydra.core.KnnTree;
import xk.hydra.core.Ranges;
import xk.hydra.core.U;

/**
 * Anti-surfer guess-factor gun. A wave surfer sees only my real bullets and moves away from
 * where they hit, so this gun learns from real waves only, favours the newest of them (a short
 * and a long window of recent real waves, and an age coordinate in the kNN space), and votes
 * down the guess factors of my latest real shots: fully where they hit, by shotScale where
 * they missed. Hits the enemy already took but whose wave has not passed yet count as well.
 */
public final class AntiSurferGun implements VirtualGun {

    /**
     * Ring of the latest real shots; hitWaves above 64 still looks back at no more than 64 of
     * them.
     */
    private static final int MAX_SHOTS = 64;

    /** Newest real waves searched by the short and the long query, and their neighbour caps. */
    public int shortWindow, kShort, longWindow, kLong;
    /** Weight of the short query's votes, relative to the long one's. */
    public double shortWeight;
    /** k = real waves / ratio, capped; neighbour weight 1 / (eps + distance). */
    public double ratio, eps;
    /** Real waves per unit of the age coordinate. */
    public double ageScale;
    /** Penalty at a recent hit, as a share of the vote's total weight, and its GF half-width. */
    public double hitPenalty, hitWidth;
    /** Latest real waves whose shots are penalised. */
    public int hitWaves;
    /** Penalty of a missed shot relative to a hit. */
    public double shotScale;

    private final MyWaves waves;
    private final int[] dim;       // selected raw-feature indices; the age coordinate follows
    private final double[] weight;
    private final KnnTree tree;    // ids are real-wave ordinals
    private final double[] point;
    private final double[] raw = new double[GunFeatures.DIMS];
    private final Ranges ranges = new Ranges();
    private int[] ids = new int[1];
    private double[] dist = new double[1];
    private int[] slot = new int[256]; // GunLog slot of each real-wave ordinal
    private int realN;
    private GunLog log;

    // latest real shots, newest at shotPos - 1
    private final double[] shotGf = new double[MAX_SHOTS];
    private final boolean[] shotHit = new boolean[MAX_SHOTS];
    private int shotN, shotPos;

    private int lastK;
    private double lastTotal;

    public AntiSurferGun(MyWaves waves, double[] featureWeights) {
        this.waves = waves;
        int n = 0;
        // Only weights above zero select a feature, and weights past GunFeatures.DIMS are ignored,
        // so the kNN space may be narrower than the weight array.
        for (int i = 0; i < featureWeights.length && i < GunFeatures.DIMS; i++) if (featureWeights[i] > 0) n++;
        if (n == 0) throw new IllegalArgumentException("no feature with a positive weight");
        dim = new int[n];
        weight = new double[n];
        for (int i = 0, k = 0; i < featureWeights.length && i < GunFeatures.DIMS; i++) {
            if (featureWeights[i] > 0) {
                dim[k] = i;
                weight[k++] = featureWeights[i];
            }
        }
        // One extra coordinate for the wave's age, after the selected features.
        tree = new KnnTree(n + 1);
        point = new double[n + 1];
    }

    @Override public String name() { return "as"; }

    @Override public boolean statistical() { return true; }

    @Override public void roundStart() {}

    public int size() { return tree.size(); }

    @Override
    public void learn(GunLog log, int index) {
        this.log = log;
        // The log is kept even for virtual waves, but only real waves enter the tree, so realN
        // counts real waves only.
        if (!log.isReal(index)) return;
        log.features(index, raw);
        for (int i = 0; i < dim.length; i++) point[i] = raw[dim[i]] * weight[i];
        // Age grows with the real-wave ordinal; with ageScale 100, ordinal 250 sits at 2.5, and a
        // query at the current realN is nearer to newer waves.
        point[dim.length] = realN / ageScale;
        tree.add(point, realN);
        // Grows by doubling, 256 to 512 and on, so every ordinal keeps its GunLog slot.
        if (realN == slot.length) slot = java.util.Arrays.copyOf(slot, 2 * realN);
        slot[realN++] = index;
    }

    /** Remembers where a passed real wave's bullet went and whether it hit. */
    public void onRealWave(MyWave w) {
        shotGf[shotPos] = w.gfOfOffset(U.normRel(w.realAngle - w.directAngle));
        // A bullet whose event is EV_COLLISION counts as a miss, even in the HIT state.
        shotHit[shotPos] = w.realState == MyWave.HIT && w.realEvent != MyWave.EV_COLLISION;
        shotPos = (shotPos + 1) % MAX_SHOTS;
        if (shotN < MAX_SHOTS) shotN++;
    }

    @Override
    public double aim(AimContext c) {
        lastK = 0;
        lastTotal = 0.0;
        // With nothing learned yet, fire head-on.
        if (realN == 0 || log == null) return c.directAngle;
        // The id and distance buffers only grow, to the larger of the two neighbour caps.
        int kMax = Math.max(kShort, kLong);
        if (kMax > ids.length) {
            ids = new int[kMax];
            dist = new double[kMax];
        }
        for (int i = 0; i < dim.length; i++) point[i] = c.features[dim[i]] * weight[i];
        point[dim.length] = realN / ageScale;
        ranges.clear();
        double total = vote(shortWindow, kShort, shortWeight) + vote(longWindow, kLong, 1.0);
        // The negated test also sends a NaN total to head-on.
        if (!(total > 0.0)) return c.directAngle;
        // The peak before any penalty, kept as the fallback when the penalties leave no positive
        // weight.
        double best = ranges.bestPoint();
        boolean penalised = false;
        // j = 1 is the newest shot; the index wraps, so shotPos 0 and j 1 give slot 63.
        for (int j = 1, n = Math.min(shotN, hitWaves); j <= n; j++) {
            int s = (shotPos - j + MAX_SHOTS) % MAX_SHOTS;
            // A hit is voted down by the full vote weight and a miss by shotScale of it, both
            // times hitPenalty.
            penalised |= penalise(shotGf[s], (shotHit[s] ? 1.0 : shotScale) * total);
        }
        for (int i = 0, n = waves.count(); i < n; i++) {
            MyWave w = waves.get(i);
            // Waves still in flight whose bullet already hit are voted down as hits too.
            if (w.real && !w.learned && w.realState == MyWave.HIT && w.realEvent != MyWave.EV_COLLISION)
                penalised |= penalise(w.gfOfOffset(U.normRel(w.realAngle - w.directAngle)), total);
        }
        // everything voted down: keep the plain vote's peak
        if (penalised && ranges.bestWeight() > 0.0) best = ranges.bestPoint();
        // Stays 0 on every early return, so hitProb then reports -1.
        lastTotal = total;
        return c.angleOfGf(best);
    }

    /** Adds the newest neighbours within the window to the vote; returns their weight. */
    private double vote(int window, int kCap, double scale) {
        // k follows the real-wave count, from 1 to kCap; 60 real waves with ratio 1 give 60, cut
        // to a kShort of 8.
        int k = (int) (realN / ratio);
        if (k < 1) k = 1;
        if (k > kCap) k = kCap;
        // A cap below 1 turns this query off.
        if (k < 1) return 0.0;
        // Only the newest window ids take part: 60 real waves with window 40 search ids 20 to 59.
        int minId = realN - window;
        int found = tree.nearest(point, k, minId > 0 ? minId : 0, ids, dist);
        double sum = 0.0;
        for (int i = 0; i < found; i++) {
            int s = slot[ids[i]];
            // dist holds squared distances; eps keeps an exact match finite, 1 / 0.1 = 10 with eps
            // 0.1.
            double w = scale / (eps + Math.sqrt(dist[i]));
            ranges.add(log.gfLo(s), log.gfHi(s), w);
            sum += w;
        }
        // Summed over both queries, so a wave found by both counts twice.
        lastK += found;
        return sum;
    }

    private boolean penalise(double gf, double share) {
        double p = hitPenalty * share;
        // A zero or negative penalty adds nothing and does not count as voting down.
        if (!(p > 0.0)) return false;
        ranges.add(gf - hitWidth, gf + hitWidth, -p);
        return true;
    }

    @Override public int evidence() { return lastK; }

    /** Share of the last vote's weight at the angle, penalties included; -1 when nothing was voted. */
    @Override
    public double hitProb(AimContext c, double angle) {
        if (!(lastTotal > 0.0)) return -1.0;
        // Turns the angle back into a GF; a spot voted below zero reads as 0.
        double p = ranges.weightAt(c.dir * U.normRel(angle - c.directAngle) / c.mea) / lastTotal;
        return p > 0.0 ? p : 0.0;
    }
}
