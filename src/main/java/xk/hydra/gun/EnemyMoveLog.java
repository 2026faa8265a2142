package xk.hydra.gun;

/**
 * Append-only log of the enemy's scanned states with the gun features of each tick, for the
 * play-it-forward gun. Paged like {@link GunLog}, so entry indices stay valid. Consecutive
 * entries share a run id only when they are the same round and consecutive ticks; a missed
 * scan or a new round starts a new run.
 */
public final class EnemyMoveLog {
    private static final int SHIFT = 10;
    private static final int PAGE = 1 << SHIFT;
    private static final int MASK = PAGE - 1;

    private final int dims;
    private float[][] feat = new float[64][];
    private double[][] x = new double[64][], y = new double[64][], heading = new double[64][];
    private int[][] run = new int[64][];
    private int pages, size;
    private int runId = -1, lastRound;
    private long lastTime;

    public EnemyMoveLog(int dims) {
        this.dims = dims;
    }

    public int size() { return size; }

    /** Appends one scanned state and copies its features; the velocity is not kept (nothing
     *  reads it back). */
    public void add(double ex, double ey, double eh, double ev, int round, long time, double[] features) {
        int p = size >> SHIFT, i = size & MASK;
        if (p == pages) newPage();
        if (size == 0 || round != lastRound || time != lastTime + 1) runId++;
        lastRound = round;
        lastTime = time;
        x[p][i] = ex;
        y[p][i] = ey;
        heading[p][i] = eh;
        run[p][i] = runId;
        float[] fa = feat[p];
        int b = i * dims;
        for (int d = 0; d < dims; d++) fa[b + d] = (float) features[d];
        size++;
    }

    private void newPage() {
        if (pages == feat.length) {
            int n = pages * 2;
            feat = java.util.Arrays.copyOf(feat, n);
            x = java.util.Arrays.copyOf(x, n);
            y = java.util.Arrays.copyOf(y, n);
            heading = java.util.Arrays.copyOf(heading, n);
            run = java.util.Arrays.copyOf(run, n);
        }
        feat[pages] = new float[PAGE * dims];
        x[pages] = new double[PAGE];
        y[pages] = new double[PAGE];
        heading[pages] = new double[PAGE];
        run[pages] = new int[PAGE];
        pages++;
    }

    /** Run id of entry i; ids never decrease along the log. */
    public int run(int i) { return run[i >> SHIFT][i & MASK]; }

    public double x(int i) { return x[i >> SHIFT][i & MASK]; }

    public double y(int i) { return y[i >> SHIFT][i & MASK]; }

    public double heading(int i) { return heading[i >> SHIFT][i & MASK]; }

    public void features(int i, double[] out) {
        float[] fa = feat[i >> SHIFT];
        int b = (i & MASK) * dims;
        for (int d = 0; d < dims; d++) out[d] = fa[b + d];
    }
}
