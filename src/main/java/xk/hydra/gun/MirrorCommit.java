package xk.hydra.gun;

import xk.hydra.core.PState;

/**
 * A committed stack of movement commands taken from a planned path. The plan is aborted
 * as soon as the live position departs from the planned one.
 */
public final class MirrorCommit {

    public static final int MAX = 160;
    private static final double STATE_EPS = 1e-6;

    public final double[] turn = new double[MAX];
    public final double[] dist = new double[MAX];
    public final double[] maxVel = new double[MAX];
    /** Start coordinates indexed by local command tick, plus the end coordinate. */
    public final double[] x = new double[MAX + 1];
    public final double[] y = new double[MAX + 1];

    public long start = Long.MIN_VALUE;
    public int len;
    public long moverTime = Long.MIN_VALUE;
    public boolean everAttached;

    public int roundCommits;
    public int roundTicks;
    public int roundAborts;
    public int roundShots;

    public void roundStart() {
        start = Long.MIN_VALUE;
        len = 0;
        moverTime = Long.MIN_VALUE;
        roundCommits = roundTicks = roundAborts = roundShots = 0;
    }

    /** True if the mover asked for a command at this tick or the one before. */
    public boolean moverAttached(long time) {
        return moverTime >= time - 1;
    }

    public boolean covers(long time) {
        return len > 0 && time >= start && time < start + len;
    }

    public long last() {
        return len > 0 ? start + len - 1 : Long.MIN_VALUE;
    }

    public void abort() {
        if (len > 0) roundAborts++;
        len = 0;
    }

    public void set(SelfPath p, long tick, int requestedLen) {
        len = Math.min(Math.min(requestedLen, p.count - 1), MAX);
        start = tick + 1;
        if (len < 0) len = 0;
        for (int i = 0; i < len; i++) {
            turn[i] = p.cmdTurn[i];
            dist[i] = p.cmdDist[i];
            maxVel[i] = p.cmdVel[i];
            x[i] = p.x[i];
            y[i] = p.y[i];
        }
        x[len] = p.x[len];
        y[len] = p.y[len];
        if (len > 0) roundCommits++;
    }

    /** @return true and fills ds when the exact stored stack can still move from live state. */
    public boolean command(long time, PState live, double[] ds) {
        moverTime = time;
        everAttached = true;
        if (!covers(time)) return false;
        int index = (int) (time - start);
        if (Math.abs(live.x - x[index]) > STATE_EPS
                || Math.abs(live.y - y[index]) > STATE_EPS) {
            abort();
            return false;
        }
        ds[0] = turn[index];
        ds[1] = dist[index];
        ds[2] = maxVel[index];
        roundTicks++;
        return true;
    }
}
