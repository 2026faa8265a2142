/*
 * Runs the robot's per-tick pipeline and its round and battle bookkeeping. Events buffered by
 * addEvent are consumed by the next tick and then cleared. Each tick updates the world, then the
 * energy ledger, enemy waves, our bullets and the fingerprint, before gun, move and radar commands
 * are issued. The gun aims from the body state predicted one tick ahead from the move just issued.
 * Round start resets every tracker before the mover and gunner see the round; round end books the
 * regime bandit's reward. Failures are counted and printed up to a cap, and rawFallback keeps the
 * robot moving after a failed tick.
 */
package xk.hydra;

import java.util.Random;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.Event;

import xk.hydra.core.MoveSim;
import xk.hydra.core.PState;
import xk.hydra.core.U;
import xk.hydra.gun.GunCommand;
import xk.hydra.gun.GunManager;
import xk.hydra.gun.MirrorModeMover;
import xk.hydra.gun.Gunner;
import xk.hydra.gun.SimpleGunner;
import xk.hydra.meta.AimCycleGunner;
import xk.hydra.meta.AntiShield;
import xk.hydra.meta.AntiShieldGunner;
import xk.hydra.meta.Bandit;
import xk.hydra.meta.EnemyProfile;
import xk.hydra.meta.Fingerprint;
import xk.hydra.meta.MetaConfig;
import xk.hydra.meta.Metrics;
import xk.hydra.meta.Mode;
import xk.hydra.meta.MoveHooks;
import xk.hydra.move.MoveCommand;
import xk.hydra.move.MoveConfig;
import xk.hydra.move.Mover;
import xk.hydra.move.SimpleMover;
import xk.hydra.move.Surfer;
import xk.hydra.shield.ShieldAdvisor;
import xk.hydra.shield.ShieldConfig;
import xk.hydra.shield.ShieldCore;
import xk.hydra.shield.ShieldGunner;
import xk.hydra.shield.ShieldMover;
import xk.hydra.state.EnemyWaves;
import xk.hydra.state.EnergyLedger;
import xk.hydra.state.MyBullets;
import xk.hydra.state.Radar;
import xk.hydra.state.Trace;
import xk.hydra.state.World;

/**
 * Owns the robot's parts and runs one tick: perception, movement, our predicted next state,
 * the gun and the radar. One Brain lives for a battle; Hydra hands it every round and event.
 */
public class Brain {
    /**
     * Caps the printed error reports; errors past the cap are still counted.
     */
    private static final int MAX_ERROR_LINES = 20;

    public final World world = new World();
    public Hydra robot;
    public Random random = new Random();
    /** Our live body state of this tick. */
    public final PState cur = new PState();
    /** True once this tick's next state has been predicted from the issued move. */
    public boolean myNextValid;
    /**
     * Reset at every tick start: the deadline is the start time plus Config.TICK_BUDGET_NS.
     */
    public long tickStartNs, tickDeadlineNs;
    /**
     * True only if the single warm-up attempt finished at least one pass.
     */
    public boolean warmedUp;
    /** This tick's events; readable until the tick ends. */
    public final Event[] events = new Event[256];
    public int eventCount;
    boolean stale;

    public final Metrics metrics = new Metrics();
    public final EnergyLedger ledger = new EnergyLedger();
    public final EnemyWaves enemyWaves = new EnemyWaves();
    public final MyBullets myBullets = new MyBullets();
    final Radar radar = new Radar();
    public final Fingerprint fingerprint = new Fingerprint();
    /** The full wiring's parts that other components reach; null with the simple wiring. */
    public Controller controller;

    /** The parts of the default wiring that the gun reads. */
    public static final class Controller {
        public Surfer surfer;
    }

