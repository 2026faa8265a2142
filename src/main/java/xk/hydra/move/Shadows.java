package xk.hydra.move;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.Event;

import xk.hydra.Brain;
import xk.hydra.core.BulletGeom;
import xk.hydra.core.Field;
import xk.hydra.core.U;
import xk.hydra.state.EnemyWave;
import xk.hydra.state.EnemyWaves;
import xk.hydra.state.MyBullets;

/**
 * Tracks own bullets in flight and maintains the shadow intervals they cast on enemy waves.
 * Shadows are updated incrementally: a new, changed or ended bullet only appends, removes or
 * rebuilds its own intervals on the waves whose profile is already built.
 */
public final class Shadows {

    // ---- own bullet set ----
    private static final int MAX = 64;
    /**
     * Matched against the source list by reference each tick; a slot whose bullet is gone from the
     * list counts as vanished.
     */
    private final Bullet[] ref = new Bullet[MAX];      // identity anchor (dead-bullet detection)
    private final int[] id = new int[MAX];             // shadowOwner tag; stable across compaction
    private final double[] ox = new double[MAX], oy = new double[MAX];
    private final double[] heading = new double[MAX];
    private final double[] speed = new double[MAX];
    private final long[] fireTime = new long[MAX];
    private final long[] end = new long[MAX];          // predicted tick the bullet reaches the enemy; MAX_VALUE if none
    private final boolean[] dead = new boolean[MAX];
    private final long[] deadTime = new long[MAX];
    private int count;
    /**
     * Only ever incremented, never reset, so a tag is never reused and removing one bullet's
     * intervals by tag cannot hit another bullet's.
     */
    private int nextId = 1;

    // ---- scratch ----
    private static final double HALF_DIAG = 25.46;     // half the diagonal of a robot body
    private static final int TMP_MAX = 256;            // max shadow intervals per computation, 4 doubles each
    private static final int MAX_FLIGHT = 128;         // arrival-search horizon in ticks
    private static final int DEAD_KEEP = 3;            // ticks a dead bullet's slot is kept before it is dropped
    private final double[] tmp = new double[4 * TMP_MAX];
    private long now;
    private double cx, cy, ex, ey, evx, evy;
    private boolean enemyAlive;

    public int calls, stored, dropped, unreachable, late, rebuilds, endChanges, unknownDeaths;
    /** Duration in nanoseconds of the most recent {@link #update} call. */
    public long nsLast;

    /**
     * Clearing the references lets no bullet from the previous round match a slot; nextId is kept
     * so tags stay unique across rounds.
     */
    public void roundStart() { count = 0; rr = 0; for (int i = 0; i < MAX; i++) ref[i] = null; }
    public int size() { return count; }
    public int aliveCount() { int n = 0; for (int i = 0; i < count; i++) if (!dead[i]) n++; return n; }

    /** Predicted end tick of bullet slot {@code i}. */
    public long end(int i) { return end[i]; }

    /** Re-predictions skipped because the tick deadline was reached. */
    public int repredictSkipped;

    /** @return the tag of slot {@code i}. */
    int idAt(int i) { return id[i]; }

    /** Overrides the predicted end tick of one slot. */
    void forceEnd(int i, long t) { end[i] = t; }

    /** Refreshes the bullet set and the shadows on built waves, without a deadline. */
    public void update(Brain b, double px, double py, double exx, double exy, double vx, double vy) {
        update(b, px, py, exx, exy, vx, vy, Long.MAX_VALUE);
    }

