/*
 * Stores records of a feature vector, a low/high interval, a real flag, a round number and a time
 * in parallel arrays cut into 1024-record chunks. add fills the next slot and calls newPage when
 * that slot opens a chunk. Readers split a slot the same way: high bits pick the chunk, the low
 * ten bits the position.
 */
package xk.hydra.gun;

/**
 * Append-only opportunity log. Struct-of-arrays in fixed-size chunks,
 * addressed by int slot index. Capacity grows by adding chunks; the chunks
 * themselves are never copied, so slot indices stay valid.
 */
public final class GunLog {
    /**
     * Slot 2050 splits into chunk 2050 >> 10 = 2 and position 2050 & 1023 = 2.
     */
    private static final int SHIFT = 10;
    public static final int PAGE = 1 << SHIFT;        // records per chunk
    private static final int MASK = PAGE - 1;

    private final int dims;

    /**
     * All six outer arrays start with 64 chunk references and grow together, so index p names the
     * same chunk in each.
     */
    private float[][] feat = new float[64][];
    private double[][] lo = new double[64][];     // GF-target interval
    private double[][] hi = new double[64][];
    private boolean[][] real = new boolean[64][];
    private short[][] round = new short[64][];
    private int[][] time = new int[64][];         // battle time
    private int pages;
    private int size;
    /**
     * Counts records added with isReal true and is never decremented.
     */
    private int realCount;

    public GunLog(int dims) {
        this.dims = dims;
    }

    public int dims() { return dims; }
    public int size() { return size; }
    public int realCount() { return realCount; }

    /** Append an opportunity; returns its slot index. */
    public int add(double[] features, double l, double h, boolean isReal, int roundNo, long t) {
        int slot = size;
        int p = slot >> SHIFT, i = slot & MASK;
        // Slots are handed out one at a time, so p never exceeds pages; this fires at slots 0,
        // 1024, 2048 and so on.
        if (p == pages) newPage();
        float[] fa = feat[p];
        int b = i * dims;
        // Features are narrowed to float; features needs at least dims values.
        for (int d = 0; d < dims; d++) fa[b + d] = (float) features[d];
        lo[p][i] = l;
        hi[p][i] = h;
        real[p][i] = isReal;
        // roundNo and t are narrowed to short and int, so larger values wrap.
        round[p][i] = (short) roundNo;
        time[p][i] = (int) t;
        if (isReal) realCount++;
        size = slot + 1;
        return slot;
    }

    private void newPage() {
        // Only the outer arrays double (64, 128, ...); chunks move by reference.
        if (pages == feat.length) {
            int n = pages * 2;
            float[][] nf = new float[n][];
            double[][] nl = new double[n][];
            double[][] nh = new double[n][];
            boolean[][] nr = new boolean[n][];
            short[][] nrd = new short[n][];
            int[][] nt = new int[n][];
            System.arraycopy(feat, 0, nf, 0, pages);
            System.arraycopy(lo, 0, nl, 0, pages);
            System.arraycopy(hi, 0, nh, 0, pages);
            System.arraycopy(real, 0, nr, 0, pages);
            System.arraycopy(round, 0, nrd, 0, pages);
            System.arraycopy(time, 0, nt, 0, pages);
            feat = nf;
            lo = nl;
            hi = nh;
            real = nr;
            round = nrd;
            time = nt;
        }
        feat[pages] = new float[PAGE * dims];
        lo[pages] = new double[PAGE];
        hi[pages] = new double[PAGE];
        real[pages] = new boolean[PAGE];
        round[pages] = new short[PAGE];
        time[pages] = new int[PAGE];
        pages++;
    }

    // ---- record reads

    public double feature(int slot, int d) {
        // Expects slot below size and d below dims.
        return feat[slot >> SHIFT][(slot & MASK) * dims + d];
    }

    public void features(int slot, double[] out) {
        float[] fa = feat[slot >> SHIFT];
        int b = (slot & MASK) * dims;
        for (int d = 0; d < dims; d++) out[d] = fa[b + d];
    }

    public double gfLo(int slot) { return lo[slot >> SHIFT][slot & MASK]; }

    public double gfHi(int slot) { return hi[slot >> SHIFT][slot & MASK]; }

    public boolean isReal(int slot) { return real[slot >> SHIFT][slot & MASK]; }

    public int round(int slot) { return round[slot >> SHIFT][slot & MASK]; }

    public int time(int slot) { return time[slot >> SHIFT][slot & MASK]; }
}
