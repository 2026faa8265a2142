package xk.hydra.meta;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.Event;
import robocode.HitByBulletEvent;

import xk.hydra.Brain;
import xk.hydra.core.Field;
import xk.hydra.core.Phys;
import xk.hydra.core.U;
import xk.hydra.state.EnergyLedger;
import xk.hydra.state.FireHypothesis;
import xk.hydra.state.Motion;
import xk.hydra.state.MyBullets;
import xk.hydra.state.Timeline;
import xk.hydra.state.World;

/**
 * Running behavioural fingerprint of the enemy, built incrementally from the
 * timeline and the fire-inference ledger.
 */
public final class Fingerprint {

    // ---------------------------------------------- firepower

    public static final int POWER_BINS = 7; // 0.1 .. 3.0 in steps of 0.5
    public static final double INTERCEPTOR_POWER = 0.5;
    public static final double AGGRESSIVE_POWER = 0.8;
    public double enemyShots, enemyPowerSum;
    public final double[] powerHist = new double[POWER_BINS];

    // ---------------------------------------------- accuracy

    public int enemyHits;   // times a shell of theirs struck us
    public double hitBaseline; // expected hit count if they fired at random

    // ---------------------------------------------- positioning

    public static final int SPEED_BINS = 5;
    public static final double FAR_DIST = 500.0;
    public static final double NEAR_DIST = 300.0;
    public static final double RAM_DIST = 150.0;
    public static final double RAM_ADV = 4.0;
    public static final double STILL_V = 0.1;
    public static final double STOP_V = 0.5;
    public static final double CAMP_PX = 60.0;
    public long scannedTicks, ticks;
    public double distSum;        // summed for the mean distance kept
    public double distEma = -1;   // recent distance preference
    public double advFarSum, advNearSum;
    public int advFarN, advNearN;
    public final double[] speedHist = new double[SPEED_BINS];
    public int stopTicks, fullSpeedTicks, stillTicks, campTicks;
    public double stillRecent, campRecent;

    // ---------------------------------------------- movement periodicity

    public static final int STOP_TICKS = 3;
    public static final int SHORT_RUN = 4;
    public int reversals, runN, shortRuns;
    public double runSum, runSumSq;
    private int curRun, lastSign, stoppedTicks;

    // ---------------------------------------------- movement reactivity

    public static final int PHASE_BINS = 8;
    public static final int REACT_WINDOW = 6;
    public static final int PASS_WINDOW = 5;
    public static final int MIRROR_LAGS = 5;
    public static final int MIRROR_LAG_STEP = 2;
    public static final double MIRROR_TOL = 40.0;
    public final int[] phaseEvents = new int[PHASE_BINS];
    public final int[] phaseTicks  = new int[PHASE_BINS];
    public int phaseEventTotal, phaseTickTotal;

    public int reactIn, ticksIn, reactOut, ticksOut;   // incoming vs idle lateral decisions
    public int passIn, passTicksIn, passOut, passTicksOut;

    public int ramEvents;
    public int closeFastTicks;
    public int mirrorTicks;

    // ---------------------------------------------- gun discipline

    public static final double SIMPLE_AIM_TOL = 0.01;
    private static final int MAX_FLIGHT = 100;
    private static final double ORIGIN_TOL = 0.001;
    public int revealed, hotMatches, linMatches, circMatches, ambiguousMatches;
    public double revealedErrSum;

    // ---------------------------------------------- gun penetration: the shield problem

    public static final int RESOLVED_WINDOW = 16;
    public int ownFired, ownResolved, ownDestroyed;
    public int destroyedStill, destroyedCamping;
    /** When set, our own shots and their outcomes are not booked. */
    public boolean ignoreOwnBullets;
    /** While set, enemy shells are not counted toward firepower or hits, and
     *  shells fired up to the end of the stance are only counted, not classified. */
    public boolean shieldStance;
    private long stanceEnd = -1;
    /** Count of revealed shells that were fired during the stance. */
    public int stanceReveals;

    // ---------------------------------------------- enemy intentionality

    public int interceptorShots;
    public static final int INTERCEPT_WINDOW = 5;

    // ---------------------------------------------- energy bookkeeping

    public double leadEma;      // our energy minus theirs, smoothed
    public double trendEma;     // rate of change of the lead; negative means it is shrinking
    private double lastLead;
    private boolean leadValid;
    public int rounds;          // rounds started this battle

    // ---------------------------------------------- guard memory

