/*
 * Keeps a fixed pool of enemy waves and moves them forward one tick per update. Ledger refutations
 * and fire hypotheses create or drop waves, and bullet-hit and bullet-collision events are traced
 * back to the wave that fired them. Live waves are swept against our recorded positions until they
 * pass, and passed waves are dropped once they can no longer reach the farthest field corner. The
 * pool array holds live waves at the front, passed waves after them and free slots at the end, and
 * every move keeps that split. Listener exceptions are held, and the first is rethrown only after
 * the whole update or hand-over has run.
 */
package xk.hydra.state;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.Event;
import robocode.HitByBulletEvent;

import xk.hydra.Config;
import xk.hydra.core.Field;
import xk.hydra.core.Phys;
import xk.hydra.core.U;

/**
 * Owner of all enemy bullet waves: the single place where waves are created, aimed and removed.
 *
 * @see EnemyWave
 * @see EnergyLedger
 * @see EnemyGunHeat
 */
public final class EnemyWaves
{
    /**
     * Hit-source codes stored on a confirmed wave and passed to the listener: our robot was hit,
     * or our bullet met theirs.
     */
    public static final int HIT_ME = 0;
    public static final int BULLET_COLLISION = 1;
    public static final int MAX = 64;
    /**
     * When set, aim takes the origin from the enemy's recorded position one tick before the wave's
     * fire time, not from the wave origin.
     */
    public static boolean DIRECT_FROM_AIM_POSITIONS = true;
    /**
     * A traced-back bullet origin must lie within 1e-5 of a wave with a known origin, or within 24
     * units of one whose origin is estimated.
     */
    private static final double TOL_REAL = 1e-5;
    private static final double TOL_ESTIMATE = 24.0;
    /**
     * The number of flight ticks late() searches back along a bullet path.
     */
    private static final int MAX_FLIGHT = 100;

    /** Minimum probability for synthesising a predicted wave. */
    public static double MIN_PREDICTED_WEIGHT = 0.05;

    /**
     * Indices [0, count) hold live waves in creation order, [count, count + goneCount) hold passed
     * waves, and the remaining slots are inactive and reusable.
     */
    public final EnemyWave[] wave = new EnemyWave[MAX];
    public int count;
    public int goneCount;
    public int nextId = 1;
    public int nextGroup = 1;
    /**
     * The default power for predicted waves. It is updated by real waves and confirmations, and
     * reset only in battleStart, so it carries across rounds.
     */
    public double lastPower = 2.0;
    public int wavesReal, wavesHyp, wavesPred;
    public int wavesConfirmed, wavesRefuted, wavesPassed;
    public int hypConfirmed, bulletsUnmatched, bulletsWrongPower, wavesLate;
    public int powerFixed, originFixed;
    public int evicted;

    private EnemyWaveListener listener;
    private final Situation sit = new Situation();
    /**
     * The single forecast wave, if any; predict never creates a second one while this is set.
     */
    private EnemyWave predicted;
    /**
     * The first listener exception held by fail, rethrown at the end of update or handOver.
     */
    private RuntimeException pending;

    public EnemyWaves()
    {
        for (int i = 0; i < MAX; i++)
            wave[i] = new EnemyWave();
    }

    public void setListener(EnemyWaveListener listener)
    {
        this.listener = listener;
    }

    public EnemyWaveListener getListener()
    {
        return listener;
    }

    /** Moves all live waves from the current listener to {@code to}: removed from the old one, announced to the new one. */
    public void handOver(EnemyWaveListener to)
    {
        if (to == listener)
            return;
        EnemyWaveListener old = listener;
        // Passed waves are handed over too, not only live ones.
        int n = count + goneCount;
        if (old != null)
            for (int k = 0; k < n; k++)
            {
                EnemyWave w = wave[k];
                try
                {
                    old.onEnemyWaveRemoved(w);
                }
                catch (RuntimeException ex)
                {
                    fail(ex);
                }
                // moverData is cleared after the old listener has seen the removal, so the new
                // listener starts with none.
                w.moverData = null;
            }
        listener = to;
        if (to != null)
            for (int k = 0; k < n; k++)
                try
                {
                    to.onEnemyWave(wave[k]);
                }
                catch (RuntimeException ex)
                {
                    fail(ex);
                }
        // Rethrown only after both loops finish, so one failing callback cannot leave waves half
        // handed over.
        if (pending != null)
        {
            RuntimeException ex = pending;
            pending = null;
            throw ex;
        }
    }

