/*
 * Runs the gun side of the robot: it registers the virtual guns, plans one wave per scanned tick,
 * fires that plan on the following tick, and sends bullet events and passed waves into learning,
 * gun scoring, gun selection and power selection. update advances the wave pool and damage totals.
 * aim first fires the aim planned on the previous tick, then plans the next one. onBulletFired
 * binds the real bullet to the planned wave, and bullet events settle its outcome. The wave pool
 * calls back onWavePassed, which logs features, trains and scores the guns. roundStart clears
 * per-round state, and roundEnd flushes tick timing and writes metrics.
 */
package xk.hydra.gun;

import java.io.PrintStream;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.Event;

import xk.hydra.Brain;
import xk.hydra.Config;
import xk.hydra.core.PState;
import xk.hydra.core.Phys;
import xk.hydra.core.U;
import xk.hydra.meta.Metrics;
import xk.hydra.state.Situation;
import xk.hydra.state.World;

/**
 * The gun orchestrator. Owns the wave pool, the learning log, the virtual guns, the gun selector,
 * the power selector and the mirror machinery; implements {@link Gunner} so the brain drives it.
 *
 * <p>Cycle shape: {@link #aim} fires the aim decided on the previous tick when the gun is cool,
 * aligned and the energy allows it, then plans the next shot from this tick's scan.
 */
public final class GunManager implements Gunner, MyWaves.Listener {

    /**
     * Pool of my waves. The constructor registers this manager as its listener, so each passed
     * wave reaches onWavePassed.
     */
    public final MyWaves waves = new MyWaves();
    /**
     * Learning log. onWavePassed adds samples to it and hands each sample index to guns.learn.
     */
    public final GunLog log = new GunLog(GunFeatures.DIMS);
    /**
     * Gun registry. The order of register calls fixes each gun's slot, and the per-gun arrays
     * below, sized VirtualGuns.MAX, are indexed by that slot.
     */
    public final VirtualGuns guns = new VirtualGuns();
    /**
     * Power choice. It gets damage taken each tick, settled real outcomes from bullet events and
     * passed waves, and a signal for each virtual scoring.
     */
    public final PowerSelector power = new PowerSelector();
    public final KnnGfGun knn;
    public final KnnGfGun knnS;
    /**
     * Movement history shared with the pif gun, which is built over it in the constructor.
     */
    public final EnemyMoveLog moveLog = new EnemyMoveLog(GunFeatures.DIMS);
    public final PifGun pif;
    public final AntiSurferGun antiSurfer;
    /**
     * Chooses the slot whose angle becomes the aim on each planning tick. A result below zero
     * means no gun, and the fallback branches handle it.
     */
    public final GunSelector selector = new GunSelector(guns);
    /** Mirror infrastructure; null when the mirror is disabled. */
    public final MirrorFit mirrorFit;
    /**
     * Registered at mirSlot. Whether the selector may choose it is reset every tick in doAim from
     * the fit's state.
     */
    public final MirrorGun mirror;
    /**
     * Stays -1 when the mirror is disabled. The study code reads mirSlot + 2 as the mirC twin,
     * because mirL and mirC are registered right after it.
     */
    public final int mirSlot;
    public final MirrorCommit commit;
    private boolean aimCommit; // the pending aim is a mirror commit
    /** Per-round choice between the mirror mode and the plain mode. */
    public final MirrorModeArms mirArms;
    /**
     * Because it is not registered, it records no wave angle, is never scored and is never
     * selected. It only supplies the angle on commit ticks.
     */
    private final MirrorGun commitGun; // unregistered twin that aims the mirror commits
    /**
     * Summed from world damage in update and cleared in roundStart. At round end they give the
     * round's share to mirArms.
     */
    private double roundDealt, roundTaken; // damage dealt / taken this round
    private final MirrorGun mirLine; // path mode 1, no mirror attached — study twin
    private final MirrorGun mirClosed; // path mode 2 — study twin
    // study counters: changes of the surfer's option and direction, and hits per flight-time bin
    private int studyLastOpt = -1;
    private int studyLastDir, studyOptTicks, studyOptChanges, studyDirChanges;
    /**
     * Starts far from any real tick, so the first observed tick is never treated as the one right
     * after the previous tick.
     */
    private long studyLastTime = -10L;
    /**
     * Six flight-time bins: under 15, 20, 25, 30 and 40 ticks, then everything longer.
     */
    private final int[] studyBinN = new int[6];
    private final int[] studyBinMir = new int[6], studyBinMirC = new int[6], studyBinKnn = new int[6];

    /**
     * Reused on every planning tick. Its features array is overwritten each time, which is why
     * each wave copies the features it needs.
     */
    private final AimContext ctx = new AimContext();
    /**
     * Predictor used only for the finisher shot against a disabled enemy.
     */
    private final SimpleAim brakeAim = new SimpleAim();

    /** Override of the selected angle at the fire site. */
    public final ShadowAimer shadow = new ShadowAimer();
    private int shadowShots, plainShots;        // real waves, by shadowed flag
    private int shadowColl, plainColl;           // bullet collisions, by flag
    private int shadowWaves;                     // resolved shadowed waves carrying their angle set
    private int shadowRealHits;                  // of those, the real bullet hit (realState HIT)
    private int shadowGunHits;                   // of those, the chosen virtual gun hit
    /** Alternative aimer for statistical guns at the fire site; round metrics under hgun* keys. */
    public final HgunAimer hgun = new HgunAimer();
    private int hgunChShots, hgunChHits, hgunUnShots, hgunUnHits;  // evaluated fires: real result by whether the angle changed
    private boolean hgunStarted;                 // hgun.battleStart() already called
    private int idHgunEvals, idHgunGated, idHgunNoEvidence, idHgunUnreach, idHgunChanged;
    private int idHgunShift, idHgunLoss, idHgunHChosen, idHgunHRaw, idHgunCands, idHgunCorr, idHgunCorrN;
    private int idHgunPeakSame, idHgunNs, idHgunNsMax, idHgunChShots, idHgunChHits, idHgunUnShots, idHgunUnHits;

    // the cycle state: a valid aim decided at time T fires at time T+1
    private boolean aimValid;
    /**
     * Tick on which the aim was planned. A plan can only fire when this equals the current tick
     * minus one.
     */
    private long aimTime;
    /**
     * Absolute gun angle of the pending aim. Firing requires the gun heading to be within
     * ALIGN_EPS of it.
     */
    public double aimAngle;
    /**
     * Power of the pending aim. It is never below 0.1 while aimValid is set, because planning only
     * commits powers of at least 0.1.
     */
    public double aimPower;
    /**
     * Slot credited for the pending aim, or -1. On commit ticks it is mirSlot rather than the
     * selected gun.
     */
    public int aimGun = -1;
    private MyWave aimWave;
    /**
     * Serial captured at planning. The wave object is only taken as the planned wave while its
     * serial still matches this value.
     */
    private int aimWaveSerial;
    private boolean aimFinisher; // enemy disabled: fire down to a 0.01 energy margin
    private int aimReason;        // PowerSelector reason code of the power just committed
    private int fireReason = -1;  // copied at fire, consumed at onBulletFired
    /**
     * Per-reason shot counts, power sums and base sums. They are added in onBulletFired and zeroed
     * only inside the metrics print at round end.
     */
    private final int[] reasonShots = new int[PowerSelector.REASONS];
    private final double[] reasonPower = new double[PowerSelector.REASONS];
    private final double[] reasonBase = new double[PowerSelector.REASONS];
    private double aimBase;       // power.lastBase at the last commit
    private double fireBase;      // copied at fire, consumed at onBulletFired
    private int idleNoAim, idleAlign, idleEnergy; // ticks with a cool gun and no shot, by cause
    private MyWave fireWave;     // planned wave for the bullet fired this tick, if any
    private int fireWaveSerial;
    private int fireGun = -1;   // gun credited for the bullet fired this tick