    public long lastOwnFire = -1000;
    public long prevOwnFire = -1000;
    public long lastAggressiveFire = -1000;
    public double lastEnemyPower = -1;

    // ---------------------------------------------- rolling shield window

    private final byte[] ring = new byte[RESOLVED_WINDOW];
    private int ringPos, ringN, ringDestroyed;

    // ---------------------------------------------- motion tracking

    private long lastTime = -1;
    private boolean prevValid;
    private double prevV;
    private int prevSinceDecel;

    // ---------------------------------------------- per-round scratch

    public int roundRevealed, roundHot, roundLin, roundCirc;
    public int roundDestroyed, roundResolved;

    // ---------------------------------------------- outputs

    public final EnemyProfile profile = new EnemyProfile();

    // ===================================================================

    public void battleStart() {
        enemyShots = enemyPowerSum = 0;
        for (int i = 0; i < POWER_BINS; i++) powerHist[i] = 0;
        enemyHits = 0; hitBaseline = 0;
        ticks = scannedTicks = 0;
        distSum = 0; distEma = -1;
        advFarSum = advNearSum = 0; advFarN = advNearN = 0;
        for (int i = 0; i < SPEED_BINS; i++) speedHist[i] = 0;
        stillTicks = fullSpeedTicks = stopTicks = campTicks = 0;
        stillRecent = campRecent = 0;
        reversals = runN = shortRuns = 0; runSum = runSumSq = 0;
        for (int i = 0; i < PHASE_BINS; i++) phaseEvents[i] = phaseTicks[i] = 0;
        phaseEventTotal = phaseTickTotal = 0;
        reactIn = ticksIn = reactOut = ticksOut = 0;
        passIn = passTicksIn = passOut = passTicksOut = 0;
        ramEvents = closeFastTicks = mirrorTicks = 0;
        revealed = hotMatches = linMatches = circMatches = ambiguousMatches = 0;
        revealedErrSum = 0;
        ownFired = ownResolved = ownDestroyed = 0;
        destroyedStill = destroyedCamping = 0;
        interceptorShots = 0;
        stanceReveals = 0; stanceEnd = -1;
        leadEma = trendEma = 0; leadValid = false;
        rounds = 0; lastEnemyPower = -1;
        ringN = ringPos = ringDestroyed = 0;
        for (int i = 0; i < ring.length; i++) ring[i] = 0;
        profile.reset();
    }

    public void roundStart(World w) {
        // Reset at the first round, or if nothing has been recorded yet.
        if (w.round == 0 || (rounds == 0 && ticks == 0)) battleStart();
        rounds++;
        lastTime = -1; prevValid = false; curRun = 0; lastSign = 0; stoppedTicks = 0;
        lastOwnFire = prevOwnFire = -1000; lastAggressiveFire = -1000;
        stanceEnd = -1;
        leadValid = false;
        roundRevealed = roundHot = roundLin = roundCirc = 0;
        roundDestroyed = roundResolved = 0;
    }

    /** Convenience overload that reads sub-models from the Brain. */
    public void update(Brain b) {
        update(b.world, b.ledger, b.myBullets, b.events, b.eventCount);
    }

