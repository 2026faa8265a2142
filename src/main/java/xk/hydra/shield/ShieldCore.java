package xk.hydra.shield;

import robocode.Bullet;

import xk.hydra.Brain;
import xk.hydra.core.BulletGeom;
import xk.hydra.core.Field;
import xk.hydra.core.Phys;
import xk.hydra.core.U;
import xk.hydra.state.EnemyWave;
import xk.hydra.state.EnemyWaves;
import xk.hydra.state.Timeline;
import xk.hydra.state.World;

/**
 * Bullet-shield planner shared by {@link ShieldMover} and {@link ShieldGunner}: tracks the
 * enemy waves as {@link ShieldTarget}s, predicts each bullet's line, plans the intercepting
 * shot and feeds the {@link ShieldAdvisor}.
 *
 * Timing follows {@link BulletGeom}: a bullet fired at tick f sweeps its first segment
 * during tick f+1; our shot commanded at tick tf leaves from our position at tf.
 */
public final class ShieldCore {

    /** Evidence for and against shielding; kept for the whole match. */
    public final ShieldAdvisor advisor = new ShieldAdvisor();

    // ---- the plan (read by the gunner and the mover) ----
    boolean planValid;
    ShieldTarget planTarget;
    long planTf, planTurn;
    double planSx, planSy, planAngle, planHalf, planPower;

    // ---- firing hand-off ----
    ShieldTarget firing;
    double firingPower;
    long firingTurn;

    // ---- stance and rest state (mostly written by the mover) ----
    /** 0 = no shield, 1 = retreat, 2 = shield stance. */
    public int mode;
    public boolean fallbackRound;
    boolean restKnown;
    double restX, restY;
    long restTick;
    long holdUntil;
    int unanswered;
    boolean holdBody;
    ShieldTarget target;
    boolean scanning;
    boolean excActive;
    double excHomeX, excHomeY;
    long lastEnemyFire = -1;

    // ---- CPU meters ----
    public long gunNs, gunNsMax, moveNs, moveNsMax, lastMoveNs;
    private long tickNsMax;

    // ---- per-round counters ----
    public int rDodges, rHits, rHolds, rHopeless, rInward, rNormal, rNormalBlocked,
        rStanceNormal, rTries, rWiggles;
    public double rStanceNormalPower;

    private World world;

    // ---- target pool, with per-slot prediction state ----
    private static final int MAX = EnemyWaves.MAX;
    private final ShieldTarget[] pool = new ShieldTarget[MAX];
    private final double[] tolOf = new double[MAX];
    private final int[] revOf = new int[MAX];
    private final ShieldTarget scratch = new ShieldTarget();

    // ---- enemy aim model: hypothesis kinds, learned offset, residual error ----
    private static final int HYPS = 4;   // head-on, head-on from the origin, head-on a tick older, linear
    private final double[] score = new double[HYPS];
    private double bias, resid;
    private int streak;                  // consecutive intercepts

    // ---- search state ----
    private int budget = ShieldConfig.SCAN_BUDGET_STILL;
    private ShieldTarget rejT;
    private double rejX, rejY;
    private final long[] rejTf = new long[64];
    private final double[] rejP = new double[64];
    private int rejN;
    private long[] cTf = new long[0], cTurn = new long[0];
    private double[] cP = new double[0], cA = new double[0], cH = new double[0], cW = new double[0];
    // window() results
    private double wAngle, wHalf;
    private long wTurn;
    private final double[] tmp = new double[8];

    public ShieldCore() {
        for (int i = 0; i < MAX; i++) pool[i] = new ShieldTarget();
        for (int k = 1; k < HYPS; k++) score[k] = 1e-12 * k;  // ties go to plain head-on
    }

    /** Ticks of cooling until the gun heat reaches 0, stepped as Robocode does. */
    static int readyIn(double gunHeat, double coolingRate) {
        double h = gunHeat;
        int t = 0;
        while (h > 0.0 && t < 1000) {
            h = Math.max(0.0, h - coolingRate);
            t++;
        }
        return t;
    }

    // ------------------------------------------------------------------------------------------
    //  Round and tick bookkeeping.
    // ------------------------------------------------------------------------------------------