    private double trackGf;  // guess factor of the last planned aim, reused on non-planning ticks
    /**
     * Number of passed waves added to the learning log this round.
     */
    private int logged;
    private double powerSum;
    /**
     * Per-round timing figures built from whole ticks in flushTick, not from single calls.
     */
    private long nsSum, nsMax;
    private int nsTicks, nsOver150, nsOver300, nsOver600, nsOver1200;
    private int aimTicks;
    private long tickNs;
    /**
     * A value of -1 means no tick is open. The next account call then starts one without adding an
     * empty tick to the figures.
     */
    private long tickTime = -1L;
    private int round;
    /**
     * Counts real bullets and is not cleared in roundStart, so it spans rounds. A bullet rolled
     * back in onBulletEvent is subtracted again.
     */
    public int totalFired;
    /**
     * Metric ids are registered once, on the first roundStart, after every gun has been
     * registered.
     */
    private boolean registered;
    private int idMismatch, idChecked, idUnchecked, idLogged, idTainted, idPowerSum;
    private int idNsSum, idNsMax, idNsTicks, idNsOver600, idNsOver150, idNsOver300, idNsOver1200, idAimTicks, idSwitches;
    private int idOverflow, idPifReplays, idPifDiscards, idPifCutoffs;
    private int idBudgetPif, budgetPifTrips;
    /**
     * Metric ids and timings indexed by gun slot, with one entry for each registered gun.
     */
    private final int[] idShots = new int[VirtualGuns.MAX];
    private final int[] idHits = new int[VirtualGuns.MAX];
    private final int[] idUsed = new int[VirtualGuns.MAX];
    private final long[] gunNs = new long[VirtualGuns.MAX];
    private final long[] gunNsMax = new long[VirtualGuns.MAX];
    /** Real-bullet accounting, printed only.
        hits = real bullets that hit the enemy; resolved = real bullets settled by either outcome. */
    private final int[] realHits = new int[VirtualGuns.MAX];
    private final int[] realResolved = new int[VirtualGuns.MAX];
    /**
     * Builder reused for the round-end metrics line.
     */
    private StringBuilder metricLine;
    /**
     * Limits the mismatch line to one print for the whole life of this manager.
     */
    private boolean mismatchPrinted;
    /** JIT warm-up runs once, on the first roundStart, unless the brain is already warmed up
        (see {@link GunWarmUp}). */
    private boolean warmedUp;
    /** Warm-up time spent; printed once, then cleared. */
    private long warmUpNs;

    /** Warm-up until a deadline — see {@link GunWarmUp#runUntil}. */
    public static long warmUp(long deadlineNs, int scale) { return GunWarmUp.runUntil(deadlineNs, scale); }

    /**
     * Registration order sets the slots: head-on, linear, circular, knn, knnS, pif, anti-surfer,
     * then the mirror gun and, when studying, mirL and mirC.
     */
    public GunManager() {
        guns.register(new HeadOnGun());
        guns.register(new LinearGun());
        guns.register(new CircularGun());
        knn = new KnnGfGun("knn", GunConfig.KNN_WEIGHTS, GunConfig.KNN_RATIO,
                GunConfig.KNN_K_MAX, GunConfig.KNN_EPS, GunConfig.REAL_WAVE_WEIGHT);
        guns.register(knn);
        knnS = new KnnGfGun("knnS", GunConfig.KNNS_WEIGHTS, GunConfig.KNNS_RATIO,
                GunConfig.KNNS_K_MAX, GunConfig.KNNS_EPS, GunConfig.REAL_WAVE_WEIGHT);
        guns.register(knnS);
        pif = new PifGun(moveLog, GunConfig.PIF_WEIGHTS, GunConfig.PIF_RATIO,
                GunConfig.PIF_K_MAX, GunConfig.PIF_EPS);
        pif.minEntries = GunConfig.PIF_MIN_ENTRIES;
        pif.indexDelay = GunConfig.PIF_INDEX_DELAY;
        pif.maxSteps = GunConfig.PIF_MAX_STEPS;
        // Starting budget only. Each full planning tick in doAim sets it again from the time left
        // before the tick deadline.
        pif.budgetNs = GunConfig.PIF_BUDGET_NS;
        guns.register(pif);
        antiSurfer = new AntiSurferGun(waves, GunConfig.AS_WEIGHTS);
        antiSurfer.shortWindow = GunConfig.AS_SHORT_WINDOW;
        antiSurfer.kShort = GunConfig.AS_K_SHORT;
        antiSurfer.shortWeight = GunConfig.AS_SHORT_WEIGHT;
        antiSurfer.longWindow = GunConfig.AS_LONG_WINDOW;
        antiSurfer.kLong = GunConfig.AS_K_LONG;
        antiSurfer.ratio = GunConfig.AS_RATIO;
        antiSurfer.eps = GunConfig.AS_EPS;
        antiSurfer.ageScale = GunConfig.AS_AGE_SCALE;
        antiSurfer.hitPenalty = GunConfig.AS_HIT_PENALTY;
        antiSurfer.hitWidth = GunConfig.AS_HIT_WIDTH;
        antiSurfer.hitWaves = GunConfig.AS_HIT_WAVES;
        antiSurfer.shotScale = GunConfig.AS_SHOT_SCALE;
        guns.register(antiSurfer);
        // All mirror guns share a single fit. Each gun that takes a path built here gets its own
        // SelfPath with the fit attached, except mirL.
        if (GunConfig.MIR_ENABLED) {
            // the mirror guns all share one MirrorFit; the commit twin is not registered
            mirrorFit = new MirrorFit();
            commit = new MirrorCommit();
            mirArms = new MirrorModeArms();
            SelfPath mp = new SelfPath();
            mp.setMirror(mirrorFit);
            mirror = new MirrorGun("mir", mirrorFit, mp,
                    GunConfig.MIR_PATH_MODE, GunConfig.MIR_OFFSET);
            // register returns the slot index that the selector, the waves and the study bins use
            // for this gun.
            mirSlot = guns.register(mirror);
            selector.setEligible(mirSlot, false); // eligibility is decided per tick in doAim
            SelfPath cgp = new SelfPath();
            cgp.setMirror(mirrorFit);
            // Aims through its own path, seeded with the brain's random source in roundStart.
            commitGun = new MirrorGun("mirMode", mirrorFit, cgp,
                    GunConfig.MIR_COMMIT_PATH, GunConfig.MIR_OFFSET);
            if (GunConfig.MIR_STUDY) {
                mirLine = new MirrorGun("mirL", mirrorFit, new SelfPath(),
                        SelfPath.MODE_LINEAR, GunConfig.MIR_OFFSET);
                // The study twins are registered so that every planned wave records their angles
                // and they get scored, but the selector may never choose them.
                selector.setEligible(guns.register(mirLine), false);
                SelfPath cp = new SelfPath();
                cp.setMirror(mirrorFit);
                mirClosed = new MirrorGun("mirC", mirrorFit, cp,
                        SelfPath.MODE_SURF_CLOSED, GunConfig.MIR_OFFSET);
                selector.setEligible(guns.register(mirClosed), false);
            } else {
                mirLine = null;
                mirClosed = null;
            }
        } else {
            // With the mirror off, every mirror field is null or -1. Later code tests mirrorFit,
            // mirArms or mirSlot before touching any of them.
            mirSlot = -1;
            mirrorFit = null;
            mirror = null;
            commit = null;
            mirArms = null;
            commitGun = null;
            mirLine = null;
            mirClosed = null;
        }
        // Without this, passed waves would never reach the learning and scoring in onWavePassed.
        waves.setListener(this);
    }

