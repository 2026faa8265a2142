package xk.hydra.gun;

import xk.hydra.core.KnnTree;
import xk.hydra.core.Ranges;
import xk.hydra.core.U;

/**
 * Play-it-forward gun. For the nearest matching situations in feature space, the enemy's
 * logged movement that followed is replayed from its current position, rotated by the
 * heading difference, until a bullet from our origin would reach it. The bearings of the
 * resulting positions are voted on with kernel weights and the densest angle is fired at.
 */
public final class PifGun implements VirtualGun {
    /**
     * Tolerance on the wall limits so that replayed positions lying exactly on a wall boundary are
     * not discarded because of rounding.
     */
    private static final double FIELD_EPS = 0.001;

    public double ratio;
    public int kMax;
    /** Minimum match distance: kernel weighting w = 1 / (eps + sqrt(d2)). */
    public double eps;
    public int minEntries = 30;
    /** Entries are indexed only once indexDelay newer entries exist or their run has ended. */
    public int indexDelay = 30;
    /** Maximum number of ticks replayed per neighbour. */
    public int maxSteps = 130;
    /** Time budget of one aim call in nanoseconds. */
    public long budgetNs = 300_000;

    private final EnemyMoveLog log;
    private final int[] dim;
    private final double[] weight;
    private final KnnTree tree;
    private final double[] point;
    private final double[] raw = new double[GunFeatures.DIMS];
    private final Ranges ranges = new Ranges();
    private int[] ids;
    private double[] dist;
    private int pending;

    // ---- Diagnostics ----
    public int replayed, discardedRun, discardedField, discardedLong, cutoffs, queries;
    // ---- Last inference -------------------------------------------
    public double lastOffset;
    public int lastK;
    public int lastUsed;
    public double lastConfidence;
    private double lastTotal;
    /**
     * @param log         enemy movement memory
     * @param w           feature weights; features with a weight <= 0 are disabled
     * @param ratio       k = indexSize / ratio, capped at kMax
     * @param eps         offset that prevents exploding weights for the nearest neighbours
     */
    public PifGun(EnemyMoveLog log, double[] w, double ratio, int kMax, double eps) {
        this.log = log;
        int n = 0;
        // Weights beyond GunFeatures.DIMS are ignored, and features past the end of w count as
        // disabled.
        for (int i = 0; i < w.length && i < GunFeatures.DIMS; i++) {
            if (w[i] > 0) n++;
        }
        // The tree needs at least one dimension, so an all-disabled weight vector is rejected
        // here.
        if (n == 0) throw new IllegalArgumentException("no feature with a positive weight");
        dim = new int[n];
        weight = new double[n];
        int d = 0;
        for (int i = 0; i < w.length && i < GunFeatures.DIMS; i++) {
            if (w[i] > 0) {
                dim[d] = i;
                weight[d] = w[i];
                d++;
            }
        }
        tree = new KnnTree(d);
        point = new double[d];
        this.ratio = ratio;
        this.kMax = kMax;
        this.eps = eps;
        // The buffers always hold at least one slot; aim() grows them if kMax is raised later.
        ids = new int[Math.max(1, kMax)];
        dist = new double[Math.max(1, kMax)];
    }

    @Override public String name() {
        return "pif";
    }

    @Override public boolean statistical() {
        return true;
    }

    /** Indexes the log entries that have become ready. */
    @Override public void roundStart() {
        index();
    }

    /** Number of indexed log entries. */
    public int indexed() {
        return tree.size();
    }

    /** Logs the enemy state of the aim context and indexes what is ready. */
    public void observe(AimContext c) {
        observe(c.ex, c.ey, c.eh, c.ev, c.world != null ? c.world.round : 0, c.aimTime, c.features);
    }

    /** Same with explicit values. */
    public void observe(double ex, double ey, double eh, double ev,
                        int round, long time, double[] features) {
        log.add(ex, ey, eh, ev, round, time, features);
        index();
    }

    /** Indexes entries in log order once they are indexDelay entries old or their run has ended. */
    private void index() {
        int size = log.size();
        if (size == 0) return;
        int head = size - 1;
        int run = log.run(head);
        // Entries are indexed strictly in log order. An entry is ready once indexDelay newer
        // entries exist or its run differs from the head's. Example: indexDelay 30 and head 99
        // index everything up to 69.
        while (pending < size && (head - pending >= indexDelay || log.run(pending) != run)) {
            log.features(pending, raw);
            // Scaling each coordinate by its weight makes the tree's distance a weighted Euclidean
            // one. The query point in aim() must be built the same way.
            for (int i = 0; i < dim.length; i++) point[i] = raw[dim[i]] * weight[i];
            tree.add(point, pending);
            pending++;
        }
    }

    /** Learning happens through observe(); resolved shots are not used. */
    @Override public void learn(GunLog log, int index) {
    }