    /**
     * Refreshes the bullet set and the shadows on built waves. {@code deadline} is a
     * {@link System#nanoTime()} value past which the per-tick re-prediction is skipped.
     */
    public void update(Brain b, double px, double py, double exx, double exy, double vx, double vy, long deadline) {
        long t0 = System.nanoTime();
        now = b.world.time; cx = px; cy = py; ex = exx; ey = exy; evx = vx; evy = vy;
        enemyAlive = b.world.enemyAlive;
        MyBullets src = b.myBullets;
        EnemyWaves waves = b.enemyWaves;

        // match tracked slots against the current bullet list
        for (int i = 0; i < src.count; i++) seen[i] = false;
        // Walks backwards because drop moves the last slot into i, and that slot has already been
        // visited.
        for (int i = count - 1; i >= 0; i--) {
            if (dead[i]) {
                // dead slots linger a few ticks before they are dropped
                if (now - deadTime[i] > DEAD_KEEP) drop(i);
                continue;
            }
            int j = src.indexOf(ref[i]);
            if (j < 0) died(i, b, waves);
            else {
                seen[j] = true;
                // A changed origin, heading or fire time means the source data was corrected, so
                // the prediction and every interval of this bullet are redone.
                if (src.fireTime[j] != fireTime[i] || src.ox[j] != ox[i] || src.oy[j] != oy[i]
                        || src.heading[j] != heading[i]) {
                    take(i, src, j);
                    end[i] = predictEnd(i);
                    rebuildOwner(i, waves);
                }
            }
        }

        // untracked bullets become new slots
        for (int j = 0; j < src.count; j++) {
            // Beyond MAX slots a bullet stays untracked and is offered again next tick while it
            // stays unseen.
            if (seen[j] || count >= MAX) continue;
            int i = count++;
            // Takes a fresh tag here, so intervals left on waves by an earlier slot at this index
            // are never confused with this bullet.
            ref[i] = src.bullet[j]; id[i] = nextId++; dead[i] = false;
            take(i, src, j);
            end[i] = predictEnd(i);
            addOwner(i, waves);
        }

        // re-predict one slot per tick, round robin, unless the deadline has passed
        if (count > 0 && System.nanoTime() > deadline) {
            repredictSkipped++;
        } else if (count > 0) {
            // Drops can shrink count below the cursor.
            if (rr >= count) rr = 0;
            int i = rr++;
            if (!dead[i]) {
                long e = predictEnd(i);
                if (e != end[i]) { end[i] = e; endChanges++; rebuildOwner(i, waves); }
            }
        }
        nsLast = System.nanoTime() - t0;
    }

    /**
     * Sized to the source capacity; src.count must never exceed MyBullets.MAX.
     */
    private final boolean[] seen = new boolean[MyBullets.MAX];
    private int rr;

    private void take(int i, MyBullets src, int j) {
        ox[i] = src.ox[j]; oy[i] = src.oy[j]; heading[i] = src.heading[j]; speed[i] = src.speed[j];
        fireTime[i] = src.fireTime[j];
    }

    /** Compacts {@code i} away: the last bullet takes its place, the new array tail is cleared. */
    private void drop(int i) {
        // Does not touch wave intervals; callers that want the shadows gone call removeOwner
        // first.
        int last = --count;
        ref[i] = ref[last]; id[i] = id[last]; ox[i] = ox[last]; oy[i] = oy[last]; heading[i] = heading[last];
        speed[i] = speed[last]; fireTime[i] = fireTime[last]; end[i] = end[last];
        dead[i] = dead[last]; deadTime[i] = deadTime[last];
        ref[last] = null;
    }

    /** A tracked bullet vanished: its end tick is taken from this tick's bullet events. */
    private void died(int i, Brain b, EnemyWaves waves) {
        // Negative means no event matched; event times are never negative.
        long deathTime = -1;
        for (int e = 0; e < b.eventCount; e++) {
            Event ev = b.events[e];
            if (ev instanceof BulletHitEvent) {
                if (same(((BulletHitEvent) ev).getBullet(), ref[i])) { deathTime = ev.getTime(); break; }
            } else if (ev instanceof BulletMissedEvent) {
                if (same(((BulletMissedEvent) ev).getBullet(), ref[i])) { deathTime = ev.getTime(); break; }
            } else if (ev instanceof BulletHitBulletEvent
                    && same(((BulletHitBulletEvent) ev).getBullet(), ref[i])) {
                // a bullet-bullet collision ends the shadow one tick before the event
                deathTime = ev.getTime() - 1;
                break;
            }
        }
        // no matching event: remove its shadows and drop the slot right away
        if (deathTime < 0) {
            unknownDeaths++;
            removeOwner(i, waves);
            drop(i);
            return;
        }
        // The slot stays for DEAD_KEEP ticks with its real end tick, so waves built in that time
        // still get this bullet's shadows through build.
        dead[i] = true;
        deadTime[i] = now;
        if (deathTime != end[i]) {
            end[i] = deathTime;
            rebuildOwner(i, waves);
        }
    }