    /** Resets the round state; the mover and the gunner both call it, so it is idempotent. */
    public void roundStart(Brain b) {
        world = b != null ? b.world : null;
        for (int i = 0; i < MAX; i++) pool[i].clear();
        planValid = false;
        planTarget = null;
        firing = null;
        target = null;
        mode = 0;
        fallbackRound = false;
        restKnown = false;
        holdUntil = 0;
        unanswered = 0;
        holdBody = false;
        scanning = false;
        excActive = false;
        lastEnemyFire = -1;
        rejT = null;
        streak = 0;
        budget = ShieldConfig.SCAN_BUDGET_STILL;
        gunNs = gunNsMax = moveNs = moveNsMax = lastMoveNs = tickNsMax = 0;
        rDodges = rHits = rHolds = rHopeless = rInward = rNormal = rNormalBlocked = 0;
        rStanceNormal = rTries = rWiggles = 0;
        rStanceNormalPower = 0;
    }

    public void roundEnd(Brain b) {
        if (!(ShieldConfig.DEBUG || ShieldConfig.FULL_METRICS) || b == null || b.robot == null) return;
        ShieldAdvisor a = advisor;
        b.robot.out.println("SH round: mode=" + mode + " tries=" + rTries + " hits=" + rHits
            + " hopeless=" + rHopeless + " wiggles=" + rWiggles + " holds=" + rHolds + " dodges=" + rDodges
            + " normal=" + rNormal + "/" + rStanceNormal + " blocked=" + rNormalBlocked
            + " | shots=" + a.enemyShots + " stance=" + a.stanceShots + " icpt=" + a.intercepts
            + " stanceHits=" + a.stanceHits + " fails=" + a.fails + " gaveUp=" + a.gaveUp()
            + "/" + a.gaveUpReason() + " off=" + a.roundOff() + "/" + a.roundOffReason()
            + " | bias=" + bias + " resid=" + resid
            + " | ms gun=" + gunNs / 1000000 + " move=" + moveNs / 1000000 + " maxTick=" + tickNsMax / 1000);
    }

    /** Called first in every aim: refills the search budget and drops stale state. */
    void gunTick(long t) {
        budget = ShieldConfig.STILL ? ShieldConfig.SCAN_BUDGET_STILL : ShieldConfig.SCAN_BUDGET;
        firing = null;                                  // a shot commanded last tick that never appeared
        if (planValid && planTf < t) planValid = false;
    }

    /** Gun plus movement time of one tick. */
    void tickTime(long ns) {
        if (ns > tickNsMax) tickNsMax = ns;
    }

    /** Whether the robot holds the shield stance; stamps new waves as stance waves. */
    public boolean standing() {
        return mode == 2;
    }

    // ------------------------------------------------------------------------------------------
    //  Waves.
    // ------------------------------------------------------------------------------------------

    void onEnemyWave(EnemyWave w) {
        ShieldTarget st = alloc();
        if (st != null) {
            st.clear();
            st.wave = w;
            st.waveId = w.id;
            st.active = true;
            st.stance = w.stance;
            revOf[slotOf(st)] = Integer.MIN_VALUE;
            refresh(st);
        }
        // count live shots once, not again when waves are handed over
        if (w.kind == EnemyWave.REAL && (world == null || w.detectTime >= world.time)) {
            advisor.onEnemyShot(w.power, w.stance);
            lastEnemyFire = w.fireTime;
            if (mode == 2) unanswered++;
        }
    }

    /** A wave's bullet hit us ({@code source} 0) or one of our bullets (1): learn its heading. */
    void onEnemyWaveHit(EnemyWave w, double hitAngle, int source) {
        ShieldTarget st = find(w);
        if (w.kind == EnemyWave.HYPOTHESIS) advisor.onEnemyShot(w.power, w.stance);  // now a known shot
        ShieldTarget m = st;
        if (m != null) {
            refresh(m);
        } else {
            m = scratch;
            m.clear();
            m.wave = w;
            predict(m, w, -1);
        }
        double best = Double.POSITIVE_INFINITY;
        for (int k = 0; k < m.hypUsed; k++) best = Math.min(best, Math.abs(U.normRel(hitAngle - m.hyp[k])));
        advisor.lastRevealErr = Math.abs(U.normRel(hitAngle - m.heading));
        advisor.lastRevealErrPlain = Math.abs(U.normRel(hitAngle - w.directAngle));
        learn(m, hitAngle);
        advisor.onRevealed(best <= ShieldConfig.SIMPLE_AIM_TOL);
        if (source == EnemyWaves.HIT_ME) {
            streak = 0;
            advisor.onHitTaken(w.power, w.stance);
        } else if (st != null && st.engaged) {
            streak++;
        }
        if (st != null) deactivate(st);
    }