    public void battleStart()
    {
        nextId = 1;
        nextGroup = 1;
        lastPower = 2.0;
    }

    /**
     * Clears the pool but keeps nextId, nextGroup and lastPower, which only battleStart resets.
     */
    public void roundStart(World w)
    {
        for (int i = 0; i < MAX; i++)
        {
            wave[i].active = false;
            wave[i].moverData = null;
        }
        count = 0;
        goneCount = 0;
        predicted = null;
        pending = null;
        wavesPred = wavesHyp = wavesReal = hypConfirmed = 0;
        wavesPassed = wavesRefuted = wavesConfirmed = 0;
        wavesLate = bulletsWrongPower = bulletsUnmatched = evicted = originFixed = powerFixed = 0;
    }

    public void update(World w, EnergyLedger led, Event[] evs, int n)
    {
        long t = w.time;
        // Group numbers come from the ledger, which allocates them.
        nextGroup = led.nextGroup;

        for (int i = 0; i < led.refCount; i++)
            refute(led, led.refGroup[i], led.refMember[i], t);

        // An observed fire hypothesis supersedes the forecast wave, which is removed before the
        // hypothesis waves are created.
        if (led.hypCount > 0)
        {
            if (predicted != null)
            {
                EnemyWave p = predicted;
                predicted = null;
                remove(p, "replaced", t);
            }
            for (int i = 0; i < led.hypCount; i++)
                create(w, led.hyp[i], t);
        }

        for (int i = 0; i < n; i++)
        {
            Event ev = evs[i];
            if (ev instanceof HitByBulletEvent)
                attribute(w, led, ((HitByBulletEvent)ev).getBullet(), t, HIT_ME);
            else if (ev instanceof BulletHitBulletEvent)
                attribute(w, led, ((BulletHitBulletEvent)ev).getHitBullet(), t, BULLET_COLLISION);
        }

        // Attribution runs before advance, so waves struck this tick are confirmed and removed
        // instead of swept. Expire runs last and only looks at passed waves.
        advance(w, t);
        predict(w, led, t);
        expire(t);

        if (pending != null)
        {
            RuntimeException ex = pending;
            pending = null;
            throw ex;
        }
    }

    public EnemyWave nearest(double x, double y, long t)
    {
        return nearest(x, y, t, 0.0);
    }

    /**
     * Looks only at live waves that have not yet gone beyond the point and weigh at least
     * minWeight, and returns the one with the fewest ticks left to reach it, or null.
     */
    public EnemyWave nearest(double x, double y, long t, double minWeight)
    {
        EnemyWave best = null;
        double bestEta = Double.POSITIVE_INFINITY;
        for (int i = 0; i < count; i++)
        {
            EnemyWave ew = wave[i];
            if (ew.weight < minWeight)
                continue;
            if (PreciseHit.beyond(ew.originX, ew.originY, ew.radius(t), x, y))
                continue;
            double eta = ew.ticksToReach(x, y, t);
            if (eta < bestEta)
            {
                bestEta = eta;
                best = ew;
            }
        }
        return best;
    }

    private void create(World w, FireHypothesis h, long t)
    {
        EnemyWave ew = alloc(t);
        ew.init(h.originX, h.originY, h.fireTime, h.power);
        // Group 0 marks a hypothesis that is already certain, so it becomes a REAL wave.
        ew.kind = (h.group == 0) ? EnemyWave.REAL : EnemyWave.HYPOTHESIS;
        ew.detectTime = t;
        ew.weight = h.weight;
        ew.group = h.group;
        ew.member = h.member;
        ew.powerTol = h.powerTol;
        ew.originReal = h.originReal;
        // Sweeping in advance starts at the fire tick.
        ew.nextK = h.fireTime;

        aim(w, ew);

        if (ew.kind == EnemyWave.REAL)
        {
            wavesReal++;
            // Only real waves update lastPower; hypotheses leave it alone.
            lastPower = ew.power;
        }
        else
            wavesHyp++;

        announce(ew);
    }