    private Mover mover;
    private Gunner gunner;
    private ShieldCore shield;
    private AntiShield antiShield;
    private AimCycleGunner aimCycle;
    private Bandit regimes;
    private final Mode mode = new Mode();
    private int regimeCtx, roundStartHits;
    private final MoveCommand moveCmd = new MoveCommand();
    private final GunCommand gunCmd = new GunCommand();
    private final PState next = new PState();
    /**
     * The bullet fired last tick, checked once on the following tick against the gun heat.
     */
    private Bullet lastShot;
    private boolean battleStarted, roundEnded, warmUpTried;
    private long ticks;
    private int errors;

    // ---- round and battle ------------------------------------------------

    void roundStart(Hydra r) {
        robot = r;
        // random is public and may have been set to null; a fresh generator keeps the bandit's
        // sampling working.
        if (random == null) random = new Random();
        // Drops events left over from the previous round so the first tick does not replay them.
        clearEvents();
        world.roundStart(r);
        // Battle-wide resets happen on the first round start, or whenever the world reports round
        // 0.
        if (!battleStarted || world.round == 0) {
            battleStarted = true;
            ledger.battleStart(); enemyWaves.battleStart(); Trace.reset();
        }
        // Warm-up is tried at most once per Brain and only with the default wiring; the trace is
        // reset afterwards so the warm-up leaves nothing in it.
        if (!warmedUp && Config.DEFAULT_WIRING && !warmUpTried) {
            warmUpTried = true;
            WarmUp.run(Config.WARMUP_NS, Config.WARMUP_PASSES);
            warmedUp = WarmUp.passesDone > 0;
            Trace.reset();
        }
        metrics.roundStart();
        ledger.roundStart(world); enemyWaves.roundStart(world);
        myBullets.roundStart(); radar.roundStart(); fingerprint.roundStart(world);
        // wire must run before setListener, because the mover is null until the first wiring.
        wire();
        enemyWaves.setListener(mover);
        // shield and regimes are non-null only with the default wiring.
        if (shield != null) shieldRound(shield.advisor);
        if (regimes != null) modeRound();
        mover.roundStart(this);
        gunner.roundStart(this);
        // No prediction exists until the first tick issues a move.
        myNextValid = false;
        roundEnded = false;
    }

    /** Builds the mover and gunner once per Brain. */
    private void wire() {
        // Wiring happens once, so the mover and gunner and whatever they hold carry across rounds.
        if (mover != null) return;
        if (!Config.DEFAULT_WIRING) {
            mover = new SimpleMover();
            gunner = new SimpleGunner();
            return;
        }
        controller = new Controller();
        controller.surfer = new Surfer();
        GunManager gm = new GunManager();
        shield = new ShieldCore();
        // The mirror-mode wrapper sits around the surfer only when the gun manager has a commit;
        // the shield mover wraps whichever of the two results.
        mover = new ShieldMover(shield, gm.commit != null ? new MirrorModeMover(controller.surfer, gm.commit) : controller.surfer);
        antiShield = new AntiShield(fingerprint);
        aimCycle = new AimCycleGunner(gm);
        // Gun chain: the shield gunner wraps the anti-shield gunner, which wraps the aim-cycle
        // gunner.
        gunner = new ShieldGunner(shield, new AntiShieldGunner(antiShield, aimCycle));
        regimes = new Bandit(Mode.GUN_CTX, Mode.REGIMES, MetaConfig.REGIME_DECAY);
    }

    /** The advisor's round-level calls: resume after a round off, this round's targets, the surfer's hit rate. */
    private void shieldRound(ShieldAdvisor a) {
        // Resume when the round was taken off, the advisor has not given up, and either the reason
        // was ramming or a retry is allowed; a ramming resume passes false to resume. Anything
        // else sets the probe targets.
        if (a.roundOff() && !a.gaveUp() && (a.roundOffReason() == ShieldAdvisor.RAMMER || a.canRetry())) {
            a.resume(a.roundOffReason() != ShieldAdvisor.RAMMER);
            a.establish(ShieldConfig.EST_RESTART_ICPT, ShieldConfig.EST_RESTART_HITS);
        } else {
            a.establish(ShieldConfig.EST_PROBE_ICPT, ShieldConfig.EST_PROBE_HITS);
        }
        a.setSurferHitRate(controller.surfer.recentHitRate());
    }