    @Override
    public void roundStart(Brain brain) {
        // Metric ids depend on the final gun list, which the constructor has already completed.
        if (!registered) register(brain.metrics);
        round = brain.world.round;
        // Null without a robot, and the debug dumps are skipped when it is null.
        dbgOut = brain.robot != null ? brain.robot.out : null;
        // Warm-up is tried only once per manager and skipped when the brain reports it is already
        // warmed up. The time it takes is printed at the next round end.
        if (!warmedUp) {
            warmedUp = true;
            if (!brain.warmedUp) warmUpNs = GunWarmUp.run(GunConfig.WARMUP_NS);
        }
        waves.roundStart();
        guns.roundStart();
        shadow.roundStart();
        // The hgun aimer is active only when HGUN_MU is positive. Its battle state starts on first
        // use or again on round 0.
        if (GunConfig.HGUN_MU > 0.0) {
            if (!hgunStarted || brain.world.round == 0) {
                hgun.battleStart();
                hgunStarted = true;
            }
            hgun.roundStart();
            hgunChShots = hgunChHits = hgunUnShots = hgunUnHits = 0;
        }
        shadowShots = plainShots = shadowColl = plainColl = 0;
        shadowWaves = shadowRealHits = shadowGunHits = 0;
        if (mirrorFit != null) {
            mirrorFit.roundStart();
            commit.roundStart();
            // The arm statistics restart on round 0. Then an arm is chosen for this round, and the
            // mirror mode is only possible once a commit has ever attached and the fit is
            // established.
            if (brain.world.round == 0) mirArms.battleStart();
            mirArms.decide(GunConfig.MIR_COMMIT && commit.everAttached && mirrorFit.established());
            commitGun.path().setRandom(brain.random);
        }
        aimCommit = false;
        roundDealt = roundTaken = 0;
        // The selector draws from the brain's random source.
        selector.setRandom(brain.random);
        // A plan left from the previous round must not fire in the new one. The tick check alone
        // would not stop it, because tick numbers restart.
        aimValid = false;
        aimWave = null;
        fireWave = null;
        fireGun = -1;
        trackGf = 0.0;
        logged = 0;
        powerSum = 0.0;
        nsSum = nsMax = 0L;
        nsTicks = nsOver150 = nsOver300 = nsOver600 = nsOver1200 = 0;
        aimTicks = 0;
        tickNs = 0L;
        // Marks no tick as open, so the first account call of the round starts a fresh tick.
        tickTime = -1L;
        idleNoAim = idleAlign = idleEnergy = 0;
    }

    /**
     * Registers each metric by name and keeps the returned id for the m.add calls in roundEnd.
     */
    private void register(Metrics m) {
        registered = true;
        idMismatch = m.register("waveHitMismatch");
        idChecked = m.register("waveChecked");
        idUnchecked = m.register("waveUnchecked");
        idLogged = m.register("wavesLogged");
        idTainted = m.register("wavesTainted");
        idOverflow = m.register("waveOverflow");
        idPowerSum = m.register("powerSum");
        idNsSum = m.register("gunNsSum");
        idNsMax = m.register("gunNsMax");
        idNsTicks = m.register("gunTicks");
        idNsOver600 = m.register("gunTicksOver600us");
        idNsOver150 = m.register("gunTicksOver150us");
        idNsOver300 = m.register("gunTicksOver300us");
        idNsOver1200 = m.register("gunTicksOver1200us");
        idAimTicks = m.register("gunAimTicks");
        idSwitches = m.register("gunSwitches");
        idPifReplays = m.register("pifReplays");
        idPifDiscards = m.register("pifDiscards");
        idPifCutoffs = m.register("pifCutoffs");
        idBudgetPif = m.register("budgetPifTrips");
        idHgunEvals = m.register("hgunEvals");
        idHgunGated = m.register("hgunGated");
        idHgunNoEvidence = m.register("hgunNoEvidence");
        idHgunUnreach = m.register("hgunUnreach");
        idHgunChanged = m.register("hgunChanged");
        idHgunShift = m.register("hgunShiftGfE4");
        idHgunLoss = m.register("hgunLossRelE4");
        idHgunHChosen = m.register("hgunHChosenE4");
        idHgunHRaw = m.register("hgunHRawE4");
        idHgunCands = m.register("hgunCandSum");
        idHgunCorr = m.register("hgunCorrE4");
        idHgunCorrN = m.register("hgunCorrN");
        idHgunPeakSame = m.register("hgunPeakSame");
        idHgunNs = m.register("hgunNsSum");
        idHgunNsMax = m.register("hgunNsMax");
        idHgunChShots = m.register("hgunChShots");
        idHgunChHits = m.register("hgunChHits");
        idHgunUnShots = m.register("hgunUnShots");
        idHgunUnHits = m.register("hgunUnHits");
        // Three ids per registered gun. Names are derived from gun names, for example a gun named
        // knn gives vg_knn_shots, vg_knn_hits and gun_knn_used.
        for (int i = 0; i < guns.count(); i++) {
            String nm = guns.get(i).name();
            idShots[i] = m.register("vg_" + nm + "_shots");
            idHits[i] = m.register("vg_" + nm + "_hits");
            idUsed[i] = m.register("gun_" + nm + "_used");
        }
    }

    @Override
    public void update(Brain brain) {
        // The timing covers this whole call, and account adds it to the current tick's total.
        long t0 = System.nanoTime();
        World w = brain.world;
        // The power selector sees each tick's damage taken before the waves advance.
        power.onTick(w.damageTaken);
        roundDealt += w.damageDealt;
        roundTaken += w.damageTaken;
        // Advancing the waves can report passed waves to onWavePassed, so learning can happen
        // inside this call.
        waves.update(w);
        account(w.time, System.nanoTime() - t0);
    }

    @Override
    public void onBulletEvent(Brain brain, Event event) {
        long t0 = System.nanoTime();
        World w = brain.world;
        if (event instanceof BulletHitEvent) {
            // Only the first event settles a wave: waves with realEvent already set are ignored.
            MyWave wave = waves.find(((BulletHitEvent) event).getBullet());
            if (wave != null && wave.realEvent == MyWave.EV_NONE) {
                waves.onEvent(wave, MyWave.EV_HIT, w.time);
                // A real hit is reported to the power selector with the distance and power at
                // firing time.
                power.onRealResolved(true, wave.situation.dist, wave.power);
                // Bounds check before indexing the per-gun real-hit arrays.
                if (wave.aimGun >= 0 && wave.aimGun < VirtualGuns.MAX) {
                    realHits[wave.aimGun]++;
                    realResolved[wave.aimGun]++;
                }
            }
        } else if (event instanceof BulletMissedEvent) {
            MyWave wave = waves.find(((BulletMissedEvent) event).getBullet());
            if (wave != null && wave.realEvent == MyWave.EV_NONE) {
                // a miss reported on a late or skipped turn for a bullet fired since the previous
                // tick is rolled back as never fired
                if ((!w.lateCommand && w.missedTurns <= 0)
                        || wave.fireTime < w.prevTime) {
                    waves.onEvent(wave, MyWave.EV_MISSED, w.time);
                    // !realCounted — the wave may already have been settled as a miss when it passed
                    if (!wave.realCounted && (w.enemyAlive || wave.passed)) {
                        power.onRealResolved(false, wave.situation.dist, wave.power);
                        if (wave.aimGun >= 0 && wave.aimGun < VirtualGuns.MAX) realResolved[wave.aimGun]++;
                    }
                } else {
                    // The bullet is treated as never fired: the wave loses its real bullet and the
                    // counters go back down.
                    waves.unfire(wave);
                    totalFired--;
                    if (wave.aimGun >= 0) guns.roundUsed[wave.aimGun]--;
                    powerSum -= wave.power;
                }
            }
        } else if (event instanceof BulletHitBulletEvent) {
            MyWave wave = waves.find(((BulletHitBulletEvent) event).getBullet());
            if (wave != null && wave.realEvent == MyWave.EV_NONE) {
                // A collision settles the wave without informing the power selector and is tallied
                // by whether the aim was shadowed.
                waves.onEvent(wave, MyWave.EV_COLLISION, w.time);
                if (wave.shadowed) shadowColl++; else plainColl++;
            }
        }
        account(w.time, System.nanoTime() - t0);
    }

    @Override
    public void aim(Brain brain, PState base, GunCommand cmd) {
        long t0 = System.nanoTime(); // own capture so the early return inside doAim is covered too
        try { doAim(brain, base, cmd); } finally { account(brain.world.time, System.nanoTime() - t0); }
    }