    /**
     * Takes the first free slot and swaps it with the first passed wave, so the new wave joins the
     * end of the live region. For example, with count 3 and goneCount 2, slot 5 receives wave[3]
     * and the new wave goes to index 3.
     */
    private EnemyWave alloc(long t)
    {
        if (count + goneCount >= MAX)
            evict(t);
        int slot = count + goneCount;
        EnemyWave x = wave[slot];
        wave[slot] = wave[count];
        wave[count] = x;
        count++;

        x.id = nextId++;
        x.active = true;
        x.confirmed = false;
        x.hitAngle = 0.0;
        x.hitSource = HIT_ME;
        x.revision = 0;
        x.passTime = -1L;
        x.shadowCount = 0;
        x.moverData = null;
        x.stance = false;
        x.group = 0;
        x.member = 0;
        x.weight = 1.0;
        x.powerTol = FireHypothesis.EXACT;
        x.originReal = true;
        return x;
    }

    /**
     * Frees one slot. It prefers the passed wave with the earliest fire time; if none has passed,
     * it drops wave[0], the oldest live wave.
     */
    private void evict(long t)
    {
        evicted++;
        if (goneCount > 0)
        {
            int v = count;
            for (int i = count; i < count + goneCount; i++)
                if (wave[i].fireTime < wave[v].fireTime)
                    v = i;
            remove(wave[v], null, t);
        }
        else
        {
            if (wave[0] == predicted)
                predicted = null;
            remove(wave[0], "expired", t);
        }
    }

    private void aim(World w, EnemyWave x)
    {
        // A wave is aimed from the situation one tick before it fires.
        long moveT = x.fireTime - 1L;
        double ox = x.originX, oy = x.originY;
        if (DIRECT_FROM_AIM_POSITIONS && !w.enemy.isEmpty())
        {
            int s = w.enemy.idx(moveT);
            ox = w.enemy.x[s];
            oy = w.enemy.y[s];
        }
        // sit is a shared scratch object, overwritten on every call and read by x.aim straight
        // away.
        w.situation(moveT, true, x.power, ox, oy, sit);
        x.aim(sit);
        x.computePreciseMea();
    }

    private void announce(EnemyWave ew)
    {
        Trace.w(ew.id, ew.kindName(), ew.detectTime, ew.fireTime, ew.originX, ew.originY, ew.power, ew.weight, ew.group);
        if (listener != null)
            try
            {
                listener.onEnemyWave(ew);
            }
            catch (RuntimeException ex)
            {
                fail(ex);
            }
    }

    /**
     * Only the first exception is kept; later ones are dropped.
     */
    private void fail(RuntimeException ex)
    {
        if (pending == null)
            pending = ex;
    }

    private int indexOf(EnemyWave x)
    {
        int n = count + goneCount;
        for (int i = 0; i < n; i++)
            if (wave[i] == x)
                return i;
        return -1;
    }

    /**
     * Ignores waves not in the pool or already inactive. Otherwise it moves the wave to the first
     * free slot and keeps the live and passed regions contiguous.
     */
    private void remove(EnemyWave x, String detail, long t)
    {
        int i = indexOf(x);
        if (i < 0 || !x.active)
            return;
        if (i < count)
        {
            for (int j = i; j < count - 1; j++)
                wave[j] = wave[j + 1];
            count--;
            // The last passed wave fills the hole left at the end of the live region. With count 4
            // and goneCount 2, removing live index 1 shifts 2 and 3 down, moves wave[5] to 3, and
            // puts x at 5.
            wave[count] = wave[count + goneCount];
            wave[count + goneCount] = x;
        }
        else
        {
            int last = count + goneCount - 1;
            wave[i] = wave[last];
            wave[last] = x;
            goneCount--;
        }
        x.active = false;
        if (x == predicted)
            predicted = null;
        if (detail != null)
            Trace.wx(x.id, detail, t);
        if (listener != null)
            try
            {
                listener.onEnemyWaveRemoved(x);
            }
            catch (RuntimeException ex)
            {
                fail(ex);
            }
        x.moverData = null;
    }

    /**
     * Returns the first hypothesis wave with this group and member in either region, or null.
     */
    private EnemyWave find(int group, int member)
    {
        int n = count + goneCount;
        for (int i = 0; i < n; i++)
        {
            EnemyWave e = wave[i];
            if (e.group == group && e.member == member && e.kind == EnemyWave.HYPOTHESIS)
                return e;
        }
        return null;
    }

    private void refute(EnergyLedger led, int group, int member, long t)
    {
        EnemyWave e = find(group, member);
        if (e == null || e.confirmed)
            return;
        wavesRefuted++;
        // A refuted wave that has already passed is removed without a trace line.
        remove(e, e.passed ? null : "refuted", t);
    }