    void onEnemyWavePassed(EnemyWave w) {
        ShieldTarget st = find(w);
        if (st != null) deactivate(st);
    }

    void onEnemyWaveRemoved(EnemyWave w) {
        ShieldTarget st = find(w);
        if (st != null) deactivate(st);
    }

    // ------------------------------------------------------------------------------------------
    //  Our shield bullets.
    // ------------------------------------------------------------------------------------------

    /** The target our bullet {@code b} was fired at, or null. Inactive targets keep the link
     *  until the bullet's own event resolves it. */
    ShieldTarget findEngaged(Bullet b) {
        if (b == null) return null;
        for (ShieldTarget st : pool) if (st.engaged && b.equals(st.bullet)) return st;
        return null;
    }

    /** Our shield bullet ended without meeting its target. */
    void fail(ShieldTarget st) {
        st.engaged = false;
        st.bullet = null;
        st.failed = true;
        streak = 0;
        advisor.onFail();
        advisor.onFailedMiss();
    }

    /** Whether a live target still needs a shield shot from (x, y). */
    boolean gunNeeded(double x, double y, long t) {
        for (ShieldTarget st : pool) {
            if (!shieldable(st)) continue;
            long hit = hitTurn(st, x, y);
            if (hit != BulletGeom.NEVER && hit > t + 2) return true;
        }
        return false;
    }

    /** Normal shots may be mixed in once the intercepts have settled into a streak. */
    boolean interleaving() {
        return ShieldConfig.INTERLEAVE && streak >= ShieldConfig.INTERLEAVE_STREAK;
    }

    // ------------------------------------------------------------------------------------------
    //  Target choice and body placement.
    // ------------------------------------------------------------------------------------------

    /** The bullet to shield from (x, y): the earliest to arrive of those that would hit us. */
    ShieldTarget pickTarget(double x, double y, long now) {
        ShieldTarget best = null;
        for (ShieldTarget st : pool) {
            if (!shieldable(st)) continue;
            long hit = hitTurn(st, x, y);
            st.hitTurn = hit;
            if (hit == BulletGeom.NEVER || hit <= now + 2) continue;
            if (best == null || hit < best.hitTurn) best = st;
        }
        return best;
    }

    /** A bullet that will hit us at (x, y) and that we no longer shield. */
    ShieldTarget pickDanger(double x, double y, long now) {
        ShieldTarget best = null;
        for (ShieldTarget st : pool) {
            if (!live(st) || st.done || st.engaged || st.ignored || !(st.hopeless || st.failed)) continue;
            long hit = hitTurn(st, x, y);
            st.hitTurn = hit;
            if (hit == BulletGeom.NEVER || hit <= now) continue;
            if (best == null || hit < best.hitTurn) best = st;
        }
        return best;
    }

    /** Lateral offset (px) to keep from t's bullet line at distance {@code along} from its origin. */
    double wantOffset(ShieldTarget t, double along) {
        double base = U.clamp(ShieldConfig.SHIFT_BASE + ShieldConfig.SHIFT_PER_PX * along,
            ShieldConfig.SHIFT_MIN, ShieldConfig.SHIFT_MAX);
        if (!ShieldConfig.SMALL_SHIFT) return base;
        // just enough to clear the line's uncertainty
        double small = Math.min(ShieldConfig.SHIFT_TOL_K * tol(t) * along, ShieldConfig.SHIFT_GF_MAX * along);
        return Math.min(base, Math.max(ShieldConfig.SHIFT_FLOOR, small));
    }

    /** Lateral offset (px) of the one-tick step out of a bullet line: clears the line's
     *  uncertainty, measured at {@link ShieldConfig#STILL_TOL_PX}. */
    double excursionOffset() {
        return U.clamp(ShieldConfig.STILL_TOL_PX * tol(target), ShieldConfig.STILL_OFFSET, ShieldConfig.STILL_OFFSET_MAX);
    }