    /**
     * Runs two phases each tick: it fires the plan made on the previous tick, then reads this
     * tick's state to plan the next shot. Data handed to onBulletFired is kept in the fire*
     * fields.
     */
    private void doAim(Brain brain, PState base, GunCommand cmd) {
        World w = brain.world;
        long now = w.time;
        cmd.set(0.0, 0.0);     // default: no turn, no fire
        // Cleared first, so onBulletFired this tick can only bind a wave chosen by the firing step
        // below.
        fireWave = null;
        fireReason = -1;

        if (!w.enemyKnown || !w.enemyAlive || w.dead) {
            aimValid = false;
            return;
        }

        // 1. FIRE the aim decided last tick when the gun is cool and already aligned.
        boolean fired = false;
        // The plan fires only if it was made exactly one tick ago, the gun is cool, the power is
        // at least 0.1 and the gun heading is within ALIGN_EPS of the planned angle.
        if (aimValid && aimTime == now - 1L && w.gunHeat == 0.0 && aimPower >= 0.1
                && Math.abs(U.normRel(w.gunHeading - aimAngle)) <= GunConfig.ALIGN_EPS) {
            // the finisher only needs a rounding margin; any other shot keeps the energy reserve
            double left = w.energy - aimPower;
            // Example: with energy 3.0 and power 2.95, a finisher fires because 0.05 is at least
            // 0.01. Any other shot needs at least ENERGY_RESERVE left over, less a small
            // tolerance.
            boolean ok = aimFinisher ? left >= 0.01 : left >= GunConfig.ENERGY_RESERVE - 1e-12;
            if (ok) {
                fired = true;
                cmd.firePower = aimPower;
                // The planned wave is used only if it is still active, keeps its serial and is due
                // to fire on this very tick.
                if (aimWave != null && aimWave.active && aimWave.serial == aimWaveSerial
                        && aimWave.fireTime == now) {
                    // the planned wave becomes the real bullet's wave in onBulletFired
                    fireWave = aimWave;
                    fireWaveSerial = aimWaveSerial;
                }
                // Copied now because planning below overwrites the aim* fields before
                // onBulletFired reads them.
                fireGun = aimGun;
                fireReason = aimReason;
                fireBase = aimBase;
            }
        }
        // A commit planned last tick either gains a shot or is aborted, depending on whether this
        // tick fired.
        if (aimCommit && aimTime == now - 1L) {
            if (fired) commit.roundShots++;
            else commit.abort();
        }
        aimCommit = false;
        // Idle ticks are counted by cause. A fresh plan with enough power that did not fire was
        // either misaligned or, when aligned, short of energy. Every other case has no usable
        // plan.
        if (!fired && w.gunHeat == 0.0) {
            if (aimValid && aimTime == now - 1L && !(aimPower < 0.1)) {
                if (Math.abs(U.normRel(w.gunHeading - aimAngle)) > GunConfig.ALIGN_EPS) idleAlign++;
                else idleEnergy++;
            } else idleNoAim++;
        }

        // 2. READ this tick's state and plan the NEXT shot.
        aimValid = false;
        aimWave = null;
        if (mirrorFit != null) {
            // The fit observes every tick. The mirror gun may be selected only when firing it is
            // enabled and the fit is established.
            mirrorFit.observe(w, now);
            selector.setEligible(mirSlot,
                    GunConfig.MIR_GUN_FIRES && mirrorFit.established());
            if (GunConfig.MIR_STUDY) mirror.checkPredictions(w);
            // study: how often the surfer's selected option and direction change between ticks
            if (GunConfig.MIR_STUDY && brain.controller != null) {
                int opt = brain.controller.surfer.lastOption;
                int dir = brain.controller.surfer.dir;
                // A change is counted only between consecutive ticks where both ticks have a valid
                // option.
                if (opt >= 0 && studyLastOpt >= 0 && studyLastTime == now - 1L) {
                    studyOptTicks++;
                    if (opt != studyLastOpt) studyOptChanges++;
                    if (dir != studyLastDir) studyDirChanges++;
                }
                studyLastOpt = opt;
                studyLastDir = dir;
                studyLastTime = now;
            }
            // The study twins check their own predictions against this tick.
            if (mirLine != null) { mirLine.checkPredictions(w); mirClosed.checkPredictions(w); }
        }

        // the predicted next position when available, otherwise my current position;
        // also the origin of the wave planned now
        double mx = brain.myNextValid ? base.x : w.x;
        double my = brain.myNextValid ? base.y : w.y;

        // A full plan needs a scan on this tick and a valid predicted next position. Otherwise the
        // gun only turns straight at the enemy.
        if (w.scannedNow && brain.myNextValid) {
            double dist = U.dist(mx, my, w.ex, w.ey);
            // The gun is chosen before the power, because the power selector uses that gun's
            // rating and sample count.
            int gi = selector.select(dist, totalFired);
            // If a shot was fired this tick, the energy passed in already excludes its power.
            // Without a chosen gun, a prior rate and zero samples are used.
            double p = power.select(dist, fired ? w.energy - aimPower : w.energy,
                    w.ee, w.coolingRate,
                    gi >= 0 ? guns.rating(gi) : GunConfig.POWER_PRIOR_RATE,
                    gi >= 0 ? guns.samples(gi) : 0.0,
                    airDamage(false), airDamage(true));
            // A disabled enemy, with energy zero or below, switches to the finisher path.
            boolean finisher = w.ee <= 0.0;
            // Example: if p is 0.05, the wave is aimed and timed at 0.1, but no plan is committed,
            // because that requires p to be at least 0.1.
            double wp = p >= 0.1 ? p : 0.1; // the wave is aimed with at least the minimum power
            ctx.world = w;
            ctx.myNext = base;
            ctx.surfer = brain.controller != null ? brain.controller.surfer : null;
            ctx.aimTime = now;
            // The planned bullet leaves on the next tick, matching the one-tick delay between
            // planning and firing.
            ctx.fireTime = now + 1L;
            ctx.originX = mx;
            ctx.originY = my;
            ctx.power = wp;
            ctx.speed = Phys.bulletSpeed(wp);
            ctx.mea = Phys.mea(ctx.speed);
            ctx.ex = w.ex;
            ctx.ey = w.ey;
            ctx.eh = w.eh;
            ctx.ev = w.ev;
            // The enemy's turn rate is the heading change since the previous tick, or zero when
            // that tick has no scan.
            ctx.turnRate = w.enemyScanned(now - 1L) ? U.normRel(w.eh - w.enemy.h(now - 1L)) : 0.0;
            ctx.fieldW = w.fieldW;
            ctx.fieldH = w.fieldH;

            // Fills ctx.situation for the fire origin and wave power, and the direct angle,
            // distance and direction are read from it.
            w.situation(now, false, wp, mx, my, ctx.situation);
            ctx.directAngle = ctx.situation.directAngle;
            ctx.dist = ctx.situation.dist;
            ctx.dir = ctx.situation.dir;
            // feature snapshot once per tick, shared by all guns and the wave below
            GunFeatures.fill(ctx.situation, ctx.turnRate, ctx.features);

            // THE WAVE: at the fire origin, fired next tick
            MyWave wave = waves.create(mx, my, now + 1L, wp);
            wave.aim(ctx.situation);
            // ctx.features is refilled by later aims — the wave keeps its own copy
            System.arraycopy(ctx.features, 0, wave.features, 0, GunFeatures.DIMS);
            // Set to the selected gun first. A mirror commit later credits mirSlot instead.
            wave.aimGun = gi;
            // gun heat left after this tick
            double coolAfter = fired ? Math.max(0.0, Phys.gunHeat(aimPower) - w.coolingRate)
                    : Math.max(0.0, w.gunHeat - w.coolingRate);
            // Pre-aiming starts once the gun will be cool within PRE_AIM_TICKS ticks. With cooling
            // 0.1 and 0.2 heat left, this needs PRE_AIM_TICKS of at least 2.
            boolean preAim = coolAfter <= GunConfig.PRE_AIM_TICKS * w.coolingRate + 1e-9;
            // this tick may aim through the mirror commit
            boolean commitArm = commit != null && GunConfig.MIR_COMMIT
                    && commit.moverTime == now && mirrorFit.established()
                    && mirArms.arm == MirrorModeArms.MIRROR && !finisher;
            boolean commitCaptured = false; // a commit was set this tick
            boolean commitFailed = false;   // the commit could not be set: no aim is planned
            int preferredGun = -1;           // gun credited for a commit aim
            double angle;
            if (finisher) {
                // disabled enemy: aim with the brake predictor, never learn from this wave
                wave.tainted = true;
                // The finisher's wave is marked tainted, so learning skips it while its angle
                // still comes from the brake predictor.
                angle = brakeAim.predict(mx, my, w.ex, w.ey, w.eh, w.ev, 0.0, true,
                        ctx.speed, w.fieldW, w.fieldH);
            } else if (preAim && gi >= 0) {
                aimTicks++;
                // PIF budget: limited by the remaining tick deadline, never below the minimum
                long pifRemainingNs = brain.tickDeadlineNs - System.nanoTime();
                if (pifRemainingNs < GunConfig.PIF_BUDGET_NS) {
                    pif.budgetNs = pifRemainingNs > GunConfig.PIF_MIN_BUDGET_NS
                            ? pifRemainingNs : GunConfig.PIF_MIN_BUDGET_NS;
                    budgetPifTrips++;
                } else pif.budgetNs = GunConfig.PIF_BUDGET_NS;
                // every gun aims; the wave records all angles, the selected gun gives the aim
                angle = ctx.directAngle;
                // Each gun aims and is timed separately. Its angle is stored on the wave, and the
                // selected gun's angle becomes the aim.
                for (int i = 0; i < guns.count(); i++) {
                    long t1 = System.nanoTime();
                    double a = guns.get(i).aim(ctx);
                    long ns = System.nanoTime() - t1;
                    gunNs[i] += ns;
                    if (ns > gunNsMax[i]) gunNsMax[i] = ns;
                    // A NaN or infinite angle is replaced with the direct angle, so the wave never
                    // stores a non-finite angle. The test a != a is true only for NaN.
                    if (a != a || Double.isInfinite(a)) a = ctx.directAngle;
                    wave.setGunAngle(i, a);
                    if (i == gi) angle = a;
                }
                // Shadowing runs only on a tick whose shot can fire next tick, with valid power
                // and no commit. A changed angle marks the wave as shadowed.
                if (GunConfig.SHADOW_ENABLED && !commitArm && coolAfter <= 0.0 && p >= 0.1) {
                    double sa = shadow.choose(ctx, guns.get(gi), angle, w.gunHeading);
                    if (sa != angle) { angle = sa; wave.shadowed = true; }
                }
                // hgun considers only statistical guns on a shot tick. Low evidence or a closed
                // gate is counted, and only otherwise may hgun change the angle.
                if (GunConfig.HGUN_MU > 0.0 && !commitArm && coolAfter <= 0.0 && p >= 0.1
                        && guns.get(gi).statistical()) {
                    long hgs = System.nanoTime();
                    VirtualGun gGun = guns.get(gi);
                    if (gGun.evidence() < GunConfig.HGUN_MIN_N) hgun.noEvidence++;
                    else if (!hgun.gateOpen(selector.inflation())) hgun.gated++;
                    else {
                        double hAngle = hgun.choose(ctx, gGun, angle, w.gunHeading);
                        wave.hgunEval = true;
                        if (hAngle != angle) { angle = hAngle; wave.hgunChanged = true; }
                        if (GunConfig.DEBUG_DUMP && dbgOut != null) dumpHgun(now, gGun);
                    }
                    // the selected gun's hit probability at the angle finally chosen
                    wave.aimConf = gGun.hitProb(ctx, angle);
                    long dt = System.nanoTime() - hgs;
                    hgun.nsSum += dt;
                    if (dt > hgun.nsMax) hgun.nsMax = dt;
                }
                // On a commit tick the unregistered twin supplies the angle, and mirSlot is
                // credited for it.
                if (commitArm) {
                    angle = commitGun.aim(ctx);
                    wave.aimGun = mirSlot;
                    preferredGun = mirSlot;
                    // A commit is set only if the shot can fire next tick, no commit already
                    // covers this tick or the next, the twin aimed now with a surf plan and the
                    // gun can reach the angle in one turn.
                    if (coolAfter <= 0.0 && p >= 0.1 && !commit.covers(now) && !commit.covers(now + 1L)
                            && commitGun.lastAimTime == now && commitGun.path().surfPlan
                            && Math.abs(U.normRel(angle - w.gunHeading)) <= Phys.GUN_TURN - 1e-9) {
                        // The commit length is steps minus lag, plus one, plus a margin. Example:
                        // 20 steps, lag 3 and a margin of 2 give 20.
                        commit.set(commitGun.path(), now, commitGun.lastSteps - commitGun.lastLag
                                + 1 + GunConfig.MIR_COMMIT_MARGIN);
                        commitCaptured = true;
                        commitGun.path().newLegs();
                    } else {
                        // A failed commit prevents this tick's plan, so nothing fires on the next
                        // tick.
                        commitFailed = true;
                    }
                }
                // Stores the aim as a guess factor so that later non-planning ticks can track it.
                // Example: offset 0.2, mea 0.6 and dir -1 give about -0.333.
                trackGf = ctx.dir * U.normRel(angle - ctx.directAngle) / ctx.mea;
            } else if (gi >= 0 && !guns.get(gi).statistical()) {
                // non-statistical guns are cheap enough to aim every tick
                angle = guns.get(gi).aim(ctx);
            } else {
                // keep the guess factor of the last planned aim
                angle = ctx.angleOfGf(trackGf);
            }
            // The gun turns toward the aim on every branch, including ticks where nothing is
            // committed.
            cmd.gunTurn = U.normRel(angle - w.gunHeading);

            // pif sees every planning tick, whether or not a shot is committed.
            pif.observe(ctx);

            // A plan is committed only on pre-aim or finisher ticks, with power of at least 0.1
            // and no failed commit. Tracking ticks only turn the gun.
            if ((preAim || finisher) && p >= 0.1 && !commitFailed) {
                aimValid = true;
                aimTime = now;
                aimAngle = angle;
                aimPower = p;
                // A commit aim credits mirSlot, while every other aim credits the selected gun.
                aimGun = preferredGun >= 0 ? preferredGun : gi;
                aimCommit = commitCaptured;
                aimFinisher = finisher;
                aimReason = power.lastReason;
                aimBase = power.lastBase;
                aimWave = wave;
                aimWaveSerial = wave.serial;
            }
        } else {
            // Without a plan the gun points head-on from my predicted or current position.
            cmd.gunTurn = U.normRel(U.bearing(mx, my, w.ex, w.ey) - w.gunHeading);
        }
    }

