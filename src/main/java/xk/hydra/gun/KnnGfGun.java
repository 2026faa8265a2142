/*
 * Stores one weighted feature vector per logged wave in a kNN tree and aims by letting the nearest
 * stored waves vote for their guess-factor intervals. learn keeps the log and adds the wave. aim
 * queries with the current features, gathers the neighbours' intervals in ranges and returns the
 * angle of the guess factor with the most weight. hitProb reads what the latest aim left behind.
 */
package xk.hydra.gun;

import xk.hydra.core.KnnTree;
import xk.hydra.core.Ranges;
import xk.hydra.core.U;

/**
 * A kNN guess-factor gun over a weighted subset of the wave features. Neighbours are
 * weighted by inverse distance, with real-bullet waves further scaled by realWeight,
 * and the gun aims at the guess factor covered by the most neighbour weight.
 */
public final class KnnGfGun implements VirtualGun {

    private final String name;
    private final int[] dim;       // selected raw-feature indices
    private final double[] weight; // per-feature scale
    private final KnnTree tree;
    private final double[] point;
    private final double[] raw = new double[GunFeatures.DIMS];
    private final Ranges ranges = new Ranges();
    /**
     * Buffers for tree.nearest, grown in aim if kMax is raised later.
     */
    private int[] ids;
    private double[] dist;

    public double ratio;
    public int kMax;
    public double eps;
    public double realWeight;
    /** Only the newest waves are searched. */
    public int window = Integer.MAX_VALUE;
    /** Feed real-bullet outcomes only. */
    public boolean realOnly;

    private GunLog log;
    private int lastIdx = -1;
    public double lastGf, lastConfidence;
    public int lastK;
    private double lastTotal;

    public KnnGfGun(String name, double[] featureWeights, double ratio, int kMax,
                    double eps, double realWeight) {
        this.name = name;
        int n = 0;
        // Only positive weights below GunFeatures.DIMS become dimensions.
        for (int i = 0; i < featureWeights.length && i < GunFeatures.DIMS; i++) {
            if (featureWeights[i] > 0) n++;
        }
        if (n == 0) {
            throw new IllegalArgumentException("no feature with a positive weight");
        }
        dim = new int[n];
        weight = new double[n];
        for (int i = 0, k = 0; i < featureWeights.length && i < GunFeatures.DIMS; i++) {
            if (featureWeights[i] > 0) {
                dim[k] = i;
                weight[k++] = featureWeights[i];
            }
        }
        tree = new KnnTree(n);
        point = new double[n];
        this.ratio = ratio;
        this.kMax = kMax;
        this.eps = eps;
        this.realWeight = realWeight;
        ids = new int[Math.max(1, kMax)];
        dist = new double[Math.max(1, kMax)];
    }

    @Override public String name() { return name; }

    @Override
    public boolean statistical() { return true; }

    @Override public void roundStart() {}

    public int size() { return tree.size(); }

    @Override
    public void learn(GunLog log, int index) {
        this.log = log;
        // The log is still recorded when a wave is skipped.
        if (realOnly && !log.isReal(index)) return;
        log.features(index, raw);
        for (int i = 0; i < dim.length; i++) point[i] = raw[dim[i]] * weight[i];
        tree.add(point, index);
        lastIdx = index;
    }

    @Override
    public double aim(AimContext c) {
        lastGf = 0.0;
        lastConfidence = 0.0;
        lastK = 0;
        lastTotal = 0.0;
        int n = tree.size();
        if (n == 0 || log == null) return c.directAngle;
        if (kMax > ids.length) {
            ids = new int[kMax];
            dist = new double[kMax];
        }
        // 500 waves with ratio 10 and kMax 30 give 50, clamped to 30.
        int k = (int) (n / ratio);
        if (k < 1) k = 1;
        if (k > kMax) k = kMax;
        for (int i = 0; i < dim.length; i++) point[i] = c.features[dim[i]] * weight[i];
        // With window 200 and newest stored index 999, only indices from 800 up are searched.
        int minIndex = window == Integer.MAX_VALUE ? 0 : Math.max(0, lastIdx - window + 1);
        int count = tree.nearest(point, k, minIndex, ids, dist);
        if (count == 0) return c.directAngle;
        ranges.clear();
        double total = 0.0;
        for (int i = 0; i < count; i++) {
            int item = ids[i];
            // The sqrt treats dist as squared distance, and eps keeps an exact match finite.
            // Distance 4 with eps 0.5 gives 0.4, or 0.8 for a real bullet when realWeight is 2.
            double weightOfNeighbour = 1.0 / (eps + Math.sqrt(dist[i]));
            if (log.isReal(item)) weightOfNeighbour *= realWeight;
            total += weightOfNeighbour;
            ranges.add(log.gfLo(item), log.gfHi(item), weightOfNeighbour);
        }
        double bestGf = ranges.bestPoint();
        lastGf = bestGf;
        lastK = count;
        lastTotal = total;
        lastConfidence = total > 0.0 ? ranges.bestWeight() / total : 0.0;
        return c.angleOfGf(bestGf);
    }

    @Override public int evidence() { return lastK; }

    @Override
    public double hitProb(AimContext c, double angle) {
        // Returns −1 when the last aim found no neighbours. Otherwise it converts the angle to a
        // guess factor and returns its share of the vote.
        if (!(lastTotal > 0.0)) return -1.0;
        return ranges.weightAt(c.dir * U.normRel(angle - c.directAngle) / c.mea) / lastTotal;
    }
}