    /** Whether moving from (x0, y0) to rest at (x1, y1) by tRest keeps clear of other live bullets
     *  that would arrive too soon to be shielded; bullets already engaged are ours to meet. */
    boolean clear(double x0, double y0, double x1, double y1, long tRest, ShieldTarget t) {
        double mx = 0.5 * (x0 + x1), my = 0.5 * (y0 + y1);
        for (ShieldTarget st : pool) {
            if (st == t || !live(st) || st.done || st.engaged || weak(st)) continue;
            long h = hitTurn(st, x1, y1);
            if (h != BulletGeom.NEVER && h <= tRest + ShieldConfig.THREAT_SLACK) return false;
            h = hitTurn(st, mx, my);
            if (h != BulletGeom.NEVER && h <= tRest) return false;
        }
        return true;
    }

    // ------------------------------------------------------------------------------------------
    //  Planning.
    // ------------------------------------------------------------------------------------------

    /**
     * Plans one shot from (sx, sy) at a tick no earlier than tHeat that meets t's bullet before
     * it reaches us. Prefers the earliest tick with a window of at least the early width, else
     * the widest window. Returns false with {@link #scanning} set while candidates remain to be
     * verified on a later tick.
     */
    boolean plan(ShieldTarget t, double sx, double sy, long now, long tHeat, double gunHeading, double energy) {
        planValid = false;
        scanning = false;
        if (t == null || !t.active) return false;
        refresh(t);
        double tol = tol(t);
        long hit = BulletGeom.robotTurn(t.ox, t.oy, t.heading, t.speed, t.fireTime, sx, sy);
        if (hit == BulletGeom.NEVER) return false;
        long last = hit - 1 - ShieldConfig.STILL_PASS_GUARD;
        if (rejT != t || rejX != sx || rejY != sy) {
            rejT = t;
            rejX = sx;
            rejY = sy;
            rejN = 0;
        }
        long tfMax = Math.min(tHeat + ShieldConfig.SCAN_RANGE - 1,
            Math.min(now + ShieldConfig.MAX_FIRE_DELAY, last - 1));
        double[] powers = ShieldConfig.POWERS;
        int n = 0;
        for (long tf = tHeat; tf <= tfMax; tf++) {
            for (int i = 0; i <= powers.length; i++) {
                double p = i < powers.length ? powers[i] : ShieldConfig.HEAVY_POWER;
                if (!(p > 0) || energy - p < ShieldConfig.ENERGY_RESERVE || rejected(tf, p)) continue;
                double width = window(t, tol, sx, sy, tf, p, last);
                if (width < ShieldConfig.MIN_WIDTH) continue;
                if (Math.abs(U.normRel(wAngle - gunHeading)) > (tf - now) * Phys.GUN_TURN) continue;
                if (n == cTf.length) grow();
                cTf[n] = tf; cP[n] = p; cA[n] = wAngle; cH[n] = wHalf; cTurn[n] = wTurn; cW[n] = width;
                n++;
            }
        }
        double early = ShieldConfig.STILL ? ShieldConfig.STILL_EARLY_WIDTH : ShieldConfig.EARLY_WIDTH;
        for (;;) {
            int b = choose(n, early);
            if (b < 0) return false;
            if (budget <= 0) {
                scanning = true;
                return false;
            }
            budget--;
            double half = 0.5 * cH[b];
            if (verify(t, tol, sx, sy, cTf[b], cP[b], cA[b], half, cTurn[b])) {
                planValid = true;
                planTarget = t;
                planSx = sx;
                planSy = sy;
                planTf = cTf[b];
                planPower = cP[b];
                planAngle = cA[b];
                planHalf = half;
                planTurn = cTurn[b];
                return true;
            }
            cW[b] = 0;
            if (rejN < rejTf.length) {
                rejTf[rejN] = cTf[b];
                rejP[rejN++] = cP[b];
            }
        }
    }