    /** Call once per tick after events and interpretations are built. */
    public void update(World w, EnergyLedger ledger, MyBullets bullets, Event[] events, int eventCount) {
        // A second call in the same tick does nothing, so counts are never booked twice.
        if (w.time == lastTime) return;
        // A sample is only usable against the previous tick when no tick was skipped. After a gap,
        // the trend and reversal updates that compare with the last tick are left out.
        boolean sample = lastTime < 0 || w.time - lastTime <= 1;
        lastTime = w.time;

        // ---- own shots: outcome bookkeeping ----
        if (w.myFirePower > 0 && !ignoreOwnBullets) {
            ownFired++;
            prevOwnFire = lastOwnFire;
            lastOwnFire = w.time;
        }
        // Context sampled at the tick the collision is reported.
        boolean collStill = w.enemyKnown && w.scannedNow && Math.abs(w.ev) < STOP_V;
        // Unlike collStill, this does not need a scan this tick.
        boolean collCamp  = w.enemyKnown && w.enemyMotion.moved32 < CAMP_PX;
        // Own-shot outcomes are skipped while our bullets are being ignored.
        if (!ignoreOwnBullets) {
            // Each bullet collision resolves one of our shells as destroyed, and each hit or miss
            // resolves one as not destroyed.
            for (int i = 0; i < w.bulletCollisions; i++) {
                resolved(true);
                if (collStill) destroyedStill++;
                if (collCamp)  destroyedCamping++;
            }
            for (int i = 0; i < w.bulletHits + w.bulletsMissed; i++) resolved(false);
        }

        // ---- enemy shells (priced) ----
        // During a shield stance shells only update the last seen power and the
        // time of the last aggressive shot.
        if (shieldStance) stanceEnd = w.time;
        for (int i = 0; i < ledger.hypCount; i++) {
            FireHypothesis h = ledger.hyp[i];
            // A tolerance this wide spans the whole legal power range, so the hypothesis gives no
            // usable power.
            if (h.powerTol >= 3.0) continue;
            if (shieldStance) {
                lastEnemyPower = h.power;
                if (h.power >= AGGRESSIVE_POWER && h.weight >= 0.5)
                    lastAggressiveFire = h.fireTime;
                continue;
            }
            enemyShots += h.weight;
            enemyPowerSum += h.weight * h.power;
            powerHist[powerBin(h.power)] += h.weight;
            lastEnemyPower = h.power;
            if (h.power >= AGGRESSIVE_POWER && h.weight >= 0.5)
                lastAggressiveFire = h.fireTime;
            // A low-power shot within a few ticks after one of ours counts as an
            // interceptor shot.
            if (h.power < INTERCEPTOR_POWER && h.weight >= 0.5) {
                // Both of our last two shots are tried, so a shot answering the older one still
                // counts after we fire again. The -1000 start values put both gaps far outside the
                // window.
                long d0 = h.fireTime - lastOwnFire;
                long d1 = h.fireTime - prevOwnFire;
                if ((d0 >= 0 && d0 <= INTERCEPT_WINDOW) || (d1 >= 0 && d1 <= INTERCEPT_WINDOW))
                    interceptorShots++;
            }
            // Accuracy baseline: expected hits if their guns pointed anywhere.
            if (w.enemyKnown) {
                // The distance is taken at the tick before firing.
                double dist = w.distanceAt(h.fireTime - 1);
                hitBaseline += h.weight * coverage(dist, h.power);
            }
        }
        // Hits taken during a shield stance are not counted.
        if (!shieldStance) enemyHits += w.hitsTaken;
        if (w.ramEnemyFault) ramEvents++;

        // ---- enemy bullets we can see: reconstruct how they were aimed ----
        for (int i = 0; i < eventCount; i++) {
            Event e = events[i];
            if (e instanceof HitByBulletEvent) {
                Bullet b = ((HitByBulletEvent) e).getBullet();
                if (b != null) reveal(w, b.getX(), b.getY(), b.getHeadingRadians(),
                        b.getPower(), w.time, 0);
            } else if (e instanceof BulletHitBulletEvent) {
                Bullet hb = ((BulletHitBulletEvent) e).getHitBullet();
                if (hb != null && hb.getPower() >= 0.5) {
                    // Try a one-tick lag first, then two.
                    boolean got = reveal(w, hb.getX(), hb.getY(), hb.getHeadingRadians(),
                            hb.getPower(), w.time, 1);
                    if (!got) reveal(w, hb.getX(), hb.getY(), hb.getHeadingRadians(),
                            hb.getPower(), w.time, 2);
                }
            }
        }

        // ---- energy trend ----
        if (w.enemyKnown && w.enemyAlive) {
            ticks++;
            double lead = w.energy - w.ee;
            // The trend only updates on consecutive ticks, because lead minus lastLead is a
            // one-tick change. Both averages start from the first lead of the round.
            if (leadValid && sample) trendEma += 0.01 * ((lead - lastLead) - trendEma);
            leadEma = leadValid ? leadEma + 0.02 * (lead - leadEma) : lead;
            lastLead = lead; leadValid = true;
        } else { prevValid = false; return; }

        // ---- positioning ----
        if (!w.scannedNow) { prevValid = false; return; }
        scannedTicks++;
        Motion m = w.enemyMotion;
        double dist = w.enemyDist;
        double v    = w.ev;
        double av   = Math.abs(v);

        distSum += dist;
        distEma = distEma < 0 ? dist : distEma + 0.01 * (dist - distEma);
        if (dist > FAR_DIST) { advFarSum += m.advVel; advFarN++; }
        else if (dist < NEAR_DIST) { advNearSum += m.advVel; advNearN++; }
        if (dist < RAM_DIST && m.advVel > RAM_ADV) closeFastTicks++;

        speedHist[speedBin(av)]++;
        if (av < STOP_V)      { stopTicks++; }
        if (av > 7.5)         fullSpeedTicks++;
        if (av < STILL_V)     stillTicks++;
        // With a 0.02 smoothing factor these recent shares follow roughly the last 50 scanned
        // ticks.
        stillRecent += 0.02 * ((av < STILL_V ? 1 : 0) - stillRecent);
        boolean camping = m.moved32 < CAMP_PX;
        campRecent  += 0.02 * ((camping ? 1 : 0) - campRecent);
        if (camping) campTicks++;

        // ---- mirror movement ----
        if (mirrored(w, w.time)) mirrorTicks++;

        // ---- reversal and run structure ----
        boolean reversed = false;
        boolean decel = false;
        if (prevValid && sample) {
            if (av >= STOP_V) {
                int sign = v > 0 ? 1 : -1;
                // A change of sign while moving, or moving again after STOP_TICKS or more stopped
                // ticks, is a reversal. stoppedTicks still holds the count from before this tick.
                if (lastSign != 0 && sign != lastSign) reversed = true;
                // Restarting after a stop of a few ticks also counts.
                else if (stoppedTicks >= STOP_TICKS) reversed = true;
                lastSign = sign;
            }
            // A deceleration flip counts only when not already a reversal, on the tick sinceDecel
            // drops to 0 from a positive value, and at speed 2 or more.
            if (!reversed && m.sinceDecel == 0 && prevSinceDecel > 0 && av >= 2.0) decel = true;
            boolean flipped = reversed | decel;

            if (reversed) {
                reversals++;
                if (curRun > 0) {
                    runN++;
                    runSum += curRun;
                    runSumSq += (double) curRun * curRun;
                    if (curRun < SHORT_RUN) shortRuns++;
                }
                curRun = 0;
            }

            // ---- reflexive lateral decisions ----
            // Decisions shortly after our own shot versus at other times.
            long sinceOwn = w.time - lastOwnFire;
            if (sinceOwn >= 1 && sinceOwn <= REACT_WINDOW) {
                ticksIn++; if (flipped) reactIn++;
            } else {
                ticksOut++; if (flipped) reactOut++;
            }
            // In-flight: a shell of ours reached the enemy's distance within the
            // last few ticks.
            if (bullets != null) {
                int newest = -1;
                boolean inFlight = false;
                for (int i = 0; i < bullets.count; i++) {
                    if (newest < 0 || bullets.fireTime[i] > bullets.fireTime[newest])
                        newest = i;
                    // rem is the flight time from the shell's origin to the enemy's current
                    // position, and age is how many ticks ago the shell would have got there.
                    double rem = U.dist(bullets.ox[i], bullets.oy[i], w.ex, w.ey)
                            / bullets.speed[i];
                    double age = w.time - (bullets.fireTime[i] + rem);
                    if (age >= 0 && age <= PASS_WINDOW) inFlight = true;
                }
                if (inFlight) {
                    passTicksIn++; if (flipped) passIn++;
                } else {
                    passTicksOut++; if (flipped) passOut++;
                }
                if (newest >= 0) {
                    double flight = U.dist(bullets.ox[newest], bullets.oy[newest],
                            w.ex, w.ey) / bullets.speed[newest];
                    // Shorter flights are skipped to avoid dividing by a near-zero flight time.
                    if (flight > 1) {
                        // Phase is the elapsed share of the newest shell's flight, cut into eight
                        // bins. It is clamped because it passes 1 once the shell has gone by.
                        int ph = (int) ((w.time - bullets.fireTime[newest]) / flight * PHASE_BINS);
                        if (ph < 0) ph = 0; else if (ph >= PHASE_BINS) ph = PHASE_BINS - 1;
                        phaseTicks[ph]++;
                        phaseTickTotal++;
                        if (flipped) { phaseEvents[ph]++; phaseEventTotal++; }
                    }
                }
            }
        } else if (av >= STOP_V) {
            // Without a usable previous sample, the direction is recorded but no reversal is
            // counted.
            lastSign = v > 0 ? 1 : -1;
        }

        // curRun counts moving ticks since the last reversal, and stopped ticks do not add to it.
        if (av < STOP_V) { stoppedTicks++; }
        else { stoppedTicks = 0; curRun++; }

        prevValid = true;
        prevV = v;
        prevSinceDecel = m.sinceDecel;

        // Re-classify occasionally; cheap, but no reason to do it every tick.
        if ((w.time & 7) == 0) profile.classify(this);
    }