    /**
     * Removes every other hypothesis wave in the confirmed wave's group; ungrouped waves have no
     * siblings.
     */
    private void removeSiblings(EnergyLedger led, EnemyWave ew, long t)
    {
        if (ew.group <= 0)
            return;
        for (int i = count + goneCount - 1; i >= 0; i--)
        {
            EnemyWave e = wave[i];
            if (e == ew || e.group != ew.group || e.kind != EnemyWave.HYPOTHESIS)
                continue;
            wavesRefuted++;
            remove(e, e.passed ? null : "confirmed-sibling", t);
            // remove reorders the array, so the scan restarts from the top after each removal.
            i = count + goneCount;
        }
    }

    /**
     * Projects the bullet back along its heading at its own speed to each unconfirmed,
     * non-predicted wave's origin, and picks the closest wave within tolerance. A wave whose power
     * is within tolerance beats any that is not.
     */
    private void attribute(World w, EnergyLedger led, Bullet b, long t, int source)
    {
        if (b == null)
            return;
        double hx = b.getX(), hy = b.getY();
        double hh = b.getHeadingRadians();
        double hp = b.getPower();
        double hs = Phys.bulletSpeed(hp);
        double shx = Math.sin(hh), chy = Math.cos(hh);

        EnemyWave best = null;
        EnemyWave alt = null;
        double bestD = Double.POSITIVE_INFINITY;
        double altD = Double.POSITIVE_INFINITY;
        double bestDp = Double.POSITIVE_INFINITY;
        double altDp = Double.POSITIVE_INFINITY;
        long ft = 0L;
        long altFt = 0L;

        int n = count + goneCount;
        for (int i = 0; i < n; i++)
        {
            EnemyWave ew = wave[i];
            if (ew.kind == EnemyWave.PREDICTED || ew.confirmed)
                continue;
            double tol = ew.originReal ? TOL_REAL : TOL_ESTIMATE;
            // A collision can be reported one or two ticks after the last move, so two flight
            // times are tried.
            int span = source == HIT_ME ? 1 : 2;
            for (int s = 0; s < span; s++)
            {
                long ftick = source == HIT_ME ? (t - ew.fireTime) : (t - 1L - s - ew.fireTime);
                if (ftick < 0L)
                    continue;
                // For example, a bullet at (300, 200) with heading 0, speed 14 and 10 ticks of
                // flight traces back to (300, 60).
                double ddx = ew.originX + ftick * hs * shx - hx;
                double ddy = ew.originY + ftick * hs * chy - hy;
                double d = Math.sqrt(ddx * ddx + ddy * ddy);
                if (d > tol)
                    continue;
                double dp = Math.abs(hp - ew.power);
                if (dp <= ew.powerTol + 1e-9)
                {
                    // Closer wins; at equal distance within 1e-9, the smaller power difference
                    // wins.
                    if (d < bestD - 1e-9 || (d <= bestD + 1e-9 && dp < bestDp))
                    {
                        bestD = d;
                        bestDp = dp;
                        best = ew;
                        ft = ftick;
                    }
                }
                else if (d < altD - 1e-9 || (d <= altD + 1e-9 && dp < altDp))
                {
                    altD = d;
                    altDp = dp;
                    alt = ew;
                    altFt = ftick;
                }
            }
        }

        // A wave with the wrong power is used only when none matches the power; it still counts as
        // unmatched.
        if (best == null && alt != null)
        {
            bulletsUnmatched++;
            bulletsWrongPower++;
            best = alt;
            ft = altFt;
            if (Trace.on())
                Trace.raw("WU", "t=" + t + " src=" + source + " p=" + hp + " h=" + hh + " x=" + hx + " y=" + hy
						+ " why=power id=" + best.id + " wp=" + best.power);
        }

        // With no wave at all, late() tries to build one from the enemy's recorded positions.
        if (best == null)
        {
            bulletsUnmatched++;
            late(w, led, hx, hy, hh, hp, hs, t, source);
            return;
        }

        // The origin passed on is the traced-back point, which confirm uses only if the wave's
        // origin was estimated.
        confirm(w, led, best, hx - ft * hs * shx, hy - ft * hs * chy, hh, hp, t, source);
    }