    private static boolean same(Bullet a, Bullet b) {
        // The equals fallback also matches an event whose Bullet is a different object for the
        // same bullet.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * First tick at which the bullet's path crosses the box around the linearly extrapolated
     * enemy (grown by a per-tick slack), or {@code MAX_VALUE} if it leaves the field first,
     * the enemy is dead, or nothing is hit within {@link #MAX_FLIGHT} ticks.
     */
    long predictEnd(int i) {
        if (!enemyAlive) return Long.MAX_VALUE;
        double vx = speed[i] * Math.sin(heading[i]);
        double vy = speed[i] * Math.cos(heading[i]);
        // Starts one tick after the later of now and fireTime; bx,by is the position at tick k-1.
        // Example: fireTime 100, now 105 gives k = 106 and bx = ox + 5 * vx.
        long k = (now > fireTime[i] ? now : fireTime[i]) + 1;
        double bx = ox[i] + (k - 1 - fireTime[i]) * vx, by = oy[i] + (k - 1 - fireTime[i]) * vy;
        for (int n = 0; n < MAX_FLIGHT; n++, k++) {
            double nx = bx + vx, ny = by + vy;
            // the bullet leaves the field before hitting anything
            if (nx - 3.0 <= 0.0 || ny - 3.0 <= 0.0 || nx + 3.0 >= Field.W || ny + 3.0 >= Field.H) {
                return Long.MAX_VALUE;
            }
            // Ticks from now to the start of this segment; the enemy is extrapolated that far and
            // clamped 18 px, half a robot's width, from the walls.
            long dt = k - 1 - now;
            double px = U.clamp(ex + dt * evx, 18.0, Field.W - 18.0);
            double py = U.clamp(ey + dt * evy, 18.0, Field.H - 18.0);
            double slack = MoveConfig.SHADOW_SLACK_PX + MoveConfig.SHADOW_SLACK_PER_TICK * dt;
            // Slack is clamped to [0, SHADOW_SLACK_MAX], so the box half-side stays between 18 and
            // 18 + SHADOW_SLACK_MAX.
            if (slack > MoveConfig.SHADOW_SLACK_MAX) slack = MoveConfig.SHADOW_SLACK_MAX;
            if (slack < 0.0) slack = 0.0;
            double half = 18.0 + slack;
            if (segmentHitsBox(bx, by, nx, ny, px - half, py - half, 2.0 * half)) return k;
            bx = nx; by = ny;
        }
        return Long.MAX_VALUE;
    }

    /**
     * Cohen-Sutherland test whether the segment (x0,y0)-(x1,y1) touches the square with corner
     * (bx,by) and side {@code size}.
     */
    static boolean segmentHitsBox(double x0, double y0, double x1, double y1, double bx, double by, double size) {
        int code1 = outcode(x1, y1, bx, by, size);
        // An end point inside the box is a hit without clipping.
        if (code1 == 0) return true;
        for (int n = 0; n < 8; n++) {
            int code0 = outcode(x0, y0, bx, by, size);
            if (code0 == 0) return true;
            // Both points beyond the same edge, so no crossing. This check also rules out the zero
            // divisors below: a vertical segment left or right of the box has that bit on both
            // points.
            if ((code0 & code1) != 0) return false;
            // Bit 1 is left, 4 right, 2 below, 8 above.
            if ((code0 & 5) != 0) {
                // left or right of the box: clip to the vertical edge
                double edge = bx;
                if ((code0 & 4) != 0) edge += size;
                y0 += (edge - x0) * (y1 - y0) / (x1 - x0);
                x0 = edge;
            } else {
                // below or above the box: clip to the horizontal edge
                double edge = by;
                if ((code0 & 8) != 0) edge += size;
                x0 += (edge - y0) * (x1 - x0) / (y1 - y0);
                y0 = edge;
            }
        }
        // The loop is bounded; a segment still unresolved after 8 clips counts as a hit.
        return true;
    }

    private static int outcode(double x, double y, double bx, double by, double size) {
        int code = 0;
        if (x < bx) code |= 1;
        else if (x > bx + size) code |= 4;
        if (y < by) code |= 2;
        else if (y > by + size) code |= 8;
        return code;
    }

    // ---- interval store ----

    /** Whether the wave's profile already holds shadows for its current revision. */
    private static boolean built(EnemyWave w) {
        return w.moverData instanceof DangerProfile
                && ((DangerProfile) w.moverData).shadowRevision == w.revision;
    }

    /** Builds all shadows of the tracked bullets onto one wave. */
    public void build(EnemyWave w, DangerProfile pr) {
        // Recomputes from scratch over every slot, dead ones included, then stamps the revision so
        // later incremental edits apply to this wave.
        w.shadowCount = 0;
        for (int i = 0; i < count; i++) append(w, pr, i);
        pr.shadowRevision = w.revision;
    }

    private void addOwner(int i, EnemyWaves waves) {
        for (int k = 0; k < waves.count; k++) {
            EnemyWave w = waves.wave[k];
            if (w.active && built(w)) append(w, (DangerProfile) w.moverData, i);
        }
    }

    private void removeOwner(int i, EnemyWaves waves) {
        for (int k = 0; k < waves.count; k++) {
            EnemyWave w = waves.wave[k];
            if (w.active && built(w)) remove(w, (DangerProfile) w.moverData, id[i]);
        }
    }

    private void rebuildOwner(int i, EnemyWaves waves) {
        rebuilds++;
        for (int k = 0; k < waves.count; k++) {
            EnemyWave w = waves.wave[k];
            if (w.active && built(w)) {
                DangerProfile pr = (DangerProfile) w.moverData;
                remove(w, pr, id[i]);
                append(w, pr, i);
            }
        }
    }

    /**
     * Whether a shadow of the given kind, valid from tick {@code vend}, still comes before the
     * wave can reach us.
     */
    boolean inTime(EnemyWave w, int kind, long vend) {
        long vk = validK(kind, vend);
        if (MoveConfig.SHADOW_EXACT) return vk <= latestFirstTouch(w);
        // conservative: the wave must not reach us even if we close in at full speed
        long rem = vk - 1 - now;
        // Wave radius at tick vk against the current distance, minus half a robot diagonal and 8
        // px, full robot speed, for each tick still to come.
        return (vk - w.fireTime) * w.speed
                < U.dist(w.originX, w.originY, cx, cy) - HALF_DIAG
                  - 8.0 * (rem > 0 ? rem : 0);
    }

    /**
     * Latest tick the wave can first touch us if we move straight away from its origin at full
     * speed; never earlier than {@code now}.
     */
    long latestFirstTouch(EnemyWave w) {
        double dist = U.dist(w.originX, w.originY, cx, cy);
        double closing = w.speed - 8.0;
        // Solves (t + 1 - fireTime) * speed = dist - 18 + 8 * (t - now) for t. The 1e-9 keeps an
        // exact integer from rounding up a tick.
        long t = (long) Math.ceil((dist - 18.0 - 8.0 * now - (1L - w.fireTime) * w.speed) / closing - 1e-9);
        return t > now ? t : now;
    }

    /** Tick from which a shadow of the given kind counts; kind 3 counts one tick earlier. */
    static long validK(int kind, long vend) {
        return kind == 3 ? vend - 1 : vend;
    }

    /** Removes the intervals of one bullet by tag; compacts in place. */
    static void remove(EnemyWave w, DangerProfile pr, int owner) {
        int j = w.shadowCount;
        // Backwards so the interval swapped in from the tail has already been checked; the order
        // of intervals is not kept.
        for (int k = j - 1; k >= 0; k--) {
            if (pr.shadowOwner[k] != owner) continue;
            j--;
            w.shadowLo[k] = w.shadowLo[j]; w.shadowHi[k] = w.shadowHi[j];
            w.shadowWeight[k] = w.shadowWeight[j];
            pr.shadowOwner[k] = pr.shadowOwner[j];
            pr.shadowTurn[k] = pr.shadowTurn[j];
            pr.shadowValid[k] = pr.shadowValid[j];
        }
        w.shadowCount = j;
    }

    /** Computes the shadows of bullet slot {@code i} on a wave and stores them. */
    private void append(EnemyWave w, DangerProfile pr, int i) {
        int n = BulletGeom.shadows(w.originX, w.originY, w.speed, w.fireTime, ox[i], oy[i],
                heading[i], speed[i], fireTime[i], end[i], fireTime[i] + 1, Long.MAX_VALUE, tmp, TMP_MAX);
        calls++;
        for (int k = 0; k < n; k++) {
            int b = k * 4;
            // BulletGeom.shadows packs each interval as lo, hi, kind, turn.
            store(w, pr, tmp[b], tmp[b + 1], (int) tmp[b + 2], id[i], (long) tmp[b + 3]);
        }
    }

    /** Stores one shadow interval unless it is too late, empty, outside the GF range or the wave is full. */
    private void store(EnemyWave w, DangerProfile pr, double lo, double hi, int kind, int owner, long turn) {
        if (!inTime(w, kind, turn)) {
            late++;
            return;
        }
        // Kind 1 weighs 1.0; every other kind weighs 0.5.
        double weight = kind == 1 ? 1.0 : 0.5;
        double base = w.directAngle;
        // The start is normalized around directAngle and the end capped just short of base + PI,
        // so an interval never wraps. Example: base 0, lo 3.0, hi 3.3 gives a0 3.0 and a1 PI -
        // 1e-9.
        double a0 = base + U.normRel(lo - base);
        double a1 = a0 + (hi - lo);
        double cap = base + Math.PI - 1e-9;
        if (a1 > cap) a1 = cap;
        // Also rejects NaN edges.
        if (!(a1 > a0)) return;
        double g0 = w.gf(a0), g1 = w.gf(a1);
        double gMin = g0 < g1 ? g0 : g1;
        double gMax = g0 < g1 ? g1 : g0;
        if (gMax < -MoveConfig.SHADOW_GF_LIMIT || gMin > MoveConfig.SHADOW_GF_LIMIT) {
            unreachable++;
            return;
        }
        // Capacity is checked last, so late, unreachable and dropped are counted apart.
        int n = w.shadowCount;
        // capacity of the wave's shadow arrays
        if (n >= EnemyWave.MAX_SHADOWS) {
            dropped++;
            return;
        }
        w.shadowLo[n] = a0;
        w.shadowHi[n] = a1;
        w.shadowWeight[n] = weight;
        pr.shadowOwner[n] = owner;
        pr.shadowTurn[n] = turn;
        pr.shadowValid[n] = validK(kind, turn);
        w.shadowCount = n + 1;
        stored++;
    }

    /**
     * Highest shadow weight covering the given angle on this wave. With exact shadows and a
     * current profile, only intervals already valid at tick {@code now} count.
     */
    public static double weightAt(EnemyWave w, DangerProfile pr, double angle, long now) {
        double gf = w.gf(angle);
        double best = 0;
        // Without exact shadows or a current profile, every stored interval counts whatever its
        // valid tick.
        boolean tagged = MoveConfig.SHADOW_EXACT && pr != null && pr.shadowRevision == w.revision;
        for (int i = 0; i < w.shadowCount; i++) {
            if (tagged && pr.shadowValid[i] > now) continue;
            // the GF mapping may reverse the order of the stored edges
            double lo = w.gf(w.shadowLo[i]), hi = w.gf(w.shadowHi[i]);
            if (lo > hi) { double t = lo; lo = hi; hi = t; }
            if (gf >= lo && gf <= hi && w.shadowWeight[i] > best) best = w.shadowWeight[i];
        }
        return best;
    }
}
