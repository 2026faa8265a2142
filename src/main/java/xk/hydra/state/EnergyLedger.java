/*
 * Tracks each turn's change in scanned enemy energy, subtracts the losses this side can account
 * for (damage dealt minus energy returned, ram damage, drain), and classifies what remains. update
 * is the entry point. It cools the gun-heat model for skipped ticks. A fresh consecutive scan goes
 * through pair to noWall, plainRobotWall or wallTick, chosen by the WallRule result; any other
 * fresh scan goes through gap. Shots found are written into hyp as weighted members of a numbered
 * group and mirrored into EnemyGunHeat through addShot and closeGroup. hyp and the per-turn
 * diagnostics are cleared at every update, while nextGroup, lastPower and the fire-delay
 * statistics last until battleStart.
 */
package xk.hydra.state;

import robocode.Rules;

import xk.hydra.Config;
import xk.hydra.core.Field;
import xk.hydra.core.Phys;

/**
 * Explains enemy energy changes as shots, wall damage, ram damage and drain,
 * and keeps the resulting fire hypotheses for prediction.
 */
public final class EnergyLedger {
    /**
     * Caps the hypotheses kept per turn; member and deathTurn silently drop any beyond it.
     */
    public static final int MAX_HYP = 16;

    private static final double CLIP = 0.01;
    /**
     * Sizes the scratch arrays for wall-damage candidates and candidate fire powers.
     */
    private static final int MAX_CAND = 4;

    /** Active shot hypotheses for prediction. */
    public final FireHypothesis[] hyp = new FireHypothesis[MAX_HYP];
    /**
     * Only the first hypCount entries of hyp are valid; later slots hold stale data.
     */
    public int hypCount;

    public final EnemyGunHeat gunHeat = new EnemyGunHeat();

    /** Group/member refs matched by the last certain shot. */
    public final int[] refGroup = new int[EnemyGunHeat.MAX_SCENARIOS];
    public final int[] refMember = new int[EnemyGunHeat.MAX_SCENARIOS];
    /**
     * Number of valid refGroup/refMember entries, taken from certainShot's return with negatives
     * mapped to 0.
     */
    public int refCount;

    /**
     * Latest scan's energy drop minus all known losses since the previous scan; positive means
     * unexplained loss, and it is 0 on turns without a fresh scan.
     */
    public double unexplained;
    public boolean wallCertain;
    public boolean wallPossible;
    public double wallLo;
    public double wallHi;
    public int anomalies;
    /**
     * Set when a certain wall contact cost less than the minimum wall damage; kept across rounds
     * until battleStart.
     */
    public boolean enemyNoWallDamage;
    /**
     * Group ids start at 1 and increase for every group, so they stay unique within a battle.
     */
    public int nextGroup = 1;
    public static final int MAX_DELAY = 16;
    /**
     * fireOpp[d] counts no-wall paired ticks where the gun was ready after d cold ticks (capped at
     * MAX_DELAY - 1); fireCnt[d] counts those where a shot was recorded.
     */
    public final int[] fireOpp = new int[MAX_DELAY];
    public final int[] fireCnt = new int[MAX_DELAY];
    /**
     * Statistics slot for the current noWall tick, or -1 when the tick is not counted.
     */
    private int delay = -1;
    /**
     * Last certain or confirmed power; it biases powerPrior and fills in powers that cannot be
     * measured.
     */
    public double lastPower = 2.0;

    /**
     * Largest absolute anomaly seen this round.
     */
    public double residual;
    public int shots;
    public int groups;
    public int wallTicks;
    public int gaps;
    public int heatBlocked;
    public int crashes;

    private final WallRule wall = new WallRule();
    private long lastTime;
    private long lastScanT;
    private double lastScanE;
    /**
     * Forced losses summed since the last fresh scan, so a scan gap subtracts every turn's known
     * losses.
     */
    private double knownAcc;
    /**
     * A missed turn happened since the last scan; this blocks pair and loosens power tolerance in
     * gap.
     */
    private boolean dirty;
    private boolean drainNow;