    public void roundEnd() { profile.classify(this); }

    // ---------------------------------------------- collision accounting

    void resolved(boolean destroyed) {
        ownResolved++;
        roundResolved++;
        if (destroyed) { ownDestroyed++; roundDestroyed++; }
        // The window keeps the last RESOLVED_WINDOW outcomes, with ringDestroyed always equal to
        // the sum of the ringN live slots. Once full, the slot about to be overwritten is
        // subtracted first.
        if (ringN == RESOLVED_WINDOW) ringDestroyed -= ring[ringPos];
        else ringN++;
        ring[ringPos] = (byte) (destroyed ? 1 : 0);
        ringDestroyed += ring[ringPos];
        ringPos = (ringPos + 1) % RESOLVED_WINDOW;
    }

    // ---------------------------------------------- mirror detection

    /**
     * Is the enemy near the reflection of one of our recent positions through
     * the centre of the field? A few lagged ticks are checked.
     */
    private boolean mirrored(World w, long now) {
        Timeline me = w.me;
        double ex = w.ex, ey = w.ey;
        for (int lag = 0; lag < MIRROR_LAGS; lag++) {
            long t = now - lag * MIRROR_LAG_STEP;
            if (!me.has(t)) break;
            double rx = Field.W - me.x(t), ry = Field.H - me.y(t);
            if (U.dist(ex, ey, rx, ry) < MIRROR_TOL) return true;
        }
        return false;
    }