    /** Damage of my real bullets still unresolved: those already marked as hits (realState HIT)
     * plus, unless {@code hitsOnly}, those whose wave has not passed yet. Waves with an event
     * or with realState WALL are not counted. */
    private double airDamage(boolean hitsOnly) {
        double d = 0.0;
        for (int i = 0, n = waves.count(); i < n; i++) {
            MyWave wv = waves.get(i);
            if (!wv.real || wv.realEvent != MyWave.EV_NONE || wv.realState == MyWave.WALL) continue;
            // A wave already marked as a hit always counts. Waves that have not passed count only
            // when hitsOnly is false.
            if (wv.realState == MyWave.HIT || (!hitsOnly && !wv.passed)) d += Phys.bulletDamage(wv.power);
        }
        return d;
    }

    @Override
    public void onBulletFired(Brain brain, Bullet bullet, double firePower) {
        long t0 = System.nanoTime();
        World w = brain.world;
        // The wave planned in doAim is used only if it is still active, keeps its serial and fires
        // on this tick.
        MyWave wave = (fireWave != null && fireWave.active
                && fireWave.serial == fireWaveSerial && fireWave.fireTime == w.time)
                ? fireWave : null;
        // Without a planned wave, one is built at the actual position and power from the previous
        // tick's situation. The enemy's turn rate is taken from the two ticks before, and the wave
        // is tainted.
        if (wave == null) {
            // no planned wave for this bullet: build one from the previous tick's state
            wave = waves.create(w.x, w.y, w.time, firePower);
            w.situation(w.time - 1L, false, firePower, w.x, w.y, ctx.situation);
            wave.aim(ctx.situation);
            double et = w.enemyScanned(w.time - 1L) && w.enemyScanned(w.time - 2L)
                    ? U.normRel(w.enemy.h(w.time - 1L) - w.enemy.h(w.time - 2L)) : 0.0;
            GunFeatures.fill(ctx.situation, et, wave.features);
            wave.tainted = true; // not learned from
            wave.aimGun = fireGun;
        }
        // Binds the bullet with its real heading and power, which turns the wave into a real one.
        wave.setReal(bullet, w.x, w.y, bullet.getHeadingRadians(), firePower);
        // Lets the pool track the real bullet from this tick on.
        waves.followReal(wave, w);
        if (wave.shadowed) shadowShots++; else plainShots++;
        fireWave = null;
        totalFired++;
        powerSum += firePower;
        // Only a reason copied at fire time within range is counted. It is reset to -1 afterwards,
        // so it counts once.
        if (fireReason >= 0 && fireReason < PowerSelector.REASONS) {
            reasonShots[fireReason]++;
            reasonPower[fireReason] += firePower;
            reasonBase[fireReason] += fireBase;
        }
        fireReason = -1;
        // Credits the gun's use for this round. A rolled-back bullet reverses this in
        // onBulletEvent.
        if (wave.aimGun >= 0) guns.roundUsed[wave.aimGun]++;
        account(w.time, System.nanoTime() - t0);
    }

