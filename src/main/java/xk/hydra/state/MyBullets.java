package xk.hydra.state;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.Event;

import xk.hydra.Config;
import xk.hydra.core.Phys;
import xk.hydra.core.U;

/**
 * our bullet ledger. positions are modelled from the logged origin, heading and
 * speed instead of being re-read from the game every time.
 *
 * the model is checked against the game's bullet objects. when the logged origin
 * or fire time doesn't explain the observed position, the track is refitted from
 * two consecutive observed positions. a bullet that is still sitting at its logged
 * origin long after the fire call is dropped as lost.
 */
public final class MyBullets {
    public static final int MAX = 32;
    private static final double TOL = 1e-6;
    /** ticks after the fire call before falling back to the logged fire time, or giving the bullet up. */
    private static final int GIVE_UP_TICKS = 6;

    public final Bullet[] bullet = new Bullet[MAX];
    public final double[] ox = new double[MAX], oy = new double[MAX],
            heading = new double[MAX], speed = new double[MAX], power = new double[MAX];
    public final double[] vx = new double[MAX], vy = new double[MAX];
    public final long[] fireTime = new long[MAX];
    public final boolean[] verified = new boolean[MAX];
    private final int[] inactiveTicks = new int[MAX];
    private final long[] callTime = new long[MAX];
    private final long[] seenTime = new long[MAX];
    private final double[] seenX = new double[MAX], seenY = new double[MAX];
    public int count;
    /** bullets whose track had to be refitted. */
    public int corrected;
    public int lost;
    /** largest gap between a model position and bullet.getX/Y on a verified tick. */
    public double maxPosErr;

    /** new round: drop everything, reset counters. */
    public void roundStart() {
        for (int i = 0; i < MAX; i++) bullet[i] = null;
        count = 0;
        corrected = lost = 0;
        maxPosErr = 0;
    }

    /**
     * registers a fired bullet with its origin and fire time. returns its slot,
     * or -1 if the bullet is null or the ledger is full.
     */
    public int add(Bullet b, double originX, double originY, long time) {
        if (b == null || count >= MAX) return -1;
        final int i = count++;
        bullet[i] = b;
        ox[i] = originX;
        oy[i] = originY;
        heading[i] = b.getHeadingRadians();
        power[i] = b.getPower();
        speed[i] = Phys.bulletSpeed(b.getPower());
        vx[i] = speed[i] * Math.sin(heading[i]);
        vy[i] = speed[i] * Math.cos(heading[i]);
        fireTime[i] = time;
        verified[i] = false;
        inactiveTicks[i] = 0;
        callTime[i] = time;
        seenTime[i] = -1;
        return i;
    }

    /** slot for this bullet, -1 if it isn't tracked. */
    public int indexOf(Bullet b) {
        if (b == null) return -1;
        for (int i = 0; i < count; i++) if (b.equals(bullet[i])) return i;
        return -1;
    }

    /** removes a slot by moving the last one into it. */
    public void remove(int i) {
        if (i < 0 || i >= count) return;
        final int last = --count;
        bullet[i] = bullet[last];
        ox[i] = ox[last];
        oy[i] = oy[last];
        heading[i] = heading[last];
        speed[i] = speed[last];
        power[i] = power[last];
        vx[i] = vx[last];
        vy[i] = vy[last];
        fireTime[i] = fireTime[last];
        verified[i] = verified[last];
        inactiveTicks[i] = inactiveTicks[last];
        callTime[i] = callTime[last];
        seenTime[i] = seenTime[last];
        seenX[i] = seenX[last];
        seenY[i] = seenY[last];
        bullet[last] = null;
    }

    /** removes a bullet and counts it as lost. false if it isn't tracked. */
    public boolean dropLost(Bullet b) {
        final int idx = indexOf(b);
        if (idx < 0) return false;
        remove(idx);
        lost++;
        return true;
    }

    public double x(int i, long time) { return ox[i] + (time - fireTime[i]) * vx[i]; }

    public double y(int i, long time) { return oy[i] + (time - fireTime[i]) * vy[i]; }