    private final double[] candX = new double[MAX_CAND];
    private final double[] candW = new double[MAX_CAND];
    private final double[] fireP = new double[MAX_CAND];
    private final double[] fireW = new double[MAX_CAND];

    /** Constructs an empty ledger. */
    public EnergyLedger() {
        // Slots are allocated once and reused through set.
        for (int i = 0; i < MAX_HYP; i++) hyp[i] = new FireHypothesis();
        gunHeat.roundStart();
    }

    /** Resets per-round state. */
    public void roundStart(World w) {
        hypCount = 0;
        refCount = 0;
        unexplained = residual = 0; wallPossible = wallCertain = false; wallHi = wallLo = 0; anomalies = crashes = heatBlocked = gaps = wallTicks = groups = shots = 0;
        // Marking here matches lastScanT = 0, so readiness in gap is measured from the round
        // start.
        gunHeat.roundStart(); gunHeat.mark();
        // The first scan's drop is measured from full starting energy.
        lastTime = 0; lastScanT = 0; lastScanE = World.START_ENERGY; knownAcc = 0; dirty = false;
    }

    public void battleStart() { enemyNoWallDamage = false; nextGroup = 1; lastPower = 2.0; for (int i = 0; i < MAX_DELAY; i++) fireOpp[i] = fireCnt[i] = 0; }

    /** Processes one turn of enemy energy evidence. */
    public void update(World w) {
        // Cleared before the time check, so a repeated call for the same tick leaves no
        // hypotheses.
        hypCount = 0; refCount = 0;
        unexplained = 0; wallPossible = wallCertain = false; wallHi = wallLo = 0;
        long t = w.time;
        if (t <= lastTime) {
            if (t == 0) Trace.g(t, gunHeat.heat);
            return;
        }
        double cooling = w.coolingRate;
        // Cools once per skipped tick; the current tick is cooled after the evidence. From
        // lastTime 10 to t 13 this cools ticks 11 and 12 here and 13 below.
        for (long passiveTick = lastTime + 1; passiveTick < t; passiveTick++)
            gunHeat.cool(cooling);

        if (w.missedTurns > 0) dirty = true;
        drainNow = w.drain;
        // Example: no bullet damage, two rams and no drain give 2 * 0.6 = 1.2 of expected loss.
        double forced = w.damageDealt - w.bonusToEnemy + Rules.ROBOT_HIT_DAMAGE * w.ramCount + (w.drain ? 0.1 : 0);
        knownAcc += forced;

        boolean fresh = false;
        if (!w.enemyAlive) {
            if (w.enemyDiedNow) deathTurn(w, t);
        } else if (w.enemyKnown && w.lastScanTime > lastScanT) {
            long ts = w.lastScanTime;
            double e1 = w.enemy.e(ts);
            // Example: lastScanE 100, e1 97.4, knownAcc 0.6 gives u = 2.0, a candidate shot.
            double u = lastScanE - e1 - knownAcc;
            unexplained = u;
            // Single-tick analysis needs a scan this tick directly after the previous one, no
            // missed turns and a real sample for the prior tick; anything else is spread over the
            // gap.
            if (ts == t && ts - lastScanT == 1 && !dirty && w.enemy.isReal(ts - 1))
                pair(w, ts, u, e1, forced);
            else
                gap(w, lastScanT, ts, u, e1);
            // The new scan becomes the baseline and the accumulated losses restart.
            lastScanT = ts; lastScanE = e1; knownAcc = 0; dirty = false; fresh = true;
        }
        gunHeat.cool(cooling);
        // Marked after this tick's cooling, so readiness after the mark starts from the scan tick.
        if (fresh) gunHeat.mark();
        lastTime = t;
        Trace.g(t, gunHeat.heat);
    }
    /** Smoothed empirical chance of firing after the given number of cold ticks. */
    public double fireProbability(int i) {
        if (i < 0) {
            i = 0;
        } else if (i >= MAX_DELAY) {
            i = MAX_DELAY - 1;
        }
        // Add-half smoothing: no opportunities give 0.5, and 3 shots in 4 opportunities give 3.5 /
        // 5 = 0.7.
        return (fireCnt[i] + 0.5) / (fireOpp[i] + 1.0);
    }