    @Override
    public void roundEnd(Brain brain) {
        // The last tick's timing is flushed before the timing metrics are read.
        waves.roundEnd();
        flushTick();
        // The arm learns from the round only when the commit mover is attached at round end. The
        // result combines damage dealt, damage taken, a win and a death.
        if (mirArms != null && commit.moverAttached(brain.world.time)) {
            World w = brain.world;
            mirArms.roundEnd(MirrorModeArms.share(roundDealt, roundTaken, !w.dead && !w.enemyAlive, w.dead),
                    commit.roundCommits);
        }
        Metrics m = brain.metrics;
        m.add(idMismatch, waves.mismatches);
        m.add(idChecked, waves.checked);
        m.add(idUnchecked, waves.unchecked);
        m.add(idLogged, logged);
        m.add(idTainted, waves.taintedCount);
        m.add(idOverflow, waves.overflow);
        // These are read before resetCounters clears them, so the print block can still show them.
        int waveRealUnpassed = waves.realUnpassed;
        int waveRealUnpassedHits = waves.realUnpassedHits;
        int waveRealVirtualDisagree = waves.realVirtualDisagree;
        // Printed at most once per manager, on the first round that has mismatches.
        if (waves.mismatches > 0 && !mismatchPrinted && brain.robot != null) {
            mismatchPrinted = true;
            brain.robot.out.println("GUN-MISMATCH " + waves.lastMismatch);
        }
        waves.resetCounters();
        m.add(idPowerSum, powerSum);
        m.add(idNsSum, nsSum);
        m.add(idNsMax, nsMax);
        m.add(idNsTicks, nsTicks);
        m.add(idNsOver600, nsOver600);
        m.add(idNsOver150, nsOver150);
        m.add(idNsOver300, nsOver300);
        m.add(idNsOver1200, nsOver1200);
        m.add(idAimTicks, aimTicks);
        m.add(idSwitches, selector.switches);
        // Zeroed after reporting, so each metric holds one round's count.
        selector.switches = 0; // per-round count
        m.add(idPifReplays, pif.replayed);
        m.add(idPifDiscards, pif.discardedRun + pif.discardedField + pif.discardedLong);
        m.add(idPifCutoffs, pif.cutoffs);
        m.add(idBudgetPif, budgetPifTrips); budgetPifTrips = 0;
        if (GunConfig.HGUN_MU > 0.0) {
            m.add(idHgunEvals, hgun.evals);
            m.add(idHgunGated, hgun.gated);
            m.add(idHgunNoEvidence, hgun.noEvidence);
            m.add(idHgunUnreach, hgun.unreach);
            m.add(idHgunChanged, hgun.changed);
            // Fractional sums are scaled by 10000 and rounded to fit integer metrics. Example:
            // 0.12345 becomes 1235.
            m.add(idHgunShift, Math.round(hgun.shiftGfSum * 10000));
            m.add(idHgunLoss, Math.round(hgun.lossRelSum * 10000));
            m.add(idHgunHChosen, Math.round(hgun.hChosenSum * 10000));
            m.add(idHgunHRaw, Math.round(hgun.hRawSum * 10000));
            m.add(idHgunCands, hgun.candSum);
            m.add(idHgunCorr, Math.round(hgun.corrSum * 10000));
            m.add(idHgunCorrN, hgun.corrN);
            m.add(idHgunPeakSame, hgun.peakSame);
            m.add(idHgunNs, hgun.nsSum);
            m.add(idHgunNsMax, hgun.nsMax);
            m.add(idHgunChShots, hgunChShots); m.add(idHgunChHits, hgunChHits);
            m.add(idHgunUnShots, hgunUnShots); m.add(idHgunUnHits, hgunUnHits);
        }
        pif.replayed = 0;
        pif.discardedRun = pif.discardedField = pif.discardedLong = 0; // PIF counters are per-round
        pif.cutoffs = 0;
        for (int i = 0; i < guns.count(); i++) {
            m.add(idShots[i], guns.roundShots[i]);
            m.add(idHits[i], guns.roundHits[i]);
            m.add(idUsed[i], guns.roundUsed[i]);
        }
        // The reason, real-hit and real-shot counters are zeroed only inside this block, so they
        // keep adding up while printing is off.
        if (Config.PRINT_METRICS && brain.robot != null) {
            StringBuilder out = metricLine != null ? metricLine : (metricLine = new StringBuilder(256));
            out.setLength(0);
            out.append("@@ selInflationE3=")
                    .append(Math.round(selector.inflation() * 1000.0));
            out.append(" waveRealUnpassed=").append(waveRealUnpassed);
            out.append(" waveRealUnpassedHits=").append(waveRealUnpassedHits);
            out.append(" waveRealVirtualDisagree=").append(waveRealVirtualDisagree);
            out.append(" gunWarmUpUs=").append(warmUpNs / 1000L);
            // ticks with a cool gun and no shot, by cause
            out.append(" gunIdleNoAim=").append(idleNoAim);
            out.append(" gunIdleAlign=").append(idleAlign);
            out.append(" gunIdleEnergy=").append(idleEnergy);
            if (GunConfig.SHADOW_ENABLED) {
                out.append(" shTicks=").append(shadow.ticks);
                out.append(" shNoPlan=").append(shadow.noPlan);
                out.append(" shNoProb=").append(shadow.noProb);
                out.append(" shCands=").append(shadow.cands);
                out.append(" shChanged=").append(shadow.changed);
                out.append(" shReach=").append(shadow.reach);
                out.append(" shGiveUpE4=").append(Math.round(shadow.giveUpSum * 10000));
                out.append(" shRemovedE4=").append(Math.round(shadow.removedSum * 10000));
                out.append(" shBaseE4=").append(Math.round(shadow.baseSum * 10000));
                out.append(" shPeakE4=").append(Math.round(shadow.peakSum * 10000));
                out.append(" shShots=").append(shadowShots);
                out.append(" shPlainShots=").append(plainShots);
                out.append(" shColl=").append(shadowColl);
                out.append(" shPlainColl=").append(plainColl);
                out.append(" shWaves=").append(shadowWaves);
                out.append(" shRealHits=").append(shadowRealHits);
                out.append(" shGunHits=").append(shadowGunHits);
                out.append(" shNsSum=").append(shadow.nsSum);
                out.append(" shNsMax=").append(shadow.nsMax);
            }
            if (GunConfig.HGUN_MU > 0.0) {
                out.append(" hgunGapE4=").append(Math.round(hgun.gap() * 10000));
                out.append(" hgunRecorded=").append(hgun.enemy.recorded);
            }
            for (int i = 0; i < PowerSelector.REASONS; i++) { // shots and power by power-selection reason
                if (reasonShots[i] > 0) {
                    String nm = PowerSelector.REASON_NAMES[i];
                    out.append(" pwr_").append(nm).append("_n=").append(reasonShots[i]);
                    out.append(" pwr_").append(nm).append("_sumE2=")
                            .append(Math.round(reasonPower[i] * 100));
                    out.append(" pwr_").append(nm).append("_baseE2=")
                            .append(Math.round(reasonBase[i] * 100));
                }
                reasonShots[i] = 0;
                reasonPower[i] = 0.0;
                reasonBase[i] = 0.0;
            }
            if (mirrorFit != null) {
                out.append(" mirFitTicks=").append(mirrorFit.roundTicks);
                out.append(" mirGoodTicks=").append(mirrorFit.roundGoodTicks);
                out.append(" mirEstablishedTicks=").append(mirrorFit.roundEstablishedTicks);
                out.append(" mirLagSum=").append(mirrorFit.bestLag < 0 ? 0 : mirrorFit.bestLag);
                out.append(" mirRmsE1=")
                        .append(mirrorFit.bestRms < 1e6 ? Math.round(mirrorFit.bestRms * 10) : 0L);
                out.append(" mirTypePoint=").append(mirrorFit.bestType == MirrorFit.POINT ? 1 : 0);
                out.append(" mirGoodRounds=").append(mirrorFit.good() ? 1 : 0);
                out.append(" mirPlanAims=").append(mirror.roundPlanAims);
                out.append(" mirLineAims=").append(mirror.roundLineAims);
                out.append(" mirPlanSteps=").append(mirror.roundPlanSteps);
                out.append(" mirCommits=").append(commit.roundCommits);
                out.append(" mirCommitTicks=").append(commit.roundTicks);
                out.append(" mirCommitAborts=").append(commit.roundAborts);
                out.append(" mirCommitShots=").append(commit.roundShots);
                out.append(" mirModeRounds=").append(mirArms.arm == MirrorModeArms.MIRROR ? 1 : 0);
                if (GunConfig.MIR_STUDY) {
                    out.append(" studyOptTicks=").append(studyOptTicks);
                    out.append(" studyOptChanges=").append(studyOptChanges);
                    out.append(" studyDirChanges=").append(studyDirChanges);
                    studyOptTicks = studyOptChanges = studyDirChanges = 0;
                    for (int i = 0; i < 6; i++) { // print the bins, then zero them
                        out.append(" studyT").append(i).append("N=").append(studyBinN[i]);
                        out.append(" studyT").append(i).append("Mir=").append(studyBinMir[i]);
                        out.append(" studyT").append(i).append("MirC=").append(studyBinMirC[i]);
                        out.append(" studyT").append(i).append("Knn=").append(studyBinKnn[i]);
                        studyBinN[i] = studyBinMir[i] = studyBinMirC[i] = studyBinKnn[i] = 0;
                    }
                }
                // The loop condition also requires MIR_STUDY, so the error sums appear only in
                // study mode.
                for (int j = 0; GunConfig.MIR_STUDY && j < MirrorGun.CHECK_AHEAD.length; j++) {
                    out.append(" mirErr").append(MirrorGun.CHECK_AHEAD[j]).append("Sum=").append(Math.round(mirror.roundErrSum[j]));
                    out.append(" mirErr").append(MirrorGun.CHECK_AHEAD[j]).append("N=").append(mirror.roundErrN[j]);
                    if (mirLine != null) {
                        out.append(" mirLErr").append(MirrorGun.CHECK_AHEAD[j]).append("Sum=").append(Math.round(mirLine.roundErrSum[j]));
                        out.append(" mirLErr").append(MirrorGun.CHECK_AHEAD[j]).append("N=").append(mirLine.roundErrN[j]);
                        out.append(" mirCErr").append(MirrorGun.CHECK_AHEAD[j]).append("Sum=").append(Math.round(mirClosed.roundErrSum[j]));
                        out.append(" mirCErr").append(MirrorGun.CHECK_AHEAD[j]).append("N=").append(mirClosed.roundErrN[j]);
                    }
                }
            }
            warmUpNs = 0; // printed once, then silent
            for (int i = 0; i < guns.count(); i++) {
                String nm = guns.get(i).name();
                out.append(" gun_").append(nm).append("_hits=").append(realHits[i]);
                out.append(" gun_").append(nm).append("_res=").append(realResolved[i]);
                out.append(" vg_").append(nm).append("_rshots=").append(guns.roundRealShots[i]);
                out.append(" vg_").append(nm).append("_rhits=").append(guns.roundRealHits[i]);
                realHits[i] = 0;
                realResolved[i] = 0;
                guns.roundRealShots[i] = 0;
                guns.roundRealHits[i] = 0;
            }
            brain.robot.out.println(out);
        }
        // Human-readable per-round summary: log sizes, per-gun virtual results, selector state and
        // timing per gun in microseconds.
        if (GunConfig.DEBUG_PRINT && brain.robot != null) {
            StringBuilder sb = new StringBuilder("GUN round=").append(round).append(" log=").append(log.size())
                    .append(" moves=").append(moveLog.size()).append('/').append(pif.indexed())
                    .append(" as=").append(antiSurfer.size());
            for (int i = 0; i < guns.count(); i++) {
                sb.append(' ').append(guns.get(i).name())
                        .append('=').append(guns.roundHits[i]).append('/').append(guns.roundShots[i])
                        .append(" used ").append(guns.roundUsed[i]);
            }
            sb.append(" sel=").append(selector.selected())
                    .append(" infl=").append(fmt(selector.inflation()))
                    .append(" rate=").append(power.lastRate);
            // gun-side cost: cumulative µs per gun over the round
            sb.append(" gunUs max=").append(nsMax / 1000).append(" over150/300/600/1200=")
                    .append(nsOver150).append('/').append(nsOver300).append('/')
                    .append(nsOver600).append('/').append(nsOver1200)
                    .append(" aimTicks=").append(aimTicks).append(" aimUs");
            for (int i = 0; i < guns.count(); i++) {
                sb.append(' ').append(guns.get(i).name())
                        .append('=').append(gunNs[i] / 1000).append('/').append(gunNsMax[i] / 1000);
            }
            brain.robot.out.println(sb);
            sb.setLength(0);
            sb.append("SEL round=").append(round);
            selector.describe(sb);
            brain.robot.out.println(sb);
        }
        // Per-gun timings are cleared every round, whether or not anything was printed.
        for (int i = 0; i < guns.count(); i++) {
            gunNs[i] = 0L;
            gunNsMax[i] = 0L;
        }
    }