    /**
     * removes the bullets named by hit, bullet-hit-bullet and missed events.
     * returns how many were removed.
     */
    public int onEvents(Event[] events, int size) {
        int removed = 0;
        for (int i = 0; i < size; i++) {
            final Event e = events[i];
            Bullet b = null;
            if (e instanceof BulletHitEvent) b = ((BulletHitEvent) e).getBullet();
            else if (e instanceof BulletHitBulletEvent) b = ((BulletHitBulletEvent) e).getBullet();
            else if (e instanceof BulletMissedEvent) b = ((BulletMissedEvent) e).getBullet();
            if (b == null) continue;
            final int idx = indexOf(b);
            if (idx >= 0) {
                remove(idx);
                removed++;
            }
        }
        return removed;
    }

    /** drops inactive bullets, verifies new ones and measures the model error of verified ones. */
    public void update(World world) {
        for (int i = count - 1; i >= 0; i--) {
            final Bullet b = bullet[i];
            if (!b.isActive()) {
                // drop after the second inactive tick
                if (++inactiveTicks[i] >= 2) remove(i);
                continue;
            }
            inactiveTicks[i] = 0;
            if (world.dead) continue;

            if (!verified[i]) {
                if (world.time > callTime[i]) verify(i, world);
                continue;
            }
            if (world.missedTurns != 0) continue;

            final double positionError = Math.max(Math.abs(x(i, world.time) - b.getX()),
                    Math.abs(y(i, world.time) - b.getY()));
            if (positionError > maxPosErr) maxPosErr = positionError;
            if (positionError > TOL && Config.TRACE_DEBUG) {
                Trace.raw("BE", "t=" + world.time + " slot=" + i + " of=" + count
                        + " ft=" + fireTime[i] + " err=" + positionError
                        + " x=" + x(i, world.time) + " y=" + y(i, world.time)
                        + " bx=" + b.getX() + " by=" + b.getY()
                        + " h=" + heading[i] + " bh=" + b.getHeadingRadians()
                        + " p=" + power[i] + " bp=" + b.getPower()
                        + " victim=" + b.getVictim()
                        + " events: hit=" + world.bulletHits
                        + " coll=" + world.bulletCollisions
                        + " missed=" + world.bulletsMissed);
            }
        }
    }

    private void verify(int i, World world) {
        final Bullet b = bullet[i];
        final double x = b.getX(), y = b.getY();
        final long age = world.time - fireTime[i];

        // (1) the logged origin and fire time explain the observed position
        if (Math.abs(ox[i] + age * vx[i] - x) < TOL && Math.abs(oy[i] + age * vy[i] - y) < TOL) {
            verified[i] = true;
            return;
        }

        final boolean moved = seenTime[i] >= 0
                && (Math.abs(x - seenX[i]) > TOL || Math.abs(y - seenY[i]) > TOL);

        // (2) moved exactly one bullet step since the previous tick: refit from that step
        if (moved && world.time == seenTime[i] + 1) {
            final double dx = x - seenX[i], dy = y - seenY[i];
            if (Math.abs(Math.sqrt(dx * dx + dy * dy) - speed[i]) < TOL) {
                // (2b) find the tick since the fire call where the traced-back position matches our own position
                for (long t = world.time - 1; t >= callTime[i]; t--) {
                    final long back = world.time - t;
                    final double firedX = x - back * dx, firedY = y - back * dy;
                    if (Math.abs(firedX - world.me.x(t)) < TOL && Math.abs(firedY - world.me.y(t)) < TOL) {
                        fit(i, t, firedX, firedY, dx, dy);
                        return;
                    }
                }
                // (2c) no match after long enough: keep the logged fire time and trace the origin back
                if (world.time - callTime[i] >= GIVE_UP_TICKS) {
                    fit(i, fireTime[i], x - age * dx, y - age * dy, dx, dy);
                    return;
                }
            }
        }

        // (3) still sitting at its logged origin long after the fire call: the bullet never flew
        if (!moved && world.time - callTime[i] >= GIVE_UP_TICKS
                && Math.abs(x - ox[i]) < TOL && Math.abs(y - oy[i]) < TOL) {
            remove(i);
            lost++;
            return;
        }

        seenX[i] = x;
        seenY[i] = y;
        seenTime[i] = world.time;
    }

    private void fit(int i, long origin, double originX, double originY, double vx, double vy) {
        fireTime[i] = origin;
        ox[i] = originX;
        oy[i] = originY;
        this.vx[i] = vx;
        this.vy[i] = vy;
        heading[i] = U.normAbs(Math.atan2(vx, vy));
        verified[i] = true;
        corrected++;
    }
}