    /**
     * Marks the wave certain and corrects its power and estimated origin from the bullet,
     * re-aiming if either changed. It then tells the ledger and listener, and removes the wave and
     * its sibling hypotheses.
     */
    private void confirm(World w, EnergyLedger led, EnemyWave ew, double ox, double oy,
        double ha, double hp, long t, int source)
    {
        ew.confirmed = true;
        ew.hitAngle = ha;
        ew.hitSource = source;
        ew.weight = 1.0;

        boolean changed = false;
        if (hp != ew.power)
        {
            // Power is always overwritten, but only differences above 1e-6 count as fixes.
            if (Math.abs(hp - ew.power) > 1e-6)
                powerFixed++;
            ew.setPower(hp);
            changed = true;
        }
        if (!ew.originReal)
        {
            originFixed++;
            ew.originX = ox;
            ew.originY = oy;
            ew.originReal = true;
            changed = true;
        }
        if (changed)
        {
            aim(w, ew);
            ew.revision++;
        }

        wavesConfirmed++;
        if (ew.kind == EnemyWave.HYPOTHESIS)
            hypConfirmed++;
        lastPower = hp;

        led.confirmed(ew.group, ew.member, ew.fireTime, hp, t, w.coolingRate);
        Trace.wh(ew.id, ha, source == HIT_ME ? "hit" : "collision", t, hp);

        if (listener != null)
            try
            {
                listener.onEnemyWaveHit(ew, ha, source);
            }
            catch (RuntimeException ex)
            {
                fail(ex);
            }

        // Siblings are removed first, while ew is still in the pool.
        removeSiblings(led, ew, t);
        remove(ew, null, t);
    }

    /**
     * Walks back up to MAX_FLIGHT ticks along the bullet path, looking for a tick where the
     * enemy's recorded position matches the traced point. If found, it creates a real wave,
     * announces it and confirms it at once, so the wave is added and removed in one tick.
     */
    private void late(World w, EnergyLedger led, double hx, double hy, double hh, double hp,
        double hs, long t, int source)
    {
        double shx = Math.sin(hh), chy = Math.cos(hh);
        long bestT = -1L;
        double bepX = 0.0, bepY = 0.0, best = Double.POSITIVE_INFINITY;
        boolean bestReal = false;
        if (!w.enemy.isEmpty())
            for (int k = 0; k <= MAX_FLIGHT; k++)
            {
                double px = hx - k * hs * shx, py = hy - k * hs * chy;
                int span = source == HIT_ME ? 1 : 2;
                for (int s = 0; s < span; s++)
                {
                    long ft = source == HIT_ME ? (t - k) : (t - 1L - s - k);
                    if (ft < 0L || !w.enemy.has(ft))
                        continue;
                    boolean real = w.enemy.isReal(ft);
                    double d = U.dist(w.enemy.x(ft), w.enemy.y(ft), px, py);
                    // A match against a real recorded position beats any estimated one; among
                    // equals, the closer one wins.
                    if (d <= (real ? TOL_REAL : TOL_ESTIMATE) && (real && !bestReal || real == bestReal && d < best))
                    {
                        bestT = ft;
                        bepX = px;
                        bepY = py;
                        best = d;
                        bestReal = real;
                    }
                }
            }
        if (Trace.on())
            Trace.raw("WU", "t=" + t + " src=" + source + " p=" + hp + " h=" + hh + " x=" + hx + " y=" + hy
					+ " why=nowave ft=" + bestT + " real=" + (bestReal ? 1 : 0)
					+ " heat=" + led.gunHeat.heat);
        // If no tick matches, the bullet stays unmatched and no wave is made.
        if (bestT < 0L)
            return;
        wavesLate++;
        EnemyWave lw = alloc(t);
        lw.init(bepX, bepY, bestT, hp);
        lw.kind = EnemyWave.REAL;
        lw.detectTime = t;
        // Sweeping would start next tick, though confirm removes the wave first.
        lw.nextK = t + 1L;
        aim(w, lw);
        announce(lw);
        confirm(w, led, lw, bepX, bepY, hh, hp, t, source);
    }