    @Override
    public void onWavePassed(MyWave wave) {
        // a real wave that passed without any bullet event is a resolved miss
        if (wave.real && !wave.tainted && wave.realState != MyWave.HIT && wave.realEvent == MyWave.EV_NONE) {
            wave.realCounted = true; // a later miss event must not count the outcome again
            power.onRealResolved(false, wave.situation.dist, wave.power);
            if (wave.aimGun >= 0 && wave.aimGun < VirtualGuns.MAX) realResolved[wave.aimGun]++;
        }
        // Learning needs an untainted wave that touched the enemy, is no longer inside it and was
        // aimed from a real situation.
        if (wave.tainted || !wave.touched || wave.inside || !wave.situation.real) return;
        // The range is reordered, because mapping offLo and offHi to guess factors may reverse
        // their order. Example: 0.3 and -0.1 become lo -0.1 and hi 0.3.
        double gfA = wave.gfOfOffset(wave.offLo), gfB = wave.gfOfOffset(wave.offHi);
        double lo = gfA < gfB ? gfA : gfB, hi = gfA < gfB ? gfB : gfA;

        // Waves fired closer than MIN_LEARN_DISTANCE are scored but not logged.
        boolean learn = wave.situation.dist >= GunConfig.MIN_LEARN_DISTANCE;
        if (GunConfig.DEBUG_DUMP && dbgOut != null) dump(wave, lo, hi, learn);
        if (learn) {
            // The log returns the new sample's index, and every gun learns from that sample.
            int sample = log.add(wave.features, lo, hi, wave.real, round, wave.fireTime);
            guns.learn(log, sample);
            logged++;
        }
        // The anti-surfer gun receives every real wave that gets this far.
        if (wave.real) {
            antiSurfer.onRealWave(wave);
            // record where my real bullet went into the enemy's surf history
            if (GunConfig.HGUN_MU > 0.0 && wave.realEvent != MyWave.EV_COLLISION) {
                boolean bHit = wave.realState == MyWave.HIT;
                hgun.enemy.add(wave.gfOfOffset(U.normRel(wave.realAngle - wave.directAngle)),
                        bHit ? GunConfig.HGUN_HIT_WEIGHT : 1.0);
                hgun.observeReal(wave.aimConf, bHit);
                if (wave.hgunEval) // real results of evaluated fires, by whether hgun changed the angle
                    if (wave.hgunChanged) { hgunChShots++; if (bHit) hgunChHits++; }
                    else { hgunUnShots++; if (bHit) hgunUnHits++; }
            }
        }
        if (!wave.hasAngles) return; // no angle set: nothing to score
        // A wave is compared only if it is real, credits a gun present on the wave, did not
        // collide and was not redirected by hgun, so the real outcome reflects that gun's own aim.
        if (wave.real && wave.aimGun >= 0 && wave.aimGun < wave.guns
                && wave.realEvent != MyWave.EV_COLLISION && !wave.hgunChanged) {
            if (wave.shadowed) {
                shadowWaves++;
                if (wave.realState == MyWave.HIT) shadowRealHits++;
                if (wave.gunHit(wave.aimGun)) shadowGunHits++;
            } else {
                // consistency check: an unshadowed real wave should agree with its gun's virtual hit
                if (wave.gunHit(wave.aimGun) != (wave.realState == MyWave.HIT))
                    waves.realVirtualDisagree++;
            }
        }
        // Every gun with an angle on this wave is scored.
        guns.score(wave);
        // Example: distance 400 at speed 14 gives about 28.6 ticks, which falls in bin 3.
        if (GunConfig.MIR_STUDY && mirSlot >= 0 && mirrorFit.good()) {
            // bins by flight time
            double fTime = wave.situation.dist / wave.speed;
            int bin = fTime < 15 ? 0 : fTime < 20 ? 1 : fTime < 25 ? 2 : fTime < 30 ? 3 : fTime < 40 ? 4 : 5;
            studyBinN[bin]++;
            if (wave.gunHit(mirSlot)) studyBinMir[bin]++;
            if (wave.gunHit(mirSlot + 2)) studyBinMirC[bin]++; // mirSlot + 2 is the mirC twin
            if (wave.gunHit(guns.indexOf("knn"))) studyBinKnn[bin]++;
        }
        // Scoring results reach the selector, and the power selector is told the distance and
        // power of the wave.
        selector.observe(wave);
        power.onVirtualScored(wave.situation.dist, wave.power);
    }