    /** Confirms a shot that has struck this target and remembers its power. */
    public void confirmed(int group, int member, long ft, double power, long hitTime, double coolRate) {
        gunHeat.confirm(group, member, ft, power, hitTime, coolRate);
        lastPower = power;
    }

    private void pair(World w, long t, double u, double e1, double forced) {
        Timeline ev = w.enemy;
        int p = ev.idx(t - 1);
        int n = ev.idx(t);
        double px = ev.x[p], py = ev.y[p];
        // Judges wall contact between the previous and current samples.
        final int wr = wall.eval(ev.x[p], ev.y[p], ev.v[p], ev.x[n], ev.y[n], ev.h[n],
                ev.v[n], w.ramEnemyFault, w.fieldW, w.fieldH);
        boolean ready = gunHeat.anyReady() && lastScanE > 0;
        // The loss seen at t is attributed to a shot leaving from the enemy's position at t - 1.
        long fireOrigin = t - 1;
        if (wr == WallRule.NONE) {
            noWall(fireOrigin, px, py, u, e1, ready, forced);
        } else if (enemyNoWallDamage) {
            wallTicks++;
            plainRobotWall(fireOrigin, px, py, u, e1, ready, forced);
        } else {
            wallTicks++;
            wallCertain = (wr == WallRule.CERTAIN);
            wallPossible = (wr == WallRule.POSSIBLE);
            wallLo = wall.lo; wallHi = wall.hi;
            wallTick(fireOrigin, px, py, u, e1, ready);
        }
    }

    /** Explains an energy drop on a tick without wall contact. */
    private void noWall(long ft, double x, double y, double u, double e1, boolean ready, double forced) {
        final double EPS = Config.ENERGY_EPS;
        delay = -1;
        // An opportunity is counted only when the gun is ready and both energies are positive,
        // whether or not a shot follows.
        if (gunHeat.ready() && lastScanE > 0 && e1 > 0) {
            delay = gunHeat.coldTicks < MAX_DELAY ? gunHeat.coldTicks : MAX_DELAY - 1;
            fireOpp[delay]++;
        }
        if (Math.abs(u) < EPS) return;
        // At zero energy the drop may be truncated, so it is only a lower bound.
        if (e1 == 0) { clipped(ft, x, y, u, ready, forced); return; }
        // 0.1 to 3 is the legal bullet power range; a drop inside it is a shot only if the gun
        // could fire, and gains or larger drops are anomalies.
        if (u >= 0.1 - EPS && u <= 3 + EPS) {
            if (ready) {
                if (delay >= 0) fireCnt[delay]++;
                certain(ft, x, y, legal(u));
            } else { heatBlocked++; anomaly(u, ft + 1, e1, "hot-gun"); }
        } else anomaly(u, ft + 1, e1, "range");
    }

    /** The enemy reached zero energy, so the observed drop may be clipped. */
    private void clipped(long ft, double x, double y, double u, boolean ready, double forced) {
        final double EPS = Config.ENERGY_EPS;
        if (u <= EPS) return;
        // More than one maximum-power shot plus margin cannot be a single shot.
        if (u > 3.01 + EPS) { crashes++; anomalies++; return; }
        if (!ready) return;
        // With drain active and under 0.2 energy left, the drop may come from drain rather than a
        // shot, so the group gets a lower share below.
        boolean lowClip = drainNow && lastScanE < 0.2 + EPS;
        double lo = Math.min(EnemyGunHeat.snap(u), 3);
        // Power is held to a tight tolerance only when no forced loss and no drain clip could blur
        // the drop.
        double powerTol = (forced == 0 && !lowClip) ? 0.0101 : FireHypothesis.UNKNOWN;
        int save = gunHeat.count;
        double parent = gunHeat.groupBase();
        int g = nextGroup++; groups++;
        double sh = lowClip ? 0.30 : 0.90;
        member(ft, x, y, lo, parent * sh, g, powerTol, true, Phys.gunHeat(lo));
        gunHeat.closeGroup(save, sh);
    }
    /** Records a single certain shot. */
    private void certain(long ft, double x, double y, double p) {
        int n = gunHeat.certainShot(ft, p, refGroup, refMember);
        refCount = n > 0 ? n : 0;
        // The sole hypothesis has weight 1 and group 0, replacing anything recorded this turn.
        hyp[0].set(ft, x, y, p, 1, 0);
        hypCount = 1;
        lastPower = p;
        shots++;
    }