    // ---------------------------------------------- gun reconstruction

    /**
     * Reconstruct an enemy shell, seen {@code lag} ticks before {@code now},
     * back to the tick it left the enemy, and classify its aim as head-on,
     * linear or circular.
     *
     * @return false if no origin on the enemy's track matched
     */
    private boolean reveal(World w, double bx, double by, double heading, double power,
                           long now, int lag) {
        Timeline et = w.enemy, mt = w.me;
        if (et.isEmpty() || mt.isEmpty()) return false;
        double speed = Phys.bulletSpeed(power);
        double sh = Math.sin(heading), ch = Math.cos(heading);
        long fire = now - lag;

        long fireTick = -1;
        double interX = 0, interY = 0;
        for (int back = 1; back <= MAX_FLIGHT; back++) {
            long t = fire - back;
            // The search stops at the start of the enemy track or tick 0, but ticks not marked
            // real are only skipped, so a gap does not end it.
            if (t < 0 || t < et.first) break;
            if (!et.isReal(t)) continue;
            double ox = bx - back * speed * sh;
            double oy = by - back * speed * ch;
            int i = et.idx(t);
            // The origin is the shell's position run back along its heading by whole ticks of
            // flight, x with sine and y with cosine as Robocode headings run clockwise from north.
            // Only a match within 0.001 px of a real enemy position is taken as the fire tick.
            if (Math.abs(et.x[i] - ox) < ORIGIN_TOL && Math.abs(et.y[i] - oy) < ORIGIN_TOL) {
                fireTick = t;
                interX = et.x[i];
                interY = et.y[i];
                break;
            }
        }
        if (fireTick < 0) return false;
        long t = fireTick;
        // Shells fired during a shield stance are counted, not classified.
        if (t <= stanceEnd) { stanceReveals++; return true; }
        // An origin did match, so this returns true to stop the two-tick retry, but the shell is
        // not counted when either track lacks the ticks the aim checks need.
        if (!mt.isReal(t - 1) || !mt.isReal(t) || !et.isReal(t - 1)) return true;

        int mi = mt.idx(t - 1), mi1 = mt.idx(t), ei = et.idx(t - 1);
        double mx = mt.x[mi], my = mt.y[mi];
        double mh = mt.h[mi], mv = mt.v[mi];
        double mnx = mt.x[mi1], mny = mt.y[mi1];
        double mnh = mt.h[mi1], mnv = mt.v[mi1];
        double ex = et.x[ei], ey = et.y[ei];

        // Head-on: bearing from the enemy to our positions around the fire tick.
        double hotErr = Math.min(
                Math.min(err(heading, U.bearing(ex, ey, mx, my)),
                         err(heading, U.bearing(interX, interY, mx, my))),
                err(heading, U.bearing(interX, interY, mnx, mny)));
        if (mt.isReal(t - 2) && et.isReal(t - 2)) {
            int pi = mt.idx(t - 2), ej = et.idx(t - 2);
            hotErr = Math.min(hotErr,
                    err(heading, U.bearing(et.x[ej], et.y[ej], mt.x[pi], mt.y[pi])));
        }

        // Linear and circular: our motion around the fire tick carried forward...
        double linear = Double.POSITIVE_INFINITY, circular = Double.POSITIVE_INFINITY;
        // The penalty runs from -1 to +1 so a shot whose assumed flight time is off by one tick
        // either way still matches.
        for (int pen = -1; pen <= 1; pen++) {
            linear = Math.min(linear, err(heading, predict(interX, interY,
                    mx, my, mh, mv, 0, speed, pen)));
            linear = Math.min(linear, err(heading, predict(ex, ey,
                    mx, my, mh, mv, 0, speed, pen)));
            linear = Math.min(linear, err(heading, predict(interX, interY,
                    mnx, mny, mnh, mnv, 0, speed, pen)));
        }
        if (mt.isReal(t - 2)) {
            int pi = mt.idx(t - 2);
            // The turn rate is our heading change from t-2 to t-1. When it is effectively zero,
            // circular aim would repeat the linear test, so it is not tried and circular stays
            // infinite.
            double tr = U.normRel(mh - mt.h[pi]);
            if (Math.abs(tr) > 1e-9) {
                for (int pen = -1; pen <= 1; pen++) {
                    circular = Math.min(circular, err(heading, predict(interX, interY,
                            mx, my, mh, mv, tr, speed, pen)));
                    circular = Math.min(circular, err(heading, predict(ex, ey,
                            mx, my, mh, mv, tr, speed, pen)));
                }
            }
            // ...and our motion one tick earlier carried forward.
            linear = Math.min(linear, err(heading, predict(interX, interY,
                    mt.x[pi], mt.y[pi], mt.h[pi], mt.v[pi], 0, speed, 0)));
            linear = Math.min(linear, err(heading, predict(interX, interY,
                    mt.x[pi], mt.y[pi], mt.h[pi], mt.v[pi], 0, speed, 1)));
        }

        revealed++; roundRevealed++;
        // Head-on wins over everything. A shell matching both linear and circular is counted as
        // ambiguous, not as either. Every revealed shell adds exactly one error term to
        // revealedErrSum.
        boolean hot = hotErr <= SIMPLE_AIM_TOL;
        boolean lin = linear <= SIMPLE_AIM_TOL;
        boolean circ = circular <= SIMPLE_AIM_TOL;
        if (hot) { hotMatches++; roundHot++; revealedErrSum += hotErr; }
        else if (lin && !circ) { linMatches++; roundLin++; revealedErrSum += linear; }
        else if (circ && !lin) { circMatches++; roundCirc++; revealedErrSum += circular; }
        else if (lin) { ambiguousMatches++; revealedErrSum += linear; }
        else revealedErrSum += Math.min(hotErr, Math.min(linear, circular));
        return true;
    }