    /** Re-derives the plan's angle from the exact position of the fire tick. */
    boolean finalizePlan(double x, double y) {
        if (!planValid) return false;
        if (x == planSx && y == planSy) return true;
        planValid = false;
        ShieldTarget t = planTarget;
        if (t == null || !t.active) return false;
        double tol = tol(t);
        long hit = BulletGeom.robotTurn(t.ox, t.oy, t.heading, t.speed, t.fireTime, x, y);
        if (hit == BulletGeom.NEVER) return false;
        if (window(t, tol, x, y, planTf, planPower, hit - 1 - ShieldConfig.STILL_PASS_GUARD) < ShieldConfig.MIN_WIDTH)
            return false;
        if (world != null
            && Math.abs(U.normRel(wAngle - world.gunHeading)) > (planTf - world.time) * Phys.GUN_TURN) return false;
        double half = 0.5 * wHalf;
        if (!verify(t, tol, x, y, planTf, planPower, wAngle, half, wTurn)) return false;
        planValid = true;
        planSx = x;
        planSy = y;
        planAngle = wAngle;
        planHalf = half;
        planTurn = wTurn;
        return true;
    }

    /** Earliest tick with a window of at least {@code early} (its cheapest good-width power,
     *  else its widest), otherwise the widest window of all; -1 if none. */
    private int choose(int n, double early) {
        int best = -1;
        for (int i = 0; i < n; i++) {
            if (cW[i] < early) continue;
            if (best >= 0 && cTf[i] != cTf[best]) break;
            if (best < 0 || (cW[best] < ShieldConfig.GOOD_WIDTH && cW[i] > cW[best])) best = i;
        }
        if (best >= 0) return best;
        for (int i = 0; i < n; i++)
            if (cW[i] >= ShieldConfig.MIN_WIDTH && (best < 0 || cW[i] > cW[best])) best = i;
        return best;
    }

    /**
     * The window of our headings from (sx, sy) at tf with power p whose bullet crosses t's
     * predicted bullet in the same tick, at a tick no later than {@code last}, for every enemy
     * heading within {@code tol}. Sets wAngle (centre), wHalf and wTurn; returns the width.
     */
    private double window(ShieldTarget t, double tol, double sx, double sy, long tf, double p, long last) {
        double vE = t.speed, vM = Phys.bulletSpeed(p);
        double ux = Math.sin(t.heading), uy = Math.cos(t.heading);
        double rx = sx - t.ox, ry = sy - t.oy;
        double q = rx * ux + ry * uy;                      // our distance along the line
        double lat = Math.abs(rx * uy - ry * ux), lat2 = lat * lat;
        if (!(lat > 0)) return 0;                          // collinear bullets never cross
        // Meeting point r on the line: r / vE - c = |P(r) - S| / vM, with r < q.
        double c = tf - t.fireTime, k = vM / vE;
        double a2 = k * k - 1, b1 = 2 * q - 2 * c * vM * k, c0 = c * c * vM * vM - q * q - lat2;
        double r = Double.NaN;
        if (Math.abs(a2) < 1e-12) {
            r = -c0 / b1;
        } else {
            double disc = b1 * b1 - 4 * a2 * c0;
            if (disc < 0) return 0;
            double sd = Math.sqrt(disc);
            for (int s = -1; s <= 1; s += 2) {
                double x = (-b1 + s * sd) / (2 * a2);
                if (x >= 0 && x < q && k * x - c * vM >= -1e-9) r = x;
            }
        }
        if (!(r >= 0 && r < q) || k * r - c * vM < -1e-9) return 0;
        long turn = (long) Math.ceil(t.fireTime + r / vE);
        turn = Math.max(turn, Math.max(t.fireTime, tf) + 1);
        if (turn > last) return 0;
        // Where both bullets sweep during that turn.
        double mLo = (turn - 1 - tf) * vM, mHi = (turn - tf) * vM;
        if (mHi <= lat) return 0;
        double rA = Math.max((turn - 1 - t.fireTime) * vE, q - Math.sqrt(mHi * mHi - lat2));
        double rB = Math.min((turn - t.fireTime) * vE, mLo > lat ? q - Math.sqrt(mLo * mLo - lat2) : q);
        // Shrink by how far the crossing slides along the line when the heading is off by tol.
        rA += 0.01 + Math.max(rA, 0) * tol * Math.sqrt((q - rA) * (q - rA) + lat2) / lat;
        rB -= 0.01 + Math.max(rB, 0) * tol * Math.sqrt((q - rB) * (q - rB) + lat2) / lat;
        if (!(rB > rA)) return 0;
        double thA = Math.atan2(t.ox + rA * ux - sx, t.oy + rA * uy - sy);
        double thB = Math.atan2(t.ox + rB * ux - sx, t.oy + rB * uy - sy);
        double d = U.normRel(thB - thA);
        wAngle = U.normAbs(thA + 0.5 * d);
        wHalf = 0.5 * Math.abs(d);
        wTurn = turn;
        return Math.abs(d);
    }