    @Override public double aim(AimContext c) {
        long t0 = System.nanoTime();
        lastOffset = 0;
        lastK = lastUsed = 0;
        lastConfidence = 0;
        lastTotal = 0;
        int inIndex = tree.size();
        if (inIndex == 0 || log.size() < minEntries) {
            return c.directAngle;
        }
        if (kMax > ids.length) {
            ids = new int[kMax];
            dist = new double[kMax];
        }
        // Example: 500 indexed entries with ratio 10 give k = 50, which is then capped at kMax.
        int k = (int) (inIndex / ratio);
        if (k < 1) k = 1;
        if (k > kMax) k = kMax;
        for (int i = 0; i < dim.length; i++) point[i] = c.features[dim[i]] * weight[i];
        int found = tree.nearest(point, k, 0, ids, dist);
        queries++;
        lastK = found;
        if (found == 0) return c.directAngle;
        double maxX = c.fieldW - 18 + FIELD_EPS;
        double maxY = c.fieldH - 18 + FIELD_EPS;
        // The start position is kept at least 18 from every wall, matching the field test below.
        double hx0 = U.clamp(c.ex, 18, c.fieldW - 18);
        double hy0 = U.clamp(c.ey, 18, c.fieldH - 18);
        double shooterX = c.originX;
        double shooterY = c.originY;
        double bulletSpeed = c.speed;
        double directBearing = c.directAngle; // normRel 0 == direct shot
        // Entries at or past head cannot be replayed; a neighbour near the end of the log runs out
        // of future.
        int head = log.size();
        ranges.clear();
        double total = 0;
        int used = 0;
        for (int i = 0; i < found; i++) {
            int e = ids[i];
            int run = log.run(e);
            double sx = log.x(e);
            double sy = log.y(e);
            // replay the logged movement relative to the entry, rotated by the heading difference
            double hb = c.eh - log.heading(e);
            double cos = Math.cos(hb);
            double sin = Math.sin(hb);
            double px = hx0;
            double py = hy0;
            boolean arrives = false;
            int j = 1;
            while (j <= maxSteps) {
                int idx = e + j;
                // A future that crosses the end of the log or a run boundary is incomplete, so the
                // neighbour casts no vote.
                if (idx >= head || log.run(idx) != run) {
                    discardedRun++;
                    break;
                }
                double dx = log.x(idx) - sx;
                double dy = log.y(idx) - sy;
                // This rotates the logged displacement by hb in the same clockwise-from-north
                // convention as atan2(dx, dy) in addBox.
                px = hx0 + dx * cos + dy * sin;
                py = hy0 + dy * cos - dx * sin;
                // futures that leave the field (with a FIELD_EPS tolerance) are dropped
                if (px < 18 - FIELD_EPS || px > maxX || py < 18 - FIELD_EPS
                || py > maxY) {
                    discardedField++;
                    break;
                }
                double dxx = px - shooterX;
                double dyy = py - shooterY;
                // The bullet has flown j * speed after j ticks. Comparing squares avoids a sqrt;
                // for example, speed 14 and j = 20 cover 280.
                double travel = j * bulletSpeed;
                if (travel * travel >= dxx * dxx + dyy * dyy) {
                    arrives = true;
                    break;
                }
                j++;
            }
            // j exceeds maxSteps only when the loop ended without a break, meaning the bullet
            // never caught up.
            if (j > maxSteps) discardedLong++;
            if (arrives) {
                // dist holds squared distances. Example: eps 0.1 and dist 0.81 give w = 1 / (0.1 +
                // 0.9) = 1.
                double w = 1.0 / (eps + Math.sqrt(dist[i]));
                addBox(px, py, shooterX, shooterY, directBearing, w);
                total += w;
                used++;
                replayed++;
            }
            // The budget is checked after each neighbour, so at least one neighbour is always
            // processed.
            if (System.nanoTime() - t0 > budgetNs) {
                cutoffs++;
                break;
            }
        }
        lastUsed = used;
        if (used == 0) return c.directAngle;
        double offset = ranges.bestPoint();
        lastOffset = offset;
        lastTotal = total;
        // The share of the total weight under the winning angle, in [0, 1].
        lastConfidence = total > 0 ? ranges.bestWeight() / total : 0;
        return directBearing + offset;
    }

    @Override public int evidence() {
        return lastK;
    }

    /** Share of the last vote's weight covering the given angle; -1 when nothing was voted. */
    @Override public double hitProb(AimContext c, double angle) {
        // The negated test also returns -1 when lastTotal is NaN. aim() resets lastTotal, so any
        // early return there also yields -1.
        if (!(lastTotal > 0)) return -1;
        return ranges.weightAt(U.normRel(angle - c.directAngle)) / lastTotal;
    }

    /** Adds the angular extent of a bot at (hx, hy), seen from the shooter and relative to
     *  directBearing, with weight w. */
    private void addBox(double hx, double hy, double shooterX, double shooterY,
                        double directBearing, double w) {
        double dx = hx - shooterX;
        double dy = hy - shooterY;
        double bearing = Math.atan2(dx, dy);
        double centre = U.normRel(bearing - directBearing);
        // Within 36, which is twice the half-width 18, the shooter may sit inside the box's
        // angular spread, so the corner bearings are unreliable.
        if (dx * dx + dy * dy < 36.0 * 36.0) {
            // too close for the corner bearings: use a half-circle arc around the centre
            ranges.add(centre - Math.PI / 2, centre + Math.PI / 2, w);
            return;
        }
        double lo = 0;
        double hi = 0;
        // The corners are at ±18 in x and y. Because lo and hi start at 0, the range always
        // contains the centre.
        for (int c = 0; c < 4; c++) {
            double sx = (c & 1) == 0 ? -18 : 18;
            double sy = (c & 2) == 0 ? -18 : 18;
            // Normalising relative to the centre bearing keeps corner angles from wrapping at ±π.
            double d = U.normRel(Math.atan2(dx + sx, dy + sy) - bearing);
            if (d < lo) lo = d;
            if (d > hi) hi = d;
        }
        ranges.add(centre + lo, centre + hi, w);
    }
}