    private static double err(double heading, double bearingOrigin) {
        return Math.abs(U.normRel(heading - bearingOrigin));
    }

    /**
     * Dead-reckon a robot from {@code ox,oy} with heading {@code h}, speed
     * {@code v} and turn rate {@code dh}, stopping at the walls, until a shell
     * from {@code tx,ty} at {@code speed} could reach it, and return the bearing
     * from the shooter to that point.
     *
     * @param penalty extra ticks of flight added to the reach at each step
     */
    static double predict(double tx, double ty, double ox, double oy,
                          double h, double v, double dh, double speed, int penalty) {
        // Positions are kept 18 px inside every wall, half a 36 px robot.
        final double lo = 18.0, hiX = Field.W - 18.0, hiY = Field.H - 18.0;
        double x = U.clamp(ox, lo, hiX), y = U.clamp(oy, lo, hiY);
        double vx = v * Math.sin(h), vy = v * Math.cos(h);
        // After 120 ticks the loop gives up, and the bearing is to wherever the robot has got to.
        for (int tick = 1; tick <= 120; tick++) {
            if (dh != 0 && v != 0) {
                h += dh;
                vx = v * Math.sin(h);
                vy = v * Math.cos(h);
            }
            double nx = x + vx, ny = y + vy;
            if (nx < lo || nx > hiX || ny < lo || ny > hiY) {
                double f = 1.0;
                if (nx < lo) f = Math.min(f, (lo - x) / vx);
                if (nx > hiX) f = Math.min(f, (hiX - x) / vx);
                if (ny < lo) f = Math.min(f, (lo - y) / vy);
                if (ny > hiY) f = Math.min(f, (hiY - y) / vy);
                // The negated test turns zero, negative and NaN step fractions into 0, so the
                // robot stops where it is instead of moving away from the wall.
                if (!(f > 0)) f = 0;
                x = U.clamp(x + f * vx, lo, hiX);
                y = U.clamp(y + f * vy, lo, hiY);
                // Hitting a wall stops the robot for the rest of the prediction, which also ends
                // any turning.
                vx = vy = 0; v = 0;
            } else { x = nx; y = ny; }
            double dx = x - tx, dy = y - ty;
            // For example, with speed 11, tick 5 and penalty 1, the shell can reach 66 px.
            double reach = (tick + penalty) * speed;
            if (reach * reach >= dx * dx + dy * dy) break;
        }
        // The atan2 arguments are x first, so the result is a Robocode-style bearing, clockwise
        // from north.
        return Math.atan2(x - tx, y - ty);
    }