    /** Simulates our bullet at the window's centre and edges against the enemy heading's
     *  extremes: all must cross in the planned turn for certain. */
    private boolean verify(ShieldTarget t, double tol, double sx, double sy, long tf, double p,
                           double angle, double half, long turn) {
        double vM = Phys.bulletSpeed(p);
        for (int i = 0; i < 5; i++) {
            double th = angle + (i == 0 ? 0 : i <= 2 ? -half : half);
            double he = t.heading + (i == 0 ? 0 : (i & 1) == 1 ? -tol : tol);
            long aEnd = BulletGeom.wallTurn(t.ox, t.oy, he, t.speed, t.fireTime);
            long bEnd = BulletGeom.wallTurn(sx, sy, th, vM, tf);
            int r = BulletGeom.collide(t.ox, t.oy, he, t.speed, t.fireTime, aEnd,
                sx, sy, th, vM, tf, bEnd, turn, tmp);
            if (r != BulletGeom.CERTAIN || (long) tmp[0] != turn) return false;
        }
        return true;
    }

    private boolean rejected(long tf, double p) {
        for (int i = 0; i < rejN; i++) if (rejTf[i] == tf && rejP[i] == p) return true;
        return false;
    }

    private void grow() {
        int n = Math.max(64, 2 * cTf.length);
        cTf = java.util.Arrays.copyOf(cTf, n);
        cTurn = java.util.Arrays.copyOf(cTurn, n);
        cP = java.util.Arrays.copyOf(cP, n);
        cA = java.util.Arrays.copyOf(cA, n);
        cH = java.util.Arrays.copyOf(cH, n);
        cW = java.util.Arrays.copyOf(cW, n);
    }

    // ------------------------------------------------------------------------------------------
    //  Prediction of the enemy bullet's line.
    // ------------------------------------------------------------------------------------------

    /** Re-reads the wave when it is new or, with REPREDICT, when its origin or power changed. */
    private void refresh(ShieldTarget st) {
        EnemyWave w = st.wave;
        int s = slotOf(st);
        if (w == null || s < 0 || w.id != st.waveId) return;
        if (revOf[s] != Integer.MIN_VALUE && (!ShieldConfig.REPREDICT || revOf[s] == w.revision)) return;
        boolean re = revOf[s] != Integer.MIN_VALUE;
        predict(st, w, s);
        if (re && planValid && planTarget == st) planValid = false;
    }

    /** Fills the target from the wave: origin, speed, candidate headings and the main one. */
    private void predict(ShieldTarget st, EnemyWave w, int s) {
        st.ox = w.originX;
        st.oy = w.originY;
        st.speed = w.speed;
        st.power = w.power;
        st.fireTime = w.fireTime;
        st.detectTime = w.detectTime;
        long a = w.fireTime - 1;                           // the enemy's aim tick
        double h0 = w.directAngle, h1 = h0, h2 = h0, h3 = h0;
        boolean real = false;
        st.moved = false;
        if (world != null && !world.me.isEmpty()) {
            Timeline me = world.me, en = world.enemy;
            double mx = me.x(a), my = me.y(a), mv = me.v(a);
            real = me.isReal(a);
            st.moved = Math.abs(mv) > 1e-9;
            h1 = U.bearing(st.ox, st.oy, mx, my);
            if (me.has(a - 1) && en.has(a - 1)) h2 = U.bearing(en.x(a - 1), en.y(a - 1), me.x(a - 1), me.y(a - 1));
            if (st.moved) h3 = linear(st.ox, st.oy, st.speed, mx, my, me.h(a), mv);
        }
        st.hyp[0] = h0;
        st.hyp[1] = h1;
        st.hyp[2] = h2;
        st.hyp[3] = h3;
        st.hypUsed = HYPS;
        int k = 0;
        for (int i = 1; i < HYPS; i++) if (score[i] < score[k]) k = i;
        st.modeUsed = k;
        st.heading = U.normAbs(st.hyp[k] + (ShieldConfig.OFFSET_MODEL ? bias : 0));
        double spread = 0;
        for (int i = 0; i < HYPS; i++) spread = Math.max(spread, Math.abs(U.normRel(st.hyp[i] - st.hyp[k])));
        double tol = w.originReal
            ? U.clamp(2 * resid, ShieldConfig.HEADING_TOL_MIN, ShieldConfig.HEADING_TOL_MAX)
            : ShieldConfig.HEADING_TOL_MAX;
        st.exact = w.originReal && real && !st.moved && spread <= ShieldConfig.HEADING_TOL_MIN
            && tol <= ShieldConfig.HEADING_TOL_MIN;
        if (s >= 0) {
            tolOf[s] = tol;
            revOf[s] = w.revision;
        }
    }