    /** Fills the Mode for this round and acts on it, one rule per axis; the regime is the bandit's draw.
     *  The anti-ram axis follows the profile every tick. */
    private void modeRound() {
        EnemyProfile p = fingerprint.profile;
        mode.gunCtx = p.gunCtx;
        mode.moveCtx = p.moveCtx;
        mode.learning = mode.gunCtx == Mode.GUN_LEARNING;
        // Aim cycling is enabled only when both the reaction ratio and the pass ratio reach the
        // same threshold.
        mode.aimCycle = fingerprint.reactionRatio() >= MetaConfig.CYCLE_REACTION
                && fingerprint.passRatio() >= MetaConfig.CYCLE_REACTION;
        aimCycle.setEnabled(mode.aimCycle);
        regimeCtx = mode.gunCtx;
        // The mask has one low bit per regime: with REGIMES = 3 it is 7 (binary 111).
        mode.regime = MoveHooks.effective(regimes.sample(regimeCtx, (1 << Mode.REGIMES) - 1, random));
        MoveHooks.regime(mode.regime, mode.learning ? MoveHooks.FLAT_AUTO : MoveHooks.FLAT_OFF);
        // Snapshot of the hit counter so the round end can take the difference.
        roundStartHits = metrics.totalEnemyHits;
    }

    /** Books the round's regime reward (the share of enemy shots that missed) and prints the Mode line. */
    private void modeRoundEnd(Hydra r) {
        // Reward is the missed share of the enemy's shots: 3 hits on 12 shots gives 1 - 0.25 =
        // 0.75. The min keeps it from going negative, and it is skipped when no shots were booked.
        // The reward goes to MoveHooks.requested(), not to the stored mode.regime.
        int hits = metrics.totalEnemyHits - roundStartHits;
        if (ledger.shots > 0) regimes.update(regimeCtx, MoveHooks.requested(), 1 - Math.min(1.0, (double) hits / ledger.shots));
        mode.shield = antiShield.armed();
        mode.powerPolicy = antiShield.active() ? Mode.POWER_ANTI_SHIELD : Mode.POWER_EV;
        if (Config.PRINT_METRICS && r.out != null) {
            StringBuilder sb = new StringBuilder("@@ mode ").append(mode)
                    .append(" prefDist=").append(MoveConfig.PREFERRED_DISTANCE).append(" regimes ");
            regimes.describe(sb, regimeCtx);
            r.out.println(sb);
        }
    }

    void roundEnd(Hydra r, int kind) {
        // roundEnd may be called more than once per round; only the first call counts, until
        // roundStart clears the flag.
        if (roundEnded) return;
        roundEnded = true;
        // kind 1 or no energy left marks us dead; kind 0 or no other robots marks the enemy gone.
        if (kind == 1 || r.getEnergy() <= 0) world.dead = true;
        if (kind == 0 || r.getOthers() == 0) world.enemyAlive = false;
        // Adds this round's shots from the ledger to the battle-wide total.
        metrics.totalEnemyShots += ledger.shots;
        if (gunner != null) gunner.roundEnd(this);
        fingerprint.roundEnd();
        if (regimes != null) modeRoundEnd(r);
        if (Config.TRACE) Trace.flush(r);
    }

    void battleEnd(Hydra r) {
        if (Config.PRINT_METRICS && r.out != null) {
            r.out.println("@@ " + metrics);
            if (warmUpTried) r.out.println("@@ warmUp " + WarmUp.describe());
        }
        if (Config.TRACE) Trace.flush(r);
        stale = true;
    }

    // ---- events and tick -------------------------------------------------

    void addEvent(Event e) {
        // Events past the 256-slot buffer are silently dropped for this tick.
        if (eventCount < events.length) events[eventCount++] = e;
    }

