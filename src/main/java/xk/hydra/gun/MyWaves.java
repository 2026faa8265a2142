package xk.hydra.gun;

import robocode.Bullet;

import xk.hydra.state.Timeline;
import xk.hydra.state.World;

/**
 * Our own waves: a bounded pool stepped every tick against the enemy's timeline, with the
 * real bullets' outcomes checked against their events.
 */
public final class MyWaves {

    public static final int MAX = 128;

    private static final int MAX_AGE = 160;

    private final MyWave[] active = new MyWave[MAX];
    private final MyWave[] free = new MyWave[MAX];
    private int count, freeCount, serial;
    private final HitGeom geom = new HitGeom();

    /** Told of every wave that passes. */
    private Listener listener;

    // ── check counters ──
    /** Real-bullet outcomes that disagreed with the simulation, agreed, or could not be checked. */
    public int mismatches, checked, unchecked;
    /** Waves that have passed the enemy. */
    public int passedCount;
    /** Passed waves that were tainted. */
    public int taintedCount;
    /** Waves evicted because the pool was full. */
    public int overflow;
    /** Real waves released unpassed with a hit or missed event. */
    public int realUnpassed;
    /** … of which the event was a hit. */
    public int realUnpassedHits;
    public int realVirtualDisagree;

    public void setListener(Listener l) { listener = l; }

    /** Notified when a wave passes. */
    public interface Listener {
        void onWavePassed(MyWave w);
    }

    public MyWaves() { for (int i = 0; i < MAX; i++) free[i] = new MyWave(); freeCount = MAX; }

    // ── collection ─────────────────────────────────────────
    public int count() { return count; }

    public MyWave get(int i) { return active[i]; }

    /** Per-round reset: recycle every wave, counting real ones never checked. */
    public void roundStart() {
        for (int i = count - 1; i >= 0; i--) {
            if (active[i].real && !active[i].realChecked) unchecked++;
            release(i);
        }
    }

    /** Fresh counters for a battle. */
    public void resetCounters() { mismatches = checked = unchecked = passedCount = taintedCount = overflow = realUnpassed = realUnpassedHits = realVirtualDisagree = 0; }

    /**
     * Allocate a wave. When the pool is full the oldest virtual wave is evicted, or the oldest
     * real one when there is no virtual wave, and the eviction is counted in {@link #overflow}.
     */
    public MyWave create(double originX, double originY, long fireTime, double power) {
        if (freeCount == 0) {
            int v = -1;
            for (int i = 0; i < count; i++)
                if (!active[i].real && (v < 0 || active[i].fireTime < active[v].fireTime)) v = i;
            // Only real waves left: evict the oldest.
            if (v < 0) {
                v = 0;
                for (int i = 1; i < count; i++)
                    if (active[i].fireTime < active[v].fireTime) v = i;
                if (!active[v].realChecked) unchecked++;
            }
            overflow++;
            release(v);
        }
        MyWave w = free[--freeCount];
        w.start(++serial, originX, originY, fireTime, power);
        active[count++] = w;
        return w;
    }

    private void release(int i) {
        MyWave w = active[i]; w.active = false; w.bullet = null;
        active[i] = active[--count]; active[count] = null;
        free[freeCount++] = w;
    }

    /** The real wave bound to our bullet, or {@code null}. */
    public MyWave find(Bullet b) {
        if (b == null) return null;
        for (int i = 0; i < count; i++) {
            MyWave w = active[i];
            if (w.real && w.bullet != null && b.equals(w.bullet)) return w;
        }
        return null;
    }

    /** Detach the real bullet from a wave; the wave carries on as a tainted virtual one. */
    public void unfire(MyWave w) { w.real = false; w.bullet = null; w.realState = MyWave.FLYING; w.realEndTime = -1; w.realEvent = MyWave.EV_NONE; w.tainted = true; }

    // ── per-tick movement ────────────────────────────────

    /**
     * Step a wave's real bullet up to the current tick (or the tick before the enemy's
     * death) until it hits or reaches a wall.
     */
    public void followReal(MyWave w, World wd) {
        if (!w.real || !wd.enemyKnown) return;                   // no known enemy → stays unsettled
        Timeline et = wd.enemy;
        long end = wd.enemyAlive ? wd.time : wd.enemyDeathTime - 1;
        while (w.realNextK <= end && w.realState == MyWave.FLYING
                && (!w.passed || w.realNextK < w.nextK)) {
            long k = w.realNextK;
            if (!et.isReal(k)) w.tainted = true;
            int ix = et.idx(k);
            w.stepReal(k, et.x[ix], et.y[ix], wd.fieldW, wd.fieldH);
        }
    }

