package xk.hydra.core;

import java.util.Arrays;

/**
 * Append-only k-nearest-neighbour index (bucketed kd-tree, squared Euclidean distance). Every point
 * carries the caller's id; ids must not decrease in insertion order, so each node's largest id lets
 * {@link #nearest} skip subtrees older than {@code minId}.
 */
public final class KnnTree {
    private static final int BUCKET = 32;

    private final int dims;
    private double[] pts = new double[0];
    private int[] ids = new int[0];
    private int size;
    private final Node root;

    // search scratch: max-heap of (distance, id) of size k
    private double[] hd = new double[0];
    private int[] hi = new int[0];
    private int hn, hk;
    private double[] q;
    private int minId;

    private final class Node {
        final double[] min = new double[dims], max = new double[dims];
        int maxId = Integer.MIN_VALUE;
        int[] bucket = new int[BUCKET];   // point indices; null once split
        int count;
        int splitDim;
        double splitVal;
        Node lo, hi;

        Node() {
            Arrays.fill(min, Double.POSITIVE_INFINITY);
            Arrays.fill(max, Double.NEGATIVE_INFINITY);
        }

        void extend(int p) {
            int o = p * dims;
            for (int d = 0; d < dims; d++) {
                double v = pts[o + d];
                if (v < min[d]) min[d] = v;
                if (v > max[d]) max[d] = v;
            }
            if (ids[p] > maxId) maxId = ids[p];
        }
    }

    public KnnTree(int dims) {
        this.dims = dims;
        root = new Node();
    }

    public int size() { return size; }

    /** Stores a copy of the first {@code dims} coordinates of {@code point} under {@code id}. */
    public void add(double[] point, int id) {
        if (size == ids.length) {
            int cap = Math.max(64, 2 * size);
            ids = Arrays.copyOf(ids, cap);
            pts = Arrays.copyOf(pts, cap * dims);
        }
        int p = size++;
        System.arraycopy(point, 0, pts, p * dims, dims);
        ids[p] = id;
        Node n = root;
        while (true) {
            n.extend(p);
            if (n.bucket != null) break;
            n = pts[p * dims + n.splitDim] <= n.splitVal ? n.lo : n.hi;
        }
        if (n.count == n.bucket.length) {
            if (!split(n)) n.bucket = Arrays.copyOf(n.bucket, 2 * n.count); // all points equal: grow instead
        }
        if (n.bucket != null) n.bucket[n.count++] = p;
        else {
            Node c = pts[p * dims + n.splitDim] <= n.splitVal ? n.lo : n.hi;
            if (c.count == c.bucket.length) c.bucket = Arrays.copyOf(c.bucket, 2 * c.count); // all went one side
            c.extend(p);
            c.bucket[c.count++] = p;
        }
    }

    /** Splits a full leaf on its widest dimension at the mean; false if all its points coincide. */
    private boolean split(Node n) {
        int best = -1;
        double width = 0;
        for (int d = 0; d < dims; d++) {
            double w = n.max[d] - n.min[d];
            if (w > width) { width = w; best = d; }
        }
        if (best < 0) return false;
        double mean = 0;
        for (int i = 0; i < n.count; i++) mean += pts[n.bucket[i] * dims + best];
        mean /= n.count;
        // the mean lies strictly inside (min, max) only if points differ; guard rounding at the top
        if (!(mean < n.max[best])) mean = n.min[best];
        n.splitDim = best;
        n.splitVal = mean;
        n.lo = new Node();
        n.hi = new Node();
        for (int i = 0; i < n.count; i++) {
            int p = n.bucket[i];
            Node c = pts[p * dims + best] <= mean ? n.lo : n.hi;
            if (c.count == c.bucket.length) c.bucket = Arrays.copyOf(c.bucket, 2 * c.count);
            c.extend(p);
            c.bucket[c.count++] = p;
        }
        n.bucket = null;
        n.count = 0;
        return true;
    }

    /**
     * Finds up to {@code k} stored points with id at least {@code minId} nearest to {@code query}; writes
     * their ids and squared distances, nearest first, and returns how many were found.
     */
    public int nearest(double[] query, int k, int minId, int[] outIds, double[] outDist) {
        if (k <= 0 || size == 0) return 0;
        if (hd.length < k) { hd = new double[k]; hi = new int[k]; }
        hn = 0; hk = k; q = query; this.minId = minId;
        search(root);
        int n = hn;
        for (int i = n - 1; i >= 0; i--) {    // pop the max-heap from the back
            outIds[i] = hi[0];
            outDist[i] = hd[0];
            hn--;
            hd[0] = hd[hn]; hi[0] = hi[hn];
            down(0);
        }
        q = null;
        return n;
    }

    private void search(Node n) {
        if (n.maxId < minId) return;
        if (hn == hk && boxDist(n) > hd[0]) return;
        if (n.bucket == null) {
            boolean loFirst = q[n.splitDim] <= n.splitVal;
            search(loFirst ? n.lo : n.hi);
            search(loFirst ? n.hi : n.lo);
            return;
        }
        for (int i = 0; i < n.count; i++) {
            int p = n.bucket[i];
            if (ids[p] < minId) continue;
            int o = p * dims;
            double s = 0;
            for (int d = 0; d < dims; d++) {
                double t = pts[o + d] - q[d];
                s += t * t;
            }
            if (hn < hk) {
                int c = hn++;
                hd[c] = s; hi[c] = ids[p];
                while (c > 0) {
                    int up = (c - 1) >> 1;
                    if (hd[up] >= hd[c]) break;
                    swap(c, up);
                    c = up;
                }
            } else if (s < hd[0]) {
                hd[0] = s; hi[0] = ids[p];
                down(0);
            }
        }
    }

    private double boxDist(Node n) {
        double s = 0;
        for (int d = 0; d < dims; d++) {
            double v = q[d], t = v < n.min[d] ? n.min[d] - v : (v > n.max[d] ? v - n.max[d] : 0);
            s += t * t;
        }
        return s;
    }

    private void down(int c) {
        while (true) {
            int l = 2 * c + 1, r = l + 1, m = c;
            if (l < hn && hd[l] > hd[m]) m = l;
            if (r < hn && hd[r] > hd[m]) m = r;
            if (m == c) return;
            swap(c, m);
            c = m;
        }
    }

    private void swap(int a, int b) {
        double t = hd[a]; hd[a] = hd[b]; hd[b] = t;
        int u = hi[a]; hi[a] = hi[b]; hi[b] = u;
    }
}