    /** Bearing from the shooter to our dead-reckoned position when its bullet could reach it. */
    private static double linear(double ox, double oy, double speed, double x, double y, double h, double v) {
        double vx = v * Math.sin(h), vy = v * Math.cos(h);
        for (int k = 1; k <= 120; k++) {
            x = U.clamp(x + vx, 18, Field.W - 18);
            y = U.clamp(y + vy, 18, Field.H - 18);
            double dx = x - ox, dy = y - oy, reach = (k + 1) * speed;
            if (reach * reach >= dx * dx + dy * dy) break;
        }
        return U.bearing(ox, oy, x, y);
    }

    /** Learns from a revealed heading: hypothesis scores, the aim offset and its residual. */
    private void learn(ShieldTarget m, double hitAngle) {
        double rate = ShieldConfig.INLIER_RATE;
        for (int k = 0; k < m.hypUsed; k++)
            score[k] += rate * (Math.min(Math.abs(U.normRel(hitAngle - m.hyp[k])), ShieldConfig.BIAS_MAX) - score[k]);
        double e = U.normRel(hitAngle - m.hyp[m.modeUsed]), d = e - bias;
        boolean inlier = Math.abs(d) <= ShieldConfig.OUTLIER_TOL;
        resid += rate * ((inlier ? Math.abs(d) : 0) - resid);
        // inliers refine the offset; outliers move it at BIAS_RATE
        if (ShieldConfig.OFFSET_MODEL && Math.abs(e) <= ShieldConfig.BIAS_MAX)
            bias += (inlier ? rate : ShieldConfig.BIAS_RATE) * d;
    }

    // ------------------------------------------------------------------------------------------
    //  Pool helpers.
    // ------------------------------------------------------------------------------------------

    private ShieldTarget alloc() {
        ShieldTarget old = null;
        for (ShieldTarget st : pool) {
            if (st.engaged) continue;                      // keeps its bullet link
            if (!st.active) return st;
            if (old == null || st.fireTime < old.fireTime) old = st;
        }
        if (old != null) deactivate(old);
        return old;
    }

    private ShieldTarget find(EnemyWave w) {
        for (ShieldTarget st : pool) if (st.wave == w && st.waveId == w.id) return st;
        return null;
    }

    private int slotOf(ShieldTarget st) {
        for (int i = 0; i < MAX; i++) if (pool[i] == st) return i;
        return -1;
    }

    private double tol(ShieldTarget st) {
        int s = st != null ? slotOf(st) : -1;
        return s >= 0 ? tolOf[s] : ShieldConfig.HEADING_TOL_MIN;
    }

    private void deactivate(ShieldTarget st) {
        st.active = false;
        if (target == st) target = null;
        if (planTarget == st) planValid = false;
    }

    private static boolean live(ShieldTarget st) {
        return st.active && st.wave != null && st.wave.id == st.waveId && !st.wave.passed;
    }

    private static boolean weak(ShieldTarget st) {
        return st.wave.kind == EnemyWave.PREDICTED || st.wave.weight < ShieldConfig.MIN_WAVE_WEIGHT;
    }

    private boolean shieldable(ShieldTarget st) {
        if (!live(st) || st.done || st.engaged || st.hopeless || st.failed || st.ignored || weak(st)) return false;
        refresh(st);
        return true;
    }

    private static long hitTurn(ShieldTarget st, double x, double y) {
        return BulletGeom.robotTurn(st.ox, st.oy, st.heading, st.speed, st.fireTime, x, y);
    }
}