    // ---------------------------------------------- shared hit maths

    /** Chance that a shot aimed uniformly within the maximum escape angle hits
     *  a robot at {@code dist}. */
    public static double coverage(double dist, double power) {
        // Distance is floored at one robot width. At 400 px the robot subtends atan(18/400), about
        // 0.045 rad, and the result is capped at 1.
        if (dist < 36) dist = 36;
        double angle = Math.atan(18.0 / dist);
        return Math.min(1.0, angle / Phys.mea(Phys.bulletSpeed(power)));
    }

    public static int powerBin(double p) {
        // The threshold puts 3.0 in the last bin even with rounding error. Otherwise bins are
        // half-units, so 0.1 goes to 0, 1.0 to 2 and 2.9 to 5.
        if (p >= 2.999999999) return POWER_BINS - 1;
        int b = (int) (p * 2.0);
        return b < 0 ? 0 : (b > POWER_BINS - 1 ? POWER_BINS - 1 : b);
    }

    public static int speedBin(double s) {
        if (s < STOP_V) return 0;
        // Stopped is bin 0, and the rest are 2-wide bands from 0.5. For example, 3.0 goes to bin
        // 2, and 8.0 goes to bin 4 (capped).
        int b = 1 + (int) ((s - STOP_V) / 2.0);
        return b > SPEED_BINS - 1 ? SPEED_BINS - 1 : b;
    }

    // ---------------------------------------------- derived statistics

    public double enemyPowerMean() { return enemyShots > 0 ? enemyPowerSum / enemyShots : 2.0; }
    public double powerShare(int b) { return enemyShots > 0 ? powerHist[b] / enemyShots : 0.0; }

    /** Fire-as-soon-as-possible rate, as estimated by the ledger. */
    public static double fireAsapRate(EnergyLedger ledger) {
        return ledger.fireProbability(0);
    }

    /**
     * enemyShots is a sum of hypothesis weights, so this is real division and can be fractional.
     */
    public double enemyHitRate() { return enemyShots > 0 ? enemyHits / enemyShots : 0.0; }
    public double randomHitBaseline() { return enemyShots > 0 ? hitBaseline / enemyShots : 0.0; }
    /** <1 means their guns do worse than chance against us. */
    public double hitRateRatio() { return hitBaseline > 0 ? enemyHits / hitBaseline : 0.0; }

    /**
     * This falls back to 460 px before any scan.
     */
    public double preferredDistance() { return scannedTicks > 0 ? distSum / scannedTicks : 460.0; }
    public double approachFar() { return advFarN > 0 ? advFarSum / advFarN : 0.0; }
    public double approachNear() { return advNearN > 0 ? advNearSum / advNearN : 0.0; }

    /** Normalised Shannon entropy of the speed distribution, in [0,1]. */
    public double velocityEntropy() {
        if (scannedTicks == 0) return 0.0;
        double h = 0;
        for (int i = 0; i < SPEED_BINS; i++) {
            double p = speedHist[i] / scannedTicks;
            if (p > 0) h -= p * Math.log(p);
        }
        // Dividing by log of the bin count puts a uniform spread at 1.
        return h / Math.log(SPEED_BINS);
    }

    public double stopFraction() { return scannedTicks > 0 ? (double) stopTicks / scannedTicks : 0.0; }

    public double fullSpeedFraction() { return scannedTicks > 0 ? (double) fullSpeedTicks / scannedTicks : 0.0; }
    public double stationaryFraction() { return scannedTicks > 0 ? (double) stillTicks / scannedTicks : 0.0; }
    public double campFraction() { return scannedTicks > 0 ? (double) campTicks / scannedTicks : 0.0; }