    /**
     * Advance every active wave to {@code wd.time}: step it against the enemy, settle and check
     * its real bullet, report a newly passed wave, and recycle finished or stale ones.
     */
    public void update(World wd) {
        long t = wd.time;
        // Missed turns, skipped events or a late command leave gaps in what the waves saw.
        boolean batched = wd.missedTurns > 0 || wd.skippedEvents > 0 || wd.lateCommand;
        Timeline et = wd.enemy;
        for (int i = count - 1; i >= 0; i--) {
            MyWave w = active[i];
            if (batched) w.tainted = true;
            if (wd.enemyKnown && wd.enemyAlive)
                while (w.nextK <= t && !w.passed) {
                    long k = w.nextK; int ix = et.idx(k);
                    w.step(k, et.x[ix], et.y[ix], et.isReal(k), geom, wd.fieldW, wd.fieldH);
                }

            if (w.real) {
                followReal(w, wd);
                check(w, wd);
            }

            if (w.passed && !w.learned) {
                w.learned = true;
                passedCount++;
                if (w.tainted) taintedCount++;
                if (listener != null) listener.onWavePassed(w);
            }
            // A real wave stays until it is checked and passed (or the enemy is dead), or it grows
            // too old; a virtual one goes once passed, too old, or the enemy is dead.
            boolean recycle = wd.time - w.fireTime > MAX_AGE;
            if (w.real) {
                if (w.realChecked && (w.passed || !wd.enemyAlive) || recycle) {
                    if (!w.realChecked) unchecked++;
                    if (!w.passed && w.realEvent != MyWave.EV_NONE && w.realEvent != MyWave.EV_COLLISION) {
                        realUnpassed++;
                        if (w.realEvent == MyWave.EV_HIT) realUnpassedHits++;
                    }
                    release(i);
                }
            } else if (w.passed || recycle || !wd.enemyAlive) {
                release(i);
            }
        }
    }

    public void roundEnd() {}

    /** Record a bullet event on a real wave; only the first one is kept. */
    public void onEvent(MyWave w, byte ev, long t) {
        if (w.realEvent != MyWave.EV_NONE) return;
        w.realEvent = ev; w.realEventTime = t;
    }

    /**
     * Check a real bullet's simulated outcome against its event, once. Tainted waves are
     * counted as unchecked.
     */
    private void check(MyWave w, World wd) {
        if (w.realChecked) return;
        long t = wd.time;
        if (w.realEvent != MyWave.EV_NONE) {
            w.realChecked = true;
            if (w.tainted) {
                unchecked++;
                return;
            }
            long ev = w.realEventTime;
            boolean visualHit = w.realState == MyWave.HIT;
            if (w.realEvent == MyWave.EV_HIT) {
                if (!visualHit || w.realEndTime != ev) mismatch(w, t, "hit event");
                else checked++;
            } else if (w.realEvent == MyWave.EV_MISSED) {
                // A simulated hit on the tick the enemy died cannot be verified.
                if (visualHit && !wd.enemyAlive && w.realEndTime == wd.enemyDeathTime) unchecked++;
                else if (visualHit || w.realState == MyWave.WALL && w.realEndTime != ev)
                    mismatch(w, t, "missed event");
                else checked++;
            } else {
                if (visualHit && w.realEndTime < ev) mismatch(w, t, "collision event");
                else checked++;
            }
            return;
        }
        if (w.realState != MyWave.HIT || w.realEndTime > t) return;   // no event, simulated hit not due yet
        w.realChecked = true;
        if (w.tainted) {
            unchecked++;
        } else if (wd.enemyAlive && !wd.dead) mismatch(w, t, "no event for the expected hit");
        else unchecked++;
    }

    private void mismatch(MyWave w, long t, String kind) {
        mismatches++;
        lastMismatch = kind + " t=" + t + " fireTime=" + w.fireTime + " event=" + w.realEvent + "@" + w.realEventTime
                + " state=" + w.realState + "@" + w.realEndTime
                + " angle=" + w.realAngle + " ox=" + w.originX + " oy=" + w.originY
                + " speed=" + w.speed + " off=[" + w.offLo + "," + w.offHi + "] direct=" + w.directAngle;
    }
    public String lastMismatch;
}