    private void anomaly(double u, long due, double e1, String why) {
        anomalies++;
        double m = Math.abs(u);
        if (m > residual) residual = m;
        if (Config.TRACE_DEBUG && Trace.on())
            Trace.raw("LA", "t=" + due + " u=" + u + " e0=" + lastScanE + " e1=" + e1 +
                " heat=" + gunHeat.heat + " scenarios=" + gunHeat.count + " why=" + why);
    }

    /**
     * Rounded by EnemyGunHeat.snap, then clamped to 0.1 to 3.
     */
    private static double legal(double p) { double q = EnemyGunHeat.snap(p); return q < 0.1 ? 0.1 : q > 3 ? 3 : q; }
    /**
     * Peaks at 5 for lastPower and falls to about 1.54 one power unit away.
     */
    private double powerPrior(double p) { return 1 + 4 * Math.exp(-2 * Math.abs(p - lastPower)); }

    /**
     * The slot index doubles as the member id registered with gunHeat.
     */
    private void member(long ft, double x, double y, double power, double weight, int group, double powerTol, boolean realOrigin, double firstHeat) {
        if (hypCount >= MAX_HYP) return;
        FireHypothesis h = hyp[hypCount];
        h.set(ft, x, y, power, weight, group);
        h.member = hypCount; h.powerTol = powerTol; h.originReal = realOrigin;
        gunHeat.addShot(ft, firstHeat, group, hypCount, weight);
        hypCount++;
    }

    /**
     * Splits a wall-contact tick into wall damage candidates and every shot
     * power that reproduces the loss.
     */
    private void wallTick(long ft, double x, double y, double u, double e1, boolean ready) {
        final double EPS = Config.ENERGY_EPS;
        int nc = 0; double neutral = 1;
        // On possible contact, no wall damage gets weight 0.7 and the real candidates share 0.3;
        // on certain contact they keep full weight.
        if (wallPossible) { candX[nc] = 0; candW[nc] = 0.7; nc++; neutral = 0.3; }
        for (int i = 0; i < wall.count; i++) {
            int j = -1;
            // Equal damages merge into one candidate with summed weight.
            for (int k = 0; k < nc; k++) if (Math.abs(candX[k] - wall.damage[i]) < EPS) j = k;
            if (j >= 0) candW[j] += neutral * wall.prior[i];
            else { candX[nc] = wall.damage[i]; candW[nc] = neutral * wall.prior[i]; nc++; }
        }
        // When energy hit zero, every candidate leaving a positive remainder up to 3.01 becomes a
        // fire power, with confidence 0.5 and unknown tolerance.
        if (e1 == 0) {
            if (!ready || u <= EPS) return;
            int nf = 0; double fw = 0;
            for (int k = 0; k < nc; k++) {
                double p = u - candX[k];
                if (p > EPS && p <= 3.01 + EPS) nf = addFire(nf, Math.min(EnemyGunHeat.snap(p), 3), candW[k]);
            }
            for (int k = 0; k < nf; k++) fw += fireW[k];
            emit(ft, x, y, nf, fw, 0.5, FireHypothesis.UNKNOWN);
            return;
        }
        boolean matched = false;
        // A candidate matching the whole loss leaves shots only a 0.1 share.
        for (int k = 0; k < nc; k++) if (Math.abs(u - candX[k]) < EPS) matched = true;
        int nf = 0;
        if (ready) for (int k = 0; k < nc; k++) {
            double p = u - candX[k];
            if (p >= 0.1 - EPS && p <= 3 + EPS) {
                double q = legal(p);
                nf = addFire(nf, q, candW[k] * powerPrior(q));
            }
        }
        double fw = 0; for (int k = 0; k < nf; k++) fw += fireW[k];
        if (matched) { emit(ft, x, y, nf, fw, 0.1, FireHypothesis.EXACT); return; }
        // A loss beyond the maximum wall damage needs a shot, hence 0.95.
        if (nf > 0) { emit(ft, x, y, nf, fw, u > wall.hi + EPS ? 0.95 : wallPossible ? 0.9 : 0.5, FireHypothesis.EXACT); return; }
        if (u > wall.hi + EPS) {
            // Power must lie in [u - hi, u - lo] clipped to legal values; lastPower clamped into
            // that range is used, with tolerance covering the interval.
            double lo = Math.max(0.1, u - wall.hi), hi = Math.min(3, u - wall.lo);
            if (ready && lo <= hi + EPS) {
                double p = Math.max(lo, Math.min(hi, lastPower));
                fireP[0] = p; fireW[0] = 1; emit(ft, x, y, 1, 1, 0.95, Math.max(hi - p, p - lo) + FireHypothesis.EXACT);
            } else anomaly(u - wall.hi, ft + 1, e1, "wall-above");
            return;
        }
        if (u < wall.lo - EPS) {
            // Certain contact that cost less than the minimum wall damage means this enemy takes
            // none; u itself is then a shot.
            if (wallCertain && wall.lo > EPS) {
                if (Math.abs(u) < EPS) { enemyNoWallDamage = true; return; }
                if (u >= 0.1 - EPS && ready) {
                    enemyNoWallDamage = true;
                    certain(ft, x, y, legal(u));
                    return;
                }
            }
            anomaly(u, ft + 1, e1, "wall-below");
            return;
        }
    }