    private void clearEvents() {
        // Nulls the used slots so the buffer holds no references to old events.
        for (int i = 0; i < eventCount; i++) events[i] = null;
        eventCount = 0;
    }

    void tick(Hydra r) {
        tickStartNs = System.nanoTime();
        tickDeadlineNs = tickStartNs + Config.TICK_BUDGET_NS;
        myNextValid = false;
        boolean debug = !r.shipped();
        ticks++;
        // Debug-only fault injection: with a period of 500 the tick throws at ticks 500, 1000, and
        // so on.
        if (debug && Config.DEBUG_FAULT_PERIOD > 0 && ticks % Config.DEBUG_FAULT_PERIOD == 0)
            throw new IllegalStateException("deliberate fault at tick " + ticks);
        World w = world;
        w.update(r, events, eventCount);
        if (lastShot != null && w.gunHeat == 0) { // a fired gun is never cool on the next tick: the shot was lost
            w.shotLost();
            myBullets.dropLost(lastShot);
        }
        // Cleared every tick, so only a shot from the previous tick is ever checked.
        lastShot = null;
        cur.set(w.x, w.y, w.h, w.v);
        // Carries the at-fault ram into the simulation so MoveSim skips this tick's body turn.
        cur.collided = w.ramMyFault;
        metrics.totalEnemyHits += w.hitsTaken;
        ledger.update(w);
        // A failure in wave tracking is reported as error 2 and the tick carries on.
        try { enemyWaves.update(w, ledger, events, eventCount); } catch (RuntimeException ex) { error(2, ex); }
        myBullets.onEvents(events, eventCount); myBullets.update(w);
        if (shield != null) {
            // A ram while the shield stance is standing is reported to the advisor.
            if (w.ramCount > 0 && shield.standing()) shield.advisor.rammed();
            fingerprint.shieldStance = shield.standing();
            fingerprint.ignoreOwnBullets = shield.mode != 0;
        }
        fingerprint.update(this);
        if (regimes != null) { // the anti-ram posture follows the profile before the mover reads the distances
            mode.antiRam = fingerprint.profile.rammer;
            MoveHooks.antiRam(mode.antiRam);
        }
        if (Config.TRACE && w.scannedNow) Trace.s(w.time, w.ex, w.ey, w.eh, w.ev);

        // Bullet outcome events reach the gunner before its update, so the update sees them.
        for (int i = 0; i < eventCount; i++) {
            Event e = events[i];
            if (e instanceof BulletHitEvent || e instanceof BulletMissedEvent || e instanceof BulletHitBulletEvent)
                gunner.onBulletEvent(this, e);
        }
        gunner.update(this);

        mover.move(this, moveCmd);
        r.setTurnRightRadians(moveCmd.turn);
        r.setAhead(moveCmd.ahead);
        r.setMaxVelocity(moveCmd.maxVelocity);
        // The prediction starts from the current body state and applies exactly the commands just
        // issued, giving our state at time + 1.
        next.copy(cur);
        MoveSim.step(next, moveCmd.turn, moveCmd.ahead, moveCmd.maxVelocity);
        w.setMyNext(w.time + 1, next.x, next.y, next.h, next.v);
        myNextValid = true;
        w.expectWall(true, next.hitWall, next.wallDamage);

        // The gun aims from the predicted next state, not from the current one.
        gunner.aim(this, next, gunCmd);
        r.setTurnGunRightRadians(gunCmd.gunTurn);
        if (gunCmd.firePower > 0) {
            // setFireBullet returns null when the shot cannot be fired; the booked power is the
            // bullet's own, not the requested one.
            Bullet b = r.setFireBullet(gunCmd.firePower);
            if (b != null) {
                w.pendingFirePower = b.getPower();
                myBullets.add(b, w.x, w.y, w.time);
                gunner.onBulletFired(this, b, b.getPower());
                lastShot = b;
            }
        }
        r.setTurnRadarRightRadians(radar.turn(w, true));

        if (debug) debugKnobs(r);
        if (Config.TRACE) Trace.flush(r);
        // Events are cleared only at the end, so every step above reads the same list.
        clearEvents();
    }