    private PrintStream dbgOut;
    private StringBuilder dumpLine;

    /**
     * Writes one WL line per passed wave: round, fire time, flags, power, distance, learned range,
     * each gun's guess factor and hit, the features, and the physical context.
     */
    private void dump(MyWave w, double lo, double hi, boolean logged) {
        StringBuilder s = dumpLine != null ? dumpLine : (dumpLine = new StringBuilder(512));
        s.setLength(0);
        s.append("WL ").append(round).append(' ').append(w.fireTime).append(' ').append(w.nextK - 1)
                .append(' ').append(w.real ? 1 : 0)
                .append(' ').append(w.hasAngles ? 1 : 0)
                .append(' ').append(logged ? 1 : 0)
                .append(' ').append(fmt(w.power))
                .append(' ').append(fmt(w.situation.dist))
                .append(' ').append(fmt(lo)).append(' ').append(fmt(hi))
                .append(' ').append(w.hasAngles ? w.guns : 0);
        if (w.hasAngles) { // each gun's aim as a guess factor, and whether it hit
            for (int i = 0; i < w.guns; i++) {
                // Each gun's angle is written as a guess factor, as dir times the offset from the
                // direct angle, divided by mea.
                s.append(' ').append(fmt(w.dir * U.normRel(w.gunAngle[i] - w.directAngle) / w.mea));
                s.append(' ').append(w.gunHit(i) ? 1 : 0);
            }
        }
        for (int i = 0; i < GunFeatures.DIMS; i++) s.append(' ').append(fmt(w.features[i]));
        // physical context of the wave
        Situation sit = w.situation;
        s.append(' ').append(fmt(w.originX))
                .append(' ').append(fmt(w.originY))
                .append(' ').append(fmt(w.speed))
                .append(' ').append(fmt(w.directAngle))
                .append(' ').append(w.dir)
                .append(' ').append(fmt(w.mea))
                .append(' ').append(fmt(sit.targetX))
                .append(' ').append(fmt(sit.targetY))
                .append(' ').append(fmt(sit.targetH))
                .append(' ').append(fmt(sit.targetV))
                .append(' ').append(sit.aimTime)
                .append(' ').append(w.aimGun)
                .append(' ').append(w.real ? fmt(w.dir * U.normRel(w.realAngle - w.directAngle) / w.mea) : "99");
        dbgOut.println(s);
    }

    /**
     * Rounds to five decimals. Example: 0.1234567 prints as 0.12346.
     */
    private static String fmt(double v) {
        return Double.toString(Math.rint(v * 100000) / 100000);
    }

    /** Debug line for one hgun evaluation: the gun, its evidence, the selector inflation, the
     * hgun gap and hgun's own description. */
    private void dumpHgun(long now, VirtualGun gun) {
        // Shares its builder with dump, and whichever runs first sets the starting capacity.
        StringBuilder s = dumpLine != null ? dumpLine : (dumpLine = new StringBuilder(2048));
        s.setLength(0);
        s.append("HG ").append(round).append(' ').append(now).append(' ').append(gun.name())
                .append(" n=").append(gun.evidence())
                .append(" infl=").append(fmt(selector.inflation()))
                .append(" gap=").append(fmt(hgun.gap()));
        hgun.describe(s);
        dbgOut.println(s);
    }

    /**
     * Adds a call's nanoseconds to its game tick. Example: an update taking 50µs and an aim taking
     * 200µs on tick 100 become one 250µs tick, counted once a later tick arrives.
     */
    private void account(long tickTime, long ns) {
        if (tickTime != this.tickTime) {
            flushTick();
            this.tickTime = tickTime;
        }
        tickNs += ns;
    }

    /**
     * Closes the open tick. The thresholds are nested, so a 700µs tick counts in over150, over300
     * and over600, but not in over1200.
     */
    private void flushTick() {
        if (tickTime >= 0L) {
            nsSum += tickNs;
            nsTicks++;
            if (tickNs > nsMax) nsMax = tickNs;
            if (tickNs > 150000L) {
                nsOver150++;
                if (tickNs > 300000L) {
                    nsOver300++;
                    if (tickNs > 600000L) {
                        nsOver600++;
                        if (tickNs > 1200000L) nsOver1200++;
                    }
                }
            }
        }
        // Leaves no tick open, so account starts a fresh one on its next call.
        tickNs = 0L;
        tickTime = -1L;
    }
}