    /** Wall-contact ticks for an enemy known to take no wall damage. */
    private void plainRobotWall(long ft, double x, double y, double u, double e1, boolean ready, double forced) {
        final double EPS = Config.ENERGY_EPS;
        if (Math.abs(u) < EPS) return;
        if (e1 == 0) { clipped(ft, x, y, u, ready, forced); return; }
        if (u >= 0.1 - EPS && u <= 3 + EPS) {
            if (ready) {
                boolean known = false;
                // A drop equal to a nonzero wall damage is ambiguous, so it becomes a 0.7 group
                // instead of a certain shot.
                for (int i = 0; i < wall.count; i++) if (wall.damage[i] > EPS && Math.abs(u - wall.damage[i]) < EPS) known = true;
                if (!known) certain(ft, x, y, legal(u)); else { fireP[0] = legal(u); fireW[0] = 1; emit(ft, x, y, 1, 1, 0.7, FireHypothesis.EXACT); }
            } else { heatBlocked++; anomaly(u, ft + 1, e1, "plain-hot-gun"); }
        } else anomaly(u, ft + 1, e1, "plain-range");
    }

    private int addFire(int n, double p, double w) {
        // Equal powers merge by summing weights; returns the new count.
        for (int i = 0; i < n; i++) if (Math.abs(fireP[i] - p) < 1e-9) { fireW[i] += w; return n; }
        fireP[n] = p; fireW[n] = w; return n + 1;
    }

    private void emit(long ft, double x, double y, int n, double fw, double conf, double powerTol) {
        if (n <= 0 || fw <= 0) return;
        int save = gunHeat.count;
        double parent = gunHeat.groupBase();
        int g = nextGroup++; groups++;
        for (int i = 0; i < n; i++)
            member(ft, x, y, fireP[i], parent * conf * fireW[i] / fw, g, powerTol, true, Phys.gunHeat(fireP[i]));
        gunHeat.closeGroup(save, conf);
    }