    /**
     * For each live non-predicted wave, intersects every tick from nextK up to t with our recorded
     * position, stopping once the wave has passed. Passed waves move to the start of the passed
     * region.
     */
    private void advance(World w, long t)
    {
        int i = 0;
        while (i < count)
        {
            EnemyWave ew = wave[i];
            if (ew.kind == EnemyWave.PREDICTED)
            {
                i++;
                continue;
            }
            long k = ew.nextK;
            // A wave is never swept before its fire tick.
            if (k < ew.fireTime)
                k = ew.fireTime;
            Timeline mine = w.me;
            while (k <= t && !ew.passed)
            {
                int s = mine.idx(k);
                ew.intersect(k, mine.x[s], mine.y[s]);
                k++;
            }
            ew.nextK = k;
            if (!ew.passed)
            {
                i++;
                continue;
            }
            ew.passTime = t;
            wavesPassed++;
            // The live tail shifts down into the hole, so i is not advanced.
            for (int j = i; j < count - 1; j++)
                wave[j] = wave[j + 1];
            count--;
            wave[count] = ew;
            goneCount++;
            Trace.wx(ew.id, "passed", t);
            if (listener != null)
                try
                {
                    listener.onEnemyWavePassed(ew);
                }
                catch (RuntimeException ex)
                {
                    fail(ex);
                }
        }
    }

    /**
     * Scans passed waves from the top. A removal swaps in the last passed wave, which has already
     * been checked.
     */
    private void expire(long t)
    {
        for (int i = count + goneCount - 1; i >= count; i--)
        {
            EnemyWave ew = wave[i];
            // The corner farthest from the origin bounds how far the wave can still matter.
            double mox = Math.max(ew.originX, Field.W - ew.originX);
            double moy = Math.max(ew.originY, Field.H - ew.originY);
            // For example, with origin (100, 100) on an 800 by 600 field, the corner distance is
            // about 860, so at speed 14 removal happens once t - fireTime reaches 64.
            double dist = (t - ew.fireTime - 2L) * ew.speed;
            if (dist > 0.0 && dist * dist > mox * mox + moy * moy)
                remove(ew, null, t);
        }
    }

    /**
     * Keeps at most one forecast wave, built from gun heat when the enemy is scanned this tick and
     * has energy. It drops the forecast when it lapses, and pins its origin on the fire tick.
     */
    private void predict(World w, EnergyLedger led, long t)
    {
        EnemyGunHeat g = led.gunHeat;
        boolean predictable = w.enemyAlive && w.enemyKnown && w.scannedNow && !w.dead && w.ee > 0.0;
        int toFire = g.ticksUntilReady(w.coolingRate);

        if (predicted != null)
        {
            EnemyWave p = predicted;
            // Dropped when its fire tick is past, prediction is no longer possible, or the gun
            // cannot be cool by that tick.
            if (p.fireTime < t || !predictable || toFire > (p.fireTime - t))
                {
                    predicted = null;
                    remove(p, "expired", t);
                }
            else if (p.fireTime == t && !p.originReal)
            {
                // On the fire tick, the estimated origin is replaced by the enemy's scanned
                // position.
                p.originX = w.ex;
                p.originY = w.ey;
                p.originReal = true;
                p.revision++;
                p.computePreciseMea();
            }
        }
        if (predicted != null || !predictable)
            return;
        // If the gun is ready next tick, the probability is looked up at 0 cold ticks; otherwise
        // it uses the ticks the gun has already been cold.
        double wt = led.fireProbability(toFire == 1 ? 0 : g.coldTicks);
        if (wt < MIN_PREDICTED_WEIGHT)
            return;

        long ft;
        double ox, oy;
        boolean real;
        if (toFire == 1)
        {
            ft = t + 1L;
            // The next-tick origin is the enemy position moved one step along its heading at its
            // velocity, kept 18 units inside the walls.
            ox = U.clamp(w.ex + w.ev * Math.sin(w.eh), 18.0, w.fieldW - 18.0);
            oy = U.clamp(w.ey + w.ev * Math.cos(w.eh), 18.0, w.fieldH - 18.0);
            real = false;
        }
        else if (toFire == 0 && g.coldTicks < Config.PREDICTED_WAVE_TTL)
        {
            // A gun cool now gives a wave fired this tick from the current position, but only
            // while it has been cold for less than PREDICTED_WAVE_TTL ticks.
            ft = t;
            ox = w.ex;
            oy = w.ey;
            real = true;
        }
        else
            return;

        EnemyWave lw = alloc(t);
        // Power is the last known power, capped by the enemy's remaining energy.
        lw.init(ox, oy, ft, Math.min(lastPower, w.ee));
        lw.kind = EnemyWave.PREDICTED;
        lw.detectTime = t;
        lw.weight = wt;
        lw.powerTol = FireHypothesis.UNKNOWN;
        lw.originReal = real;
        lw.nextK = ft;
        aim(w, lw);
        this.predicted = lw;
        wavesPred++;
        announce(lw);
    }
}