    /** Reversals per hundred observed ticks. */
    public double reversalRate() { return scannedTicks > 0 ? 100.0 * reversals / scannedTicks : 0.0; }
    public double runMean() { return runN > 0 ? runSum / runN : 0.0; }
    public double runCv() {
        if (runN < 2) return 1.0;
        double mean = runSum / runN;
        double var = runSumSq / runN - mean * mean;
        if (var < 0) var = 0;
        // Fewer than two runs, or a zero mean, give 1. Variance is clipped because rounding can
        // make it slightly negative.
        return mean > 0 ? Math.sqrt(var) / mean : 1.0;
    }
    public double shortRunShare() { return runN > 0 ? (double) shortRuns / runN : 0.0; }

    /** >1 means they change direction more often just after we fire. */
    public double reactionRatio() {
        if (ticksIn < 20 || ticksOut < 20 || reactIn + reactOut < 10) return 1.0;
        // The half-count smoothing avoids zero division. Below the sample minimums the ratio is a
        // neutral 1.
        double sIn  = (reactIn  + 0.5) / (ticksIn  + 1.0);
        double sOut = (reactOut + 0.5) / (ticksOut + 1.0);
        return sIn / sOut;
    }

    /** >1 means they change direction more often when one of our shells has
     *  just reached their distance. */
    public double passRatio() {
        if (passTicksIn < 20 || passTicksOut < 20 || passIn + passOut < 10) return 1.0;
        double sIn  = (passIn  + 0.5) / (passTicksIn  + 1.0);
        double sOut = (passOut + 0.5) / (passTicksOut + 1.0);
        return sIn / sOut;
    }

    /** Divergence of the flight-phase distribution of direction changes from
     *  the flight-phase distribution of observed ticks. */
    public double reactivity() {
        if (phaseEventTotal < 40 || phaseTickTotal <= 0) return 0.0;
        double kl = 0;
        for (int i = 0; i < PHASE_BINS; i++) {
            if (phaseEvents[i] <= 0 || phaseTicks[i] <= 0) continue;
            double pe = (double) phaseEvents[i] / phaseEventTotal;
            double pt = (double) phaseTicks[i]  / phaseTickTotal;
            kl += pe * Math.log(pe / pt);
        }
        // Subtract the expected small-sample bias of the estimate over eight bins.
        kl -= (PHASE_BINS - 1) / (2.0 * phaseEventTotal);
        return kl < 0 ? 0 : kl;
    }

    /** Rams per round plus a weighted share of fast close approaches. */
    public double ramTendency() {
        double collisions = rounds > 0 ? (double) ramEvents / rounds : 0.0;
        double contact = scannedTicks > 0 ? (double) closeFastTicks / scannedTicks : 0.0;
        return collisions + 10.0 * contact;
    }

    public double mirrorScore() { return scannedTicks > 0 ? (double) mirrorTicks / scannedTicks : 0.0; }

    public double hotShare() { return revealed > 0 ? (double) hotMatches / revealed : 0.0; }
    public double linShare() { return revealed > 0 ? (double) linMatches / revealed : 0.0; }
    public double circShare() { return revealed > 0 ? (double) circMatches / revealed : 0.0; }
    public double simpleShare() {
        return revealed > 0
                ? (double) (hotMatches + linMatches + circMatches + ambiguousMatches) / revealed : 0.0;
    }

    public int peakPhase() {
        int best = 0;
        double bestV = -1;
        for (int i = 0; i < PHASE_BINS; i++) {
            double frac = phaseTicks[i] > 0 ? (double) phaseEvents[i] / phaseTicks[i] : 0.0;
            if (frac > bestV) { bestV = frac; best = i; }
        }
        return best;
    }

    public double shieldRateBattle() { return ownResolved > 0 ? (double) ownDestroyed / ownResolved : 0.0; }
    public double shieldRateRecent() { return ringN > 0 ? (double) ringDestroyed / ringN : 0.0; }
    public int    ownResolvedRecent() { return ringN; }
    public double collisionStationaryShare() { return ownDestroyed > 0 ? (double) destroyedStill / ownDestroyed : 0.0; }
    public double collisionCampShare() { return ownDestroyed > 0 ? (double) destroyedCamping / ownDestroyed : 0.0; }
    public double interceptorShare() { return enemyShots > 0 ? interceptorShots / enemyShots : 0.0; }

    public double energyLead() { return leadEma; }
    public double energyTrend() { return trendEma; }

    /**
     * Right after roundStart this returns about now + 1000 because of the sentinel.
     */
    public long ticksSinceAggressive(long now) { return now - lastAggressiveFire; }
    public long ticksSinceOwnFire(long now) { return now - lastOwnFire; }
}