    /** Spreads an energy drop across a scan gap over every tick the gun could have been ready. */
    private void gap(World w, long t0, long t1, double u, double e1) {
        final double EPS = Config.ENERGY_EPS;
        // t0 of 0 is the round's first scan, not a gap.
        if (t0 > 0) gaps++;
        if (Math.abs(u) < EPS) return;
        if (u < 0) {
            if (!dirty) anomaly(u, t1, e1, "gap-negative");
            return;
        }
        // An enemy already at zero energy cannot have fired.
        if (lastScanE <= 0 && !dirty) return;

        double lo, powerTol;
        if (e1 == 0) {
            if (u > 3.01 + EPS) { crashes++; return; }
            lo = Math.min(EnemyGunHeat.snap(u), 3);
            powerTol = FireHypothesis.UNKNOWN;
        } else if (u >= 0.1 - EPS && u <= 3 + EPS) {
            lo = legal(u);
            powerTol = dirty ? FireHypothesis.UNKNOWN : FireHypothesis.EXACT;
        } else if (u > 3 + EPS) {
            lo = lastPower; powerTol = FireHypothesis.UNKNOWN;
        } else return;
        long span = t1 - t0;
        double cooling = w.coolingRate;
        int arrivals = 0;
        // Counts the ticks in the gap at which the gun could have been ready.
        for (long c = t0; c < t1; c++) if (gunHeat.readyAfterMark(cooling, c - t0)) arrivals++;
        if (arrivals == 0) {
            // No ready tick: only a loss above maximum-speed wall damage per tick over the span is
            // anomalous.
            if (!dirty && u > Phys.wallDamage(Rules.MAX_VELOCITY) * span + EPS) anomaly(u, t1, e1, "gap-hot-gun");
            return;
        }
        // Keeps the latest MAX_HYP ready ticks by skipping the earliest.
        int skip = arrivals > MAX_HYP ? arrivals - MAX_HYP : 0;
        arrivals -= skip;
        double mass = 0.98;
        Timeline ev = w.enemy;
        // Near a wall means within 18 plus 9 per gap tick at either end.
        boolean near = !enemyNoWallDamage && (
            Field.wallDistance(ev.x(t0), ev.y(t0)) < 18 + 9 * span ||
            Field.wallDistance(ev.x(t1), ev.y(t1)) < 18 + 9 * span);
        if (near && u <= Phys.wallDamage(Rules.MAX_VELOCITY) + EPS) mass = 0.8;   // wall damage alone could explain the loss
        if (powerTol == FireHypothesis.UNKNOWN) mass = 0.6;
        int save = gunHeat.count; int g = nextGroup++; groups++;
        for (long c = t0; c < t1; c++) if (gunHeat.readyAfterMark(cooling, c - t0)) {
            if (skip > 0) { skip--; continue; }
            int i = ev.idx(c);
            // Example: three ready ticks with mass 0.98 give 0.3267 each; heat is cooled for the
            // ticks left until t1 - 1.
            member(c, ev.x[i], ev.y[i], lo, mass / arrivals, g, powerTol, ev.isReal(c), EnemyGunHeat.cooled(Phys.gunHeat(lo), cooling, t1 - 1 - c));
        }
        gunHeat.closeGroup(save, mass);
    }

    /** The tick before the enemy's death may hide one last shot. */
    private void deathTurn(World w, long t) {
        // Requires a positive scan on the prior tick, no missed turns and a ready gun.
        if (lastScanT != t - 1 || lastScanE <= 0 || dirty || !gunHeat.anyReady()) return;
        Timeline ev = w.enemy;
        int i = ev.idx(t - 1);
        // Power is lastPower limited by the energy the enemy had left.
        double lo = Math.min(lastPower, lastScanE);
        double mass = fireProbability(gunHeat.coldTicks);
        int g = nextGroup++; groups++;
        // Unlike member, this hypothesis is not added to gunHeat, and the group id is used even
        // when no slot is free.
        if (hypCount < MAX_HYP) {
            FireHypothesis h = hyp[hypCount];
            h.set(t - 1, ev.x[i], ev.y[i], lo, gunHeat.groupBase() * mass, g);
            h.member = hypCount; h.powerTol = FireHypothesis.UNKNOWN;
            hypCount++;
        }
    }
}