    /** Test-only latency and slow-tick report; never on a shipped robot. */
    private void debugKnobs(Hydra r) {
        long burn = 0;
        // Artificial delays: extra time on the first tick, and a periodic burn with optional
        // random jitter, spent in a busy wait.
        if (Config.DEBUG_BURN_FIRST_NS > 0 && ticks == 1) burn += Config.DEBUG_BURN_FIRST_NS;
        if (Config.DEBUG_BURN_PERIOD > 0 && ticks % Config.DEBUG_BURN_PERIOD == 0) {
            burn += Config.DEBUG_BURN_NS;
            if (Config.DEBUG_BURN_JITTER_NS > 0) burn += (long) (random.nextDouble() * Config.DEBUG_BURN_JITTER_NS);
        }
        long end = System.nanoTime() + burn;
        while (System.nanoTime() < end) { /* burn */ }
        // Measured from tickStartNs, so the report covers the whole tick, burn included.
        long took = System.nanoTime() - tickStartNs;
        if (Config.DEBUG_SLOW_TICK_NS > 0 && took > Config.DEBUG_SLOW_TICK_NS && r.out != null)
            r.out.println("SLOW t=" + world.time + " ns=" + took);
    }

    // ---- errors ------------------------------------------------------------

    /** Counts and prints a failure; rethrows only Robocode's control errors. */
    void error(int code, Throwable t) {
        // Control errors are rethrown before counting, so they never appear in the report.
        rethrowControl(t);
        try {
            errors++;
            if (errors <= MAX_ERROR_LINES) {
                // Falls back to System.err when there is no robot or it has no output stream.
                java.io.PrintStream out = robot != null && robot.out != null ? robot.out : System.err;
                out.println("ERROR " + code + " #" + errors + " t=" + world.time + ": " + t);
                StackTraceElement[] st = t.getStackTrace();
                // Prints at most four stack frames per error.
                for (int i = 0; i < st.length && i < 4; i++) out.println("    at " + st[i]);
            }
        } catch (Throwable ignored) {
            // A failure while printing is swallowed, but control errors raised there still
            // propagate.
            rethrowControl(ignored);
        }
    }

    /** Rethrows Robocode's control errors (and ThreadDeath); returns for anything else. */
    static void rethrowControl(Throwable t) {
        if (t instanceof ThreadDeath) throw (ThreadDeath) t;
        // Errors whose class lives in robocode.exception are the engine's own control signals and
        // must not be swallowed.
        if (t instanceof Error && t.getClass().getName().startsWith("robocode.exception.")) throw (Error) t;
        // An InterruptedException restores the thread's interrupt flag and then returns.
        if (t instanceof InterruptedException) Thread.currentThread().interrupt();
    }

    /** Keeps the robot fighting after a failed tick: radar spinning, off the walls, gun at the last scan. */
    void rawFallback(Hydra r) {
        try {
            // An infinite radar turn keeps the radar spinning until a later command replaces it.
            r.setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
            double cx = r.getBattleFieldWidth() / 2, cy = r.getBattleFieldHeight() / 2;
            // Turns toward the field centre and drives 100 units, moving the body away from the
            // walls.
            double toCentre = U.bearing(r.getX(), r.getY(), cx, cy);
            r.setTurnRightRadians(U.normRel(toCentre - r.getHeadingRadians()));
            r.setAhead(100);
            // The gun points at the last known enemy position only if one has been seen.
            if (world.enemyKnown) r.setTurnGunRightRadians(U.normRel(U.bearing(r.getX(), r.getY(), world.ex, world.ey)
                    - r.getGunHeadingRadians()));
        } catch (Throwable t) {
            rethrowControl(t);
        }
        // Events are cleared and the prediction is invalidated, because this tick's move was not
        // simulated.
        clearEvents();
        myNextValid = false;
    }
}
