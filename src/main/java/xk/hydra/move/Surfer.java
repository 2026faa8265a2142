/*
 * Chooses one movement command per tick by simulating a fixed set of candidate paths against the
 * nearest incoming enemy wave and scoring each with learned danger profiles. move() resets
 * per-tick state, advances calibration and virtual waves, picks up to two waves to surf, refreshes
 * their profiles lazily, and hands off to evaluate(). evaluate() simulates each option's first
 * segment, ranks options by danger plus distance risk, continues the best ones against the second
 * wave within time budgets, and then applies the predictability, surprisal and regime adjustments
 * before committing the plan. Wave callbacks feed hits, passages and outcome history back into the
 * model, the ensemble weights, the weight selector and the flattener and distance hysteresis. With
 * no wave to surf it orbits freely, and it stands still while no enemy is known or the enemy is
 * dead.
 */
package xk.hydra.move;

import java.io.PrintStream;
import java.util.Arrays;

import xk.hydra.Brain;
import xk.hydra.core.Field;
import xk.hydra.core.MoveSim;
import xk.hydra.core.PState;
import xk.hydra.core.Phys;
import xk.hydra.core.U;
import xk.hydra.meta.Metrics;
import xk.hydra.state.EnemyWave;
import xk.hydra.state.EnemyWaves;
import xk.hydra.state.PreciseHit;
import xk.hydra.state.Situation;
import xk.hydra.state.World;

/**
 * Wave surfing movement: candidate paths scored against enemy wave danger
 * profiles, with anti-ram and distance keeping; orbits freely when no wave
 * is incoming.
 */
public final class Surfer implements Mover {
  // --- Option ids ------------------------------------------------------------
  public static final int N_OPT = 9;
  /**
   * Options 0 and 1 orbit at full speed, 2 and 3 orbit capped at SLOW_VEL, 4 stops, and 5 to 8 are
   * reversal variants that flip direction partway through the first segment.
   */
  public static final int OPT_CW = 0;
  public static final int OPT_CCW = 1;
  public static final int OPT_CW_SLOW = 2;
  public static final int OPT_CCW_SLOW = 3;
  public static final int OPT_STOP = 4;
  public static final int OPT_REV0 = 5;
  /**
   * Orbit direction per option id: +1 and -1 are the two orbit directions, and 0 (stop) keeps
   * whatever direction is current. Reversal options 5 and 7 start at +1, and 6 and 8 start at -1.
   */
  private static final int[] OPT_DIR = {1, -1, 1, -1, 0, 1, -1, 1, -1};
  /**
   * Tick within the first segment at which each reversal option flips direction; only indices 5 to
   * 8 are written, and evaluate() refreshes them each tick.
   */
  private final int[] revAt = new int[N_OPT];

  /** Order in which second-segment continuations are evaluated. */
  private static final int[] SECOND = {OPT_CW, OPT_CCW, OPT_STOP, OPT_CW_SLOW, OPT_CCW_SLOW};

  // --- State -----------------------------------------------------------------
  private static final int POOL = 64;
  public final DangerModel model = new DangerModel();
  /**
   * Fixed pool of 64 profiles that is reused across waves; a profile is marked inUse while some
   * wave holds it as moverData.
   */
  private final DangerProfile[] pool = new DangerProfile[POOL];
  /**
   * Returned by acquire() only when every pool entry is in use; it is cleared on each such
   * hand-out.
   */
  private final DangerProfile spare = new DangerProfile();
  private PrintStream dbgOut;
  private final Steer steer = new Steer();
  /**
   * Scratch state for first-segment and free-orbit simulation; its contents are only meaningful
   * during a single call.
   */
  private final PState sim = new PState();
  private final PState sim2 = new PState();
  /**
   * hull1 is reset for each option's first segment, and hull2 is the working copy for each
   * second-segment continuation.
   */
  private final PathHull hull1 = new PathHull();
  private final PathHull hull2 = new PathHull();
  // Per-option precomputed paths (one simulation per option per tick, reused
  // for first and second segment evaluation).
  private final PState[] end = new PState[N_OPT];
  /**
   * Second-wave hull accumulated along each option's first path, so the second-segment sims start
   * from what the first segment already swept.
   */
  private final PathHull[] secondHulls = new PathHull[N_OPT];
  /**
   * Tick at which each option's first segment ended; the second segment resumes simulation from
   * here.
   */
  private final long[] endTime = new long[N_OPT];
  /**
   * Option ids ordered by dangerFirst plus riskFirst, ascending; disabled options carry infinite
   * danger and so always sort to the end.
   */
  private final int[] rank = new int[N_OPT];
  /**
   * State after one simulated tick of each option, copied into firstStep for the chosen option.
   */
  private final PState[] first = new PState[N_OPT];
  private final double[] cmdTurn = new double[N_OPT];
  private final double[] cmdDist = new double[N_OPT];
  private final double[] cmdVel = new double[N_OPT];
  /**
   * Infinity marks an option that was disabled this tick; both ranking and final selection rely on
   * that sentinel.
   */
  private final double[] dangerFirst = new double[N_OPT];
  /**
   * Lowest danger found among this option's second-segment continuations, including wall penalties
   * and end distance risk.
   */
  private final double[] dangerSecond = new double[N_OPT];
  /** First-segment distance risk. */
  private final double[] riskFirst = new double[N_OPT];
  // First-segment wave coverage per option.
  private final double[] hullLo = new double[N_OPT];
  /**
   * Absolute bearings of the first-wave hull; hoppPick converts them to guess factors through the
   * wave.
   */
  private final double[] hullHi = new double[N_OPT];
  private final boolean[] hullTouched = new boolean[N_OPT];
  /** Last evaluation's per-option combined danger (+inf disabled). */
  public final double[] optDanger = new double[N_OPT];
  /** Last evaluation lacked a usable second segment (budget). */
  private boolean secondDropped;
  // Reversal evaluation order and the optimisation deadline.
  private final int[] revOrder = new int[4];
  /**
   * Wall-clock nanosecond deadline for reversal options and second-segment continuations;
   * Long.MAX_VALUE means uncapped.
   */
  private long optDeadline = Long.MAX_VALUE;
  public int lastRevCut, lastContCut; // options cut by the optimisation cap

  // Per-option eligibility and shadow mass of the last evaluation.
  private final boolean[] eligible = new boolean[N_OPT];
  /**
   * Shadow mass that the profile removed for each option's first hull; it is only reported to
   * metrics.
   */
  private final double[] shadowFirst = new double[N_OPT];
  public final Predictability pred = new Predictability();
  public boolean predChanged;
  public double lastBestRaw;
  public double lastPredTerm;
  public boolean hoppApplied, hoppChanged, hoppGated;
  public double lastHoppSurcharge, lastHoppHChosen, lastHoppHRaw;
  public int lastHoppCand;
  public long lastHoppNs;
  /** Hopper surprisal per option from the last evaluation. */
  public final double[] hoppH = new double[N_OPT];
  public final Shadows shadows = new Shadows();
  public final ShadowPlan plan = new ShadowPlan();
  /**
   * At most 8 hit waves are tracked at once, each for up to 12 ticks after impact.
   */
  private static final int CALIB_MAX = 8;
  private static final int CALIB_TICKS = 12;
  private final CalibHit[] calib = new CalibHit[CALIB_MAX];
  private int calibCount;
  private static final int OUTCOMES = 256;
  /**
   * Ring buffer of the last 256 wave outcomes; outcomePos is the next slot to write and outcomeN
   * counts filled slots, up to 256.
   */
  private final byte[] outcome = new byte[OUTCOMES];
  private int outcomeN, outcomePos;
  /**
   * Latched by hysteresis in applyFlattener() from the recent hit rate; used only in
   * FLATTENER_AUTO mode and by the flat hopper gate.
   */
  private boolean autoFlattener;
  public boolean flattenerOn;
  // Weight selection for the visit (flattener) mix.
  public double flattenerWeight; // last decided mix weight
  public final WeightSelector selector = new WeightSelector();
  // Profile ensemble and the component weights currently in force.
  public final DangerEnsemble ensemble = new DangerEnsemble();
  /**
   * Snapshot of the ensemble weights that the model and hoppPick use, taken at each
   * applyFlattener() call, so weights learned in between do not shift scoring mid-wave.
   */
  private final double[] ensInForce = new double[DangerProfile.ENS_K];
  /** Virtual enemy waves feeding the danger model. */
  public final VirtualWaves virtualWaves = new VirtualWaves();
  /**
   * Power of the last real enemy wave of at least 0.1, handed to the virtual-wave generator; it
   * starts at 2.0.
   */
  private double lastEnemyPower = 2.0;
  public boolean ensActive;
  public int ensMask;
  /** Flattener regime for the current wave window. */
  public int regime = MoveConfig.REGIME_SURF;
  /**
   * Toggled at every wave boundary; in the stop-and-go regime the stop option is forced on
   * alternate surfed waves.
   */
  private boolean stopPhase;
  /**
   * Direction set at each wave boundary to the reverse of the direction then current; the
   * late-reverse regime switches to it late in the flight.
   */
  private int reverseTo = -1;
  public boolean regimeOverride;
  /**
   * Current orbit direction, +1 or -1; it is never set to 0 because the stop option keeps it.
   */
  public int dir = 1;
  public int lastOption = -1;
  public EnemyWave surf1, surf2;
  /**
   * Predicted state after the chosen command's first tick; it is only valid while firstStepValid
   * is set.
   */
  public final PState firstStep = new PState();
  public boolean firstStepValid;
  public boolean antiRam;
  /** Distance adaptation state: orbit at the far band. */
  public boolean distFar;
  /** Effective preferred distance: base + far extra while distFar is latched. */
  private double prefDist = MoveConfig.PREFERRED_DISTANCE;
  /**
   * Round in which anti-ram last fired; applyDistance keeps the far band off for DIST_RAM_ROUNDS
   * rounds after it.
   */
  private int antiRamRound = -1;
  private int roundIndex;

  // Per-tick context.
  private long lowCpuUntil = -1; // degrade until this tick (exclusive)
  /**
   * While set, evaluate() drops the second wave, the slow options and the reversal options to save
   * time.
   */
  public boolean lowCpu;
  private int lastSurfedId = -1;
  private long now;
  private double curX, curY;
  private double ex, ey, evx, evy, eAdv;
  /**
   * Work counters reset at the start of each move() and copied into lastSimSteps and lastOptions
   * by account().
   */
  private int simSteps, optionsEvaluated, refreshBudget, profilesComputed;
  /** Work counters of the last move() call. */
  public int lastSimSteps, lastOptions;

  /**
   * Preallocates every pooled object so the per-tick paths create no garbage.
   */
  public Surfer() {
    for (int i = 0; i < pool.length; i++) pool[i] = new DangerProfile();
    for (int i = 0; i < CALIB_MAX; i++) calib[i] = new CalibHit();
    for (int i = 0; i < N_OPT; i++) {
      first[i] = new PState();
      end[i] = new PState();
      secondHulls[i] = new PathHull();
    }
  }

  /**
   * Runs the warm-up simulation until the deadline or limit and adds its cost to warmUpNs; setting
   * warmedUp first stops roundStart from running it again.
   */
  public long warmUp(long deadlineNs, int limit) {
    warmedUp = true;
    long ns = SurfWarmUp.runUntil(this, deadlineNs, limit);
    warmUpNs += ns;
    return ns;
  }

  /**
   * Prepares per-round state: this runs the warm-up if needed, binds metric ids, frees the pool,
   * reconciles the ensemble mask, re-decides the flattener and distance band, and clears every
   * per-wave reference from the last round.
   */
  @Override public void roundStart(Brain brain) {
    if (!warmedUp) {
      // Warm-up has not run yet: run it here unless the brain already did.
      warmedUp = true;
      if (!brain.warmedUp) warmUpNs = SurfWarmUp.run(this, MoveConfig.WARMUP_NS);
    }
    // Metric ids are registered once per Metrics instance; a new instance triggers registration
    // again so the ids match it.
    if (metrics != brain.metrics) {
      metrics = brain.metrics;
      mNsSum = metrics.register("moveNsSum");
      mNsMax = metrics.register("moveNsMax");
      mAntiRam = metrics.register("antiRamTicks");
      mSurfTicks = metrics.register("surfTicks");
      mSecondDropped = metrics.register("secondWaveDropped");
      mOver600 = metrics.register("moveOver600us");
      mOver900 = metrics.register("moveOver900us");
      mDist = metrics.register("surfDistSum");
      mCalibN = metrics.register("calibN");
      mCalibPred = metrics.register("calibPred");
      mCalibHits = metrics.register("calibHits");
      mShadowMass = metrics.register("shadowMass");
      mShadowViol = metrics.register("shadowViolations");
      mShadowCollOut = metrics.register("shadowCollOut");
      mFlatTicks = metrics.register("flattenerTicks");
      mRegimeOverrides = metrics.register("regimeOverrides");
      mBudgetMove = metrics.register("budgetMoveTrips");
      mBudgetShadow = metrics.register("budgetShadowTrips");
      mFlatWeight = metrics.register("flatWeightSum");
      mDistFar = metrics.register("distFarTicks");
      mOptCapTicks = metrics.register("optCapTicks");
      mOptCapRev = metrics.register("optCapRev");
      mOptCapCont = metrics.register("optCapCont");
      mPredBoundaries = metrics.register("predBoundaries");
      mPredChanged = metrics.register("predChangedTicks");
      mPredChangedBoundary = metrics.register("predChangedBoundaries");
      mBestRawSum = metrics.register("bestRawSum");
      mBestRawBoundarySum = metrics.register("bestRawBoundarySum");
      mPredTermSum = metrics.register("predTermSum");
      mHoppEvals = metrics.register("hoppEvals");
      mHoppGated = metrics.register("hoppGatedTicks");
      mHoppChanged = metrics.register("hoppChangedTicks");
      mHoppBoundaries = metrics.register("hoppBoundaries");
      mHoppChangedBoundary = metrics.register("hoppChangedBoundaries");
      mHoppSurchargeSum = metrics.register("hoppSurchargeSum");
      mHoppSurchargeRelSum = metrics.register("hoppSurchargeRelSum");
      mHoppHChosenSum = metrics.register("hoppHChosenSum");
      mHoppHRawSum = metrics.register("hoppHRawSum");
      mHoppCandSum = metrics.register("hoppCandSum");
      mHoppNsSum = metrics.register("hoppNsSum");
    }
    // roundIndex mirrors metrics.rounds, which is why metrics has to be bound before this line;
    // applyDistance compares it with antiRamRound.
    roundIndex = metrics.rounds;
    // All profiles are released at round start, because the waves holding them do not carry over.
    for (int i = 0; i < pool.length; i++) { pool[i].inUse = false; pool[i].clear(); }
    dbgOut = brain.robot != null ? brain.robot.out : null;
    // The round summary is only printed when slow-move debugging is on, after the first round, and
    // when an output stream exists.
    if (MoveConfig.DEBUG_SLOW_NS > 0 && metrics.rounds > 0 && dbgOut != null)
      dbgOut.println("MV-ROUND rounds=" + metrics.rounds
        + " warmUpUs=" + (warmUpNs / 1000)
        + " enemyHits=" + metrics.totalEnemyHits
        + " enemyShots=" + metrics.totalEnemyShots
        + " hitsStored=" + model.hitCount + " visits=" + model.visitCount
        + " flattener=" + (flattenerOn ? 1 : 0)
        + " recentRate=" + recentHitRate()
        + " regime=" + MoveConfig.REGIME_NAMES[regime]
        + " shadows: calls=" + shadows.calls + " stored=" + shadows.stored
        + " dropped=" + shadows.dropped + " unreachable=" + shadows.unreachable
        + " late=" + shadows.late
        + " rebuilds=" + shadows.rebuilds + " endChanges=" + shadows.endChanges
        + " unknownDeaths=" + shadows.unknownDeaths
        + " sel: hits=" + selector.hits + " passes=" + selector.passes
        + " cur=" + selector.current + " w=" + flattenerWeight
        + " switches=" + selector.switches
        + " auc=" + Arrays.toString(selector.auc)
        + " ens=" + (ensActive ? 1 : 0) + " mask=" + ensMask
        + " seen=" + ensemble.seen + " passed=" + ensemble.passed
        + " virt=" + virtualWaves.created + "/" + virtualWaves.passed
            + "/" + model.virtCount
        + " ensW=" + ensString());
    shadows.roundStart();
    virtualWaves.roundStart();
    // Reset the ensemble only while it holds no samples; otherwise just adopt
    // the configured component set.
    if (ensemble.enabled != DangerProfile.configuredMask()) {
      // An empty ensemble is rebuilt for the new component set; once it holds samples, only its
      // enabled mask changes so the learned weights are kept.
      if (ensemble.seen + ensemble.passed == 0) ensemble.reset();
      else ensemble.enabled = DangerProfile.configuredMask();
    }
    calibCount = 0;
    antiRam = false;
    // The regime and the flattener are decided before applyDistance, and antiRam is cleared first
    // so the flattener can turn on again.
    regime = requestedRegime();
    model.computeVisits = MoveConfig.SEL_ENABLED;
    applyFlattener();
    applyDistance(brain);
    lookupsSeen = model.lookups;
    lowCpuUntil = -1;
    lastSurfedId = -1;
    surf1 = surf2 = null;
    lastOption = -1;
    firstStepValid = false;
    plan.invalidate();
    // The initial orbit direction is random when the brain has a random source; otherwise the last
    // direction is kept.
    if (brain.random != null) dir = brain.random.nextBoolean() ? 1 : -1;
  }

  /**
   * Formats each ensemble component as name:weight with the weight rounded to three decimals, for
   * example "a:0.25,b:0.75".
   */
  private String ensString() {
    StringBuilder s = new StringBuilder();
    for (int c = 0; c < DangerProfile.ENS_K; c++)
      s.append(c == 0 ? "" : ",").append(DangerProfile.C_NAMES[c]).append(':')
       .append(Math.round(ensemble.w[c] * 1000) / 1000.0);
    return s.toString();
  }

  /**
   * Each new wave gets a cleared profile at once, so shadows can be built into it before the first
   * profile() call computes its bins.
   */
  @Override public void onEnemyWave(EnemyWave wave) {
    // Only real waves (kind 0) of meaningful power update the power that virtual waves copy.
    if (wave.kind == 0 && wave.power >= 0.1)
      lastEnemyPower = wave.power;
    DangerProfile p = acquire();
    p.clear();
    wave.moverData = p;
    if (MoveConfig.SHADOWS) shadows.build(wave, p);
  }

  /**
   * Learns from a wave that hit us or collided with one of our bullets: this feeds the ensemble
   * and the hit model, and for real hits also calibration, the outcome history and the
   * shadow-violation count.
   */
  @Override public void onEnemyWaveHit(EnemyWave wave, double bearingAbs, int kind) {
    // Stance waves are skipped entirely unless LEARN_STANCE_WAVES is set; onEnemyWavePassed
    // applies the same rule.
    if (wave.stance && !MoveConfig.LEARN_STANCE_WAVES) return;
    if (MoveConfig.ENS_ENABLED && wave.situation.dist >= MoveConfig.FLATTENER_MIN_DIST
        && wave.moverData instanceof DangerProfile)
      ensemble.seen((DangerProfile) wave.moverData, wave.gf(bearingAbs));
    // kind 0 is a bullet hit, anything else a bullet collision.
    model.addHit(wave, bearingAbs,
        kind == 0 ? 1.0 : MoveConfig.COLLISION_WEIGHT);
    // Only real bullet hits count toward calibration and the hit-rate window, and the window only
    // takes waves fired from at least FLATTENER_MIN_DIST.
    if (kind == 0) {
      calibration(wave, true);
      if (wave.situation.dist >= MoveConfig.FLATTENER_MIN_DIST) outcome(true);
      // Shadow safety: hits inside an assumed no-fire region are model holes.
      if (metrics != null && wave.shadowCount > 0
          && wave.moverData instanceof DangerProfile
          && ((DangerProfile) wave.moverData).shadowRevision == wave.revision
          && Shadows.weightAt(wave, (DangerProfile) wave.moverData, bearingAbs,
              wave.firstTouch) >= 1.0)
        metrics.add(mShadowViol, 1);
    } else if (metrics != null
        && Shadows.weightAt(wave, null, bearingAbs, Long.MAX_VALUE) == 0) {
      // Collision outside every shadowed region.
      metrics.add(mShadowCollOut, 1);
    }
  }

  // --- Selection signals -----------------------------------------------------
  /** Ring buffer of recent wave outcomes (1 = hit). */
  private void outcome(boolean hit) {
    // Each write overwrites the oldest slot once the buffer is full, so the window always reflects
    // the most recent waves.
    outcome[outcomePos] = (byte) (hit ? 1 : 0);
    outcomePos = (outcomePos + 1) % OUTCOMES;
    if (outcomeN < OUTCOMES) outcomeN++;
  }

  /**
   * Clamps the configured window to the number of recorded outcomes; a negative setting yields 0.
   */
  private int outcomeWindow() {
    int n = MoveConfig.FLATTENER_WINDOW;
    if (n > outcomeN) n = outcomeN;
    return n < 0 ? 0 : n;
  }

  /**
   * Walks back from the newest outcome over the window; for example, with a window of 4 and newest
   * outcomes 1,0,0,1 the rate is 2/4 = 0.5, and with no outcomes it is 0.
   */
  public double recentHitRate() {
    int n = outcomeWindow();
    if (n == 0) return 0;
    int hits = 0;
    int p = outcomePos;
    for (int i = 0; i < n; i++) {
      // Steps backward with wrap-around, so slot 0 is followed by slot 255.
      p = p == 0 ? OUTCOMES - 1 : p - 1;
      hits += outcome[p];
    }
    return hits / (double) n;
  }

  /**
   * Any configured regime outside the SURF to LATE_REVERSE range falls back to plain surfing.
   */
  private static int requestedRegime() {
    int r = MoveConfig.REGIME;
    return r >= MoveConfig.REGIME_SURF && r <= MoveConfig.REGIME_LATE_REVERSE
        ? r : MoveConfig.REGIME_SURF;
  }

  /**
   * Decides the flattener mix and pushes it into the model and the live profiles; this runs at
   * round start and at each new surfed wave, never mid-wave.
   */
  private void applyFlattener() {
    if (MoveConfig.FLATTENER_MODE == MoveConfig.FLATTENER_AUTO
        && outcomeWindow() >= MoveConfig.FLATTENER_MIN_N) {
      double rate = recentHitRate();
      // Hysteresis: the flattener turns on at FLATTENER_ON_HIT_RATE and off only at or below
      // FLATTENER_OFF_HIT_RATE, so a rate between them keeps the previous state. It only updates
      // once at least FLATTENER_MIN_N outcomes are in the window.
      if (!autoFlattener && rate >= MoveConfig.FLATTENER_ON_HIT_RATE) autoFlattener = true;
      else if (autoFlattener && rate <= MoveConfig.FLATTENER_OFF_HIT_RATE) autoFlattener = false;
    }
    double w = flattenerWeightFor();
    // Ensemble mixing unless anti-ram is active or the flattener weight is
    // fixed (mode 2); with the flattener off (mode 0) the visit components
    // are masked out.
    if (MoveConfig.ENS_ENABLED && !antiRam
        && MoveConfig.FLATTENER_MODE != MoveConfig.FLATTENER_ON) {
      // The mask is limited to components that are both configured and enabled in the ensemble;
      // with the flattener off, the visit components are removed as well.
      int mask = DangerProfile.configuredMask() & ensemble.enabled;
      if (MoveConfig.FLATTENER_MODE == MoveConfig.FLATTENER_OFF)
        for (int c = 0; c < DangerProfile.ENS_K; c++)
          if (DangerProfile.isVisit(c)) mask &= ~(1 << c);
      // The weights are copied rather than shared, so later ensemble learning does not change the
      // profiles already mixed with them.
      System.arraycopy(ensemble.w, 0, ensInForce, 0, DangerProfile.ENS_K);
      model.ensWeights = ensInForce;
      model.ensMask = mask;
      model.flattenerWeight = w;
      // Ensemble profiles are remixed lazily with the new weights; other profiles get version -1
      // so the version check in profile() can mark them for a refresh.
      for (int i = 0; i < pool.length; i++) {
        DangerProfile p = pool[i];
        if (!p.inUse || !p.valid) continue;
        if (p.ens) p.remixLater(ensInForce, mask, MoveConfig.FLOOR);
        else p.version = -1;
      }
      ensActive = true;
      ensMask = mask;
      double vs = ensemble.visitShare(mask);
      // Converts the visit share of the mix into a visit-to-hit weight ratio: a share of 0.25
      // gives 0.25/0.75, about 0.333, and a share of 0.999 or more is capped at 999.
      flattenerWeight = vs < 0.999 ? vs / (1.0 - vs) : 999.0;
      flattenerOn = vs > 0;
      return;
    }
    boolean wasEnsActive = ensActive;
    ensActive = false;
    model.ensWeights = null;
    // Outside ensemble mode, profiles are only remixed when the weight changed or ensemble mode
    // just ended, which keeps the per-boundary cost low.
    if (w != model.flattenerWeight || wasEnsActive) {
      model.flattenerWeight = w;
      if (model.computeVisits) {
        for (int i = 0; i < pool.length; i++) {
          DangerProfile p = pool[i];
          if (p.inUse && p.valid) p.mix(w, MoveConfig.FLOOR);
        }
      } else {
        // Bump the model version so profiles refresh lazily.
        model.version++;
      }
    }
    flattenerWeight = w;
    flattenerOn = w > 0;
  }

  /**
   * Precedence: anti-ram or flattener off gives 0; forced-on mode gives the configured weight;
   * without the selector the regime or auto latch decides; otherwise the selector's weight if it
   * has decided, else the start weight when allowed.
   */
  private double flattenerWeightFor() {
    // selector.decide() is called before any early return, so it runs on every call while the
    // selector is enabled.
    boolean selecting = MoveConfig.SEL_ENABLED && selector.decide() >= 0;
    int mode = MoveConfig.FLATTENER_MODE;
    if (antiRam || mode == MoveConfig.FLATTENER_OFF) return 0;
    if (mode == MoveConfig.FLATTENER_ON)
      return MoveConfig.FLATTENER_WEIGHT > 0 ? MoveConfig.FLATTENER_WEIGHT : 0;
    boolean regimeOn = regime == MoveConfig.REGIME_FLATTEN
        || (mode == MoveConfig.FLATTENER_AUTO && autoFlattener);
    if (!MoveConfig.SEL_ENABLED)
      return regimeOn && MoveConfig.FLATTENER_WEIGHT > 0 ? MoveConfig.FLATTENER_WEIGHT : 0;
    if (selecting) return selector.weight();
    if (!regimeOn && !MoveConfig.SEL_EARLY) return 0;
    return MoveConfig.SEL_START_WEIGHT;
  }

  /**
   * Runs once per newly surfed wave: it re-reads the regime, flips the stop phase, fixes the
   * reversal target and re-decides the flattener and distance band.
   */
  private void waveBoundary(Brain brain) {
    regime = requestedRegime();
    // Alternate the stop phase and aim the next reversal against the
    // current direction.
    stopPhase = !stopPhase;
    reverseTo = -dir;
    applyFlattener();
    applyDistance(brain);
  }

  /**
   * Distance adaptation: orbit at the far band (prefDist + extra) once the
   * recent hit rate is high, with on/off hysteresis. Disabled after a recent
   * anti-ram round or against a fingerprinted rammer.
   */
  private void applyDistance(Brain brain) {
    if (!MoveConfig.DIST_ADAPT) { distFar = false; return; }
    // The far band is held off while a recent round saw anti-ram, or while the fingerprint marks
    // the enemy as a rammer or its ram tendency reaches the threshold.
    boolean ramHeld = (antiRamRound >= 0
        && roundIndex - antiRamRound <= MoveConfig.DIST_RAM_ROUNDS)
        || (brain != null && brain.fingerprint != null
        && (brain.fingerprint.profile.rammer
            || brain.fingerprint.ramTendency() >= MoveConfig.DIST_RAM_TENDENCY));
    if (ramHeld || outcomeWindow() < MoveConfig.FLATTENER_MIN_N) {
      distFar = false;
      return;
    }
    double rate = recentHitRate();
    // Same hysteresis as the flattener: the band turns on at DIST_ON_HIT_RATE and off at or below
    // DIST_OFF_HIT_RATE.
    if (!distFar && rate >= MoveConfig.DIST_ON_HIT_RATE) distFar = true;
    else if (distFar && rate <= MoveConfig.DIST_OFF_HIT_RATE) distFar = false;
  }

  // --- Wave calibration -------------------------------------------------------
  private void calibration(EnemyWave wave, boolean hit) {
    // Requires a valid profile on a wave that touched us, because the prediction reads the wave's
    // hit interval against the profile's bins.
    if (!(wave.moverData instanceof DangerProfile) || !wave.touched) return;
    DangerProfile prof = (DangerProfile) wave.moverData;
    if (!prof.valid) return;
    boolean scored = scored(wave, prof);
    // Without metrics, the work is only done when it feeds the selector or the hit-visit credit.
    if (metrics == null && !scored && (!hit || !MoveConfig.HIT_VISITS)) return;
    // The danger that the profile assigned, at first touch, to the interval the wave actually
    // covered.
    double pred = prof.danger(wave, wave.hitLo, wave.hitHi, wave.firstTouch);
    if (metrics != null) {
      metrics.add(mCalibN, 1);
      metrics.add(mCalibPred, pred);
    }
    if (hit) {
      if (metrics != null) metrics.add(mCalibHits, 1);
      // Hits beyond CALIB_MAX concurrent tracks are counted in metrics but not followed.
      if (calibCount < CALIB_MAX)
        calib[calibCount++].start(wave, prof, pred, now + CALIB_TICKS, scored);
    } else if (scored) {
      // A passed (non-hit) wave is scored at once as a miss; its interval is converted to guess
      // factors and ordered so that a is at most b.
      double a = wave.gf(wave.hitLo);
      double b = wave.gf(wave.hitHi);
      if (a > b) { double t = a; a = b; b = t; }
      selector.record(DangerProfile.mass(prof.hb, prof.n, a, b),
          DangerProfile.mass(prof.vb, prof.n, a, b), a, b, prof.mixFloor, false);
    }
  }

  /**
   * Selector scoring needs the selector enabled, visit bins in the profile, and a firing distance
   * of at least FLATTENER_MIN_DIST.
   */
  private static boolean scored(EnemyWave wave, DangerProfile prof) {
    return MoveConfig.SEL_ENABLED && prof.hasVisits
        && wave.situation.dist >= MoveConfig.FLATTENER_MIN_DIST;
  }

  /** Advances tracked hit waves; finished ones are recorded and released. */
  private void calibTick() {
    // Iterates backwards so the swap-remove below never skips an entry that has not been visited
    // yet.
    for (int i = calibCount - 1; i >= 0; i--) {
      CalibHit c = calib[i];
      boolean done = c.step(now, curX, curY) || now >= c.until;
      // Any change in the tracked prediction is added to the metric as a delta, so mCalibPred
      // always holds the latest prediction for each wave.
      if (c.pred != c.recorded) {
        if (metrics != null) metrics.add(mCalibPred, c.pred - c.recorded);
        c.recorded = c.pred;
      }
      if (done) {
        if (c.score) c.record(selector);
        if (MoveConfig.HIT_VISITS) c.visit(model);
        // Swap-remove: the last active entry fills slot i, and the finished object is parked in
        // the freed tail slot so it can be reused without allocation.
        calib[i] = calib[--calibCount];
        calib[calibCount] = c;
      }
    }
  }

  /** A wave that hit us, followed after impact: predicted vs realized passage. */
  static final class CalibHit {
    final PreciseHit hit = new PreciseHit();
    // Mixed danger bins of the wave's profile, copied at start.
    private final double[] bins = new double[DangerProfile.MAX_BINS];
    // Shadow snapshot: supports/weights copied from the wave at start.
    private final double[] shLo = new double[EnemyWave.MAX_SHADOWS];
    private final double[] shHi = new double[EnemyWave.MAX_SHADOWS];
    private final double[] shW = new double[EnemyWave.MAX_SHADOWS];
    private final long[] shValid = new long[EnemyWave.MAX_SHADOWS];
    private final double[] hb = new double[DangerProfile.MAX_BINS];
    private final double[] vb = new double[DangerProfile.MAX_BINS];
    final double[] feat = new double[Situation.DIMS];
    private double floor;
    boolean score; // selection scoring applies to this wave
    private boolean exact;
    private int n, shadowCount, dir;
    double ox, oy, speed, directAngle, meaFwd, meaBack, lo, hi;
    private long fireTime, firstTouch;
    double pred, recorded;
    long until;

    /**
     * Snapshots everything needed to keep widening the hit interval after the live wave is gone;
     * the hit and visit bins are only copied when the wave is scored.
     */
    void start(EnemyWave wave, DangerProfile prof, double pred, long until, boolean scored) {
      score = scored;
      System.arraycopy(wave.situation.f, 0, feat, 0, feat.length);
      if (scored) {
        System.arraycopy(prof.hb, 0, hb, 0, prof.n);
        System.arraycopy(prof.vb, 0, vb, 0, prof.n);
        floor = prof.mixFloor;
      }
      ox = wave.originX; oy = wave.originY; speed = wave.speed;
      directAngle = wave.directAngle; dir = wave.dir;
      meaFwd = wave.meaFwd; meaBack = wave.meaBack; fireTime = wave.fireTime;
      lo = wave.hitLo; hi = wave.hitHi;
      n = prof.n;
      // ensureMixed is called before copying bins so the snapshot holds the current mixed danger
      // values.
      prof.ensureMixed();
      System.arraycopy(prof.bins, 0, bins, 0, n);
      shadowCount = wave.shadowCount;
      System.arraycopy(wave.shadowLo, 0, shLo, 0, shadowCount);
      System.arraycopy(wave.shadowHi, 0, shHi, 0, shadowCount);
      System.arraycopy(wave.shadowWeight, 0, shW, 0, shadowCount);
      System.arraycopy(prof.shadowValid, 0, shValid, 0, shadowCount);
      // An exact snapshot is only possible when the profile's shadows were built for the wave's
      // current revision.
      exact = MoveConfig.SHADOW_EXACT && prof.shadowRevision == wave.revision;
      firstTouch = wave.firstTouch;
      this.pred = pred;
      recorded = pred;
      this.until = until;
    }

    /** @return true once the wave passed (hull final). */
    boolean step(long t, double ownX, double ownY) {
      // Before fire time the wave does not exist yet; after that its front radius grows by speed
      // each tick, and the ring tested spans d to d + speed.
      if (t < fireTime) return false;
      double d = (t - fireTime) * speed;
      // Flag wall proximity for the precise intersection test.
      hit.wall = Field.wallDistance(ownX, ownY) - 18 <= 3.0 + speed + 1e-6;
      // Widens the realized interval by every tick on which our position intersects the ring; a
      // miss reports whether the ring has fully passed us.
      if (!hit.test(ox, oy, d, d + speed, ownX, ownY, directAngle)) return hit.passed;
      double l = directAngle + hit.lo, h = directAngle + hit.hi;
      if (l < lo) lo = l;
      if (h > hi) hi = h;
      pred = predicted();
      return false;
    }

    /** This wave's signed firing-angle GF for an absolute bearing. */
    private double gf(double absBearing) {
      // Signed offset from the direct angle, scaled by the escape angle on its side: with dir 1,
      // an offset of 0.3 and meaFwd 0.6, the result is 0.5.
      double off = dir * U.normRel(absBearing - directAngle);
      return off >= 0 ? off / meaFwd : off / meaBack;
    }

    /**
     * Reports the final realized interval as a hit sample to the selector, using the bins
     * snapshotted at start.
     */
    void record(WeightSelector sel) {
      double a = gf(lo), b = gf(hi);
      if (a > b) { double t = a; a = b; b = t; }
      sel.record(DangerProfile.mass(hb, n, a, b), DangerProfile.mass(vb, n, a, b),
          a, b, floor, true);
    }

    /** Credit the realized passage as a visit. */
    void visit(DangerModel model) {
      double a = gf(lo), b = gf(hi);
      if (a > b) { double t = a; a = b; b = t; }
      // Escape angles are passed as ratios to the speed's standard value, and 1 is used when that
      // value is not positive.
      double fwd = Phys.mea(speed);
      model.addVisit(feat, a, b, fwd > 0 ? meaFwd / fwd : 1,
          fwd > 0 ? meaBack / fwd : 1);
    }

    /** Danger this wave would assign now over the hit interval: bin mass
     * minus the weighted shadow overlaps (for exact snapshots only shadows
     * valid by the first touch). */
    double predicted() {
      double a = gf(lo), b = gf(hi);
      if (a > b) { double t = a; a = b; b = t; }
      double m = DangerProfile.mass(bins, n, a, b);
      for (int s = 0; s < shadowCount; s++) {
        // Exact snapshots ignore shadows that only became valid after the wave first touched us,
        // since they were not known at that moment.
        if (exact && shValid[s] > firstTouch) continue;
        double sa = gf(shLo[s]), sb = gf(shHi[s]);
        if (sa > sb) { double t = sa; sa = sb; sb = t; }
        double lo2 = sa > a ? sa : a;
        double hi2 = sb < b ? sb : b;
        if (hi2 > lo2) m -= shW[s] * DangerProfile.mass(bins, n, lo2, hi2);
      }
      // Shadow subtraction can remove more than the interval's mass, so the result is floored at
      // 0.
      return m < 0 ? 0 : m;
    }
  }

  /**
   * Records a wave that fully passed us: it is scored as a miss and, if it touched us, credited as
   * a visit to the model and the ensemble.
   */
  @Override public void onEnemyWavePassed(EnemyWave wave) {
    if (wave.stance && !MoveConfig.LEARN_STANCE_WAVES) return;
    if (wave.kind == 0) {
      calibration(wave, false);
      if (wave.situation.dist >= MoveConfig.FLATTENER_MIN_DIST)
        outcome(false);
    }
    // The same guess-factor interval feeds both the ensemble and the visit model, so the two see
    // identical geometry.
    if (wave.kind == 0 && wave.touched) {
      // One geometry for the ensemble and the visit.
      double a = wave.gf(wave.hitLo);
      double b = wave.gf(wave.hitHi);
      if (a > b) { double t = a; a = b; b = t; }
      if (MoveConfig.ENS_ENABLED && wave.situation.dist >= MoveConfig.FLATTENER_MIN_DIST
          && wave.moverData instanceof DangerProfile)
        ensemble.passed((DangerProfile) wave.moverData, a, b);
      model.addVisit(wave, a, b);
    }
  }

  /**
   * Frees the pooled profile; the wave object may still reference it, so a new wave that acquires
   * it will clear it.
   */
  @Override public void onEnemyWaveRemoved(EnemyWave wave) {
    if (wave.moverData instanceof DangerProfile) ((DangerProfile) wave.moverData).inUse = false;
  }

  // --- Profiles (lazy, invalidation-keyed) -------------------------------------
  private DangerProfile acquire() {
    // Linear scan for the first free pool entry; this never fails, because the shared spare is
    // used once all 64 are taken.
    for (int i = 0; i < pool.length; i++) {
      if (!pool[i].inUse) { pool[i].inUse = true; return pool[i]; }
    }
    spare.clear();
    return spare;
  }

  /**
   * Returns the wave's profile and recomputes it only when needed; it attaches a fresh profile to
   * waves that have none.
   */
  private DangerProfile profile(EnemyWave wave) {
    DangerProfile p;
    if (wave.moverData instanceof DangerProfile) {
      p = (DangerProfile) wave.moverData;
    } else {
      p = acquire();
      p.clear();
      wave.moverData = p;
    }
    // A rebuild is required when the profile is invalid, the wave's revision changed, or the
    // configured bin count differs.
    boolean needs = !p.valid || p.revision != wave.revision
        || p.n != MoveConfig.GF_BINS;
    // A profile that is only stale against a newer model version is refreshed while refreshBudget
    // lasts; the rest wait for later ticks.
    if (!needs && p.version != model.version && refreshBudget > 0) {
      needs = true;
      refreshBudget--;
    }
    if (needs) {
      model.profile(wave, p);
      p.revision = wave.revision;
      p.version = model.version;
      profilesComputed++;
    }
    // Shadows follow the wave revision independently of the bins, so they are rebuilt even when
    // the bins are reused.
    if (MoveConfig.SHADOWS && p.shadowRevision != wave.revision)
      shadows.build(wave, p);
    // Returns the profile with its mixed bins up to date, which danger queries read.
    p.ensureMixed();
    return p;
  }

  // --- Main entry --------------------------------------------------------------
  @Override public void move(Brain brain, MoveCommand out) {
    // Per-tick flow: reset, calibration and virtual waves, enemy state, anti-ram and distance
    // band, deadlines, shadows, CPU degradation, wave selection, then either a free orbit or
    // evaluate(), with metrics last.
    long t0 = System.nanoTime();
    World w = brain.world;
    firstStepValid = false;
    lastOption = -1;
    surf1 = surf2 = null;
    plan.invalidate();
    simSteps = 0;
    optionsEvaluated = 0;
    profilesComputed = 0;
    antiRam = false;
    now = w.time;
    curX = brain.cur.x;
    curY = brain.cur.y;
    // Calibration advances before any early return, so tracked hits keep progressing even on ticks
    // without an enemy.
    if (calibCount > 0) calibTick();
    if (MoveConfig.ENS_ENABLED && MoveConfig.ENS_VIRTUAL
        && MoveConfig.ENS_CLASSIC) {
      virtualWaves.tick(w, now, curX, curY, lastEnemyPower, model);
    }
    // With no enemy known there is nothing to orbit or extrapolate, so the command is all zeros.
    if (!w.enemyKnown) { out.set(0, 0, 0); account(t0); return; }
    ex = w.ex;
    ey = w.ey;
    if (w.enemyAlive) {
      // Velocity components use sin for x and cos for y of the heading; travelAngle and
      // distanceRisk extrapolate linearly with them.
      evx = w.ev * Math.sin(w.eh);
      evy = w.ev * Math.cos(w.eh);
      eAdv = w.enemyMotion.advVel;
    } else {
      evx = evy = eAdv = 0;
    }

    // Anti-ram: closing fast at close range -> maximize distance instead.
    antiRam = w.enemyAlive && w.enemyDist < MoveConfig.ANTI_RAM_DISTANCE
        && eAdv > MoveConfig.ANTI_RAM_ADV_VEL;
    // Anti-ram marks the round for applyDistance and drops the far band at once instead of waiting
    // for a wave boundary.
    if (antiRam) {
      antiRamRound = roundIndex;
      if (distFar) distFar = false;
    }
    prefDist = MoveConfig.PREFERRED_DISTANCE
        + (distFar ? MoveConfig.DIST_FAR_EXTRA : 0);
    tickDeadline = brain.tickDeadlineNs;
    budgetTrip = false;
    optDeadline = Long.MAX_VALUE;
    if (MoveConfig.OPT_CAP) {
      // The cap deadline is tickStartNs + OPT_BUDGET_NS, bounded by the tick deadline; with a
      // non-positive budget it falls back to tickStartNs itself.
      long share = MoveConfig.OPT_BUDGET_NS > 0
          ? brain.tickStartNs + MoveConfig.OPT_BUDGET_NS : brain.tickStartNs;
      optDeadline = Long.min(share, tickDeadline);
    }
    if (MoveConfig.SHADOWS) {
      int skipped0 = shadows.repredictSkipped;
      shadows.update(brain, curX, curY, ex, ey, evx, evy, tickDeadline);
      if (shadows.repredictSkipped != skipped0 && metrics != null)
        metrics.add(mBudgetShadow, 1);
    }
    // Low-CPU degradation: lost turns / skipped events imply past overruns.
    if (MoveConfig.LOW_CPU_TICKS > 0
        && (w.missedTurns > 0 || w.skippedEvents > 0))
      lowCpuUntil = now + MoveConfig.LOW_CPU_TICKS;
    // Missed turns or skipped events extend degraded mode for LOW_CPU_TICKS ticks from now;
    // lowCpuUntil is exclusive.
    lowCpu = now < lowCpuUntil;
    // Already past the tick deadline: degrade this tick.
    if (!lowCpu && System.nanoTime() > tickDeadline) {
      lowCpu = true;
      budgetTrip = true;
    }

    // Anti-ram, prefDist and the deadlines are set above because both selectWaves and evaluate
    // read them.
    selectWaves(brain.enemyWaves);

    if (surf1 == null) {
      // No wave to surf: stand still if the enemy is dead, else orbit freely.
      if (!w.enemyAlive) { out.set(0, 0, 0); account(t0); return; }
      freeOrbit(brain.cur, out);
      account(t0);
      return;
    }
    // A new surfed wave id marks a boundary; the boundary runs before the profiles are fetched so
    // the new flattener mix applies to them.
    boolean changed = surf1.id != lastSurfedId;
    if (changed) {
      lastSurfedId = surf1.id;
      waveBoundary(brain);
      // distFar may have changed at the boundary.
      prefDist = MoveConfig.PREFERRED_DISTANCE
          + (distFar ? MoveConfig.DIST_FAR_EXTRA : 0);
    }
    // The refresh budget resets each tick and is shared by both surfed profiles, first wave first.
    refreshBudget = MoveConfig.PROFILE_REFRESH_PER_TICK;
    DangerProfile prof1 = profile(surf1);
    DangerProfile prof2 = surf2 != null ? profile(surf2) : null;

    int option = evaluate(brain.cur, prof1, prof2);
    lastOption = option;
    if (secondDropped && metrics != null) metrics.add(mSecondDropped, 1);
    // Only orbit options update dir, so a stop keeps the previous direction for the next tick's
    // ranking and hysteresis.
    if (OPT_DIR[option] != 0) dir = OPT_DIR[option]; // stop keeps dir
    out.set(cmdTurn[option], cmdDist[option], cmdVel[option]);
    firstStep.copy(first[option]);
    firstStepValid = true;
    // Predictability learns one option per surfed wave, namely the one chosen on its boundary
    // tick.
    if (changed)
      pred.record(Predictability.context(surf1.situation), option);
    // Tick-level metrics are added only on surfing ticks; account() handles timing on every exit
    // path.
    if (metrics != null) {
      metrics.add(mSurfTicks, 1);
      metrics.add(mDist, w.enemyDist);
      metrics.add(mShadowMass, shadowFirst[option]);
      if (lastBestRaw < Double.POSITIVE_INFINITY) metrics.add(mBestRawSum, lastBestRaw);
      if (predChanged) metrics.add(mPredChanged, 1);
      metrics.add(mPredTermSum, lastPredTerm);
      if (hoppGated) metrics.add(mHoppGated, 1);
      if (hoppApplied) {
        metrics.add(mHoppEvals, 1);
        metrics.add(mHoppCandSum, lastHoppCand);
        metrics.add(mHoppNsSum, lastHoppNs);
        metrics.add(mHoppSurchargeSum, lastHoppSurcharge);
        if (lastBestRaw > 0) metrics.add(mHoppSurchargeRelSum, lastHoppSurcharge / lastBestRaw);
        metrics.add(mHoppHChosenSum, lastHoppHChosen);
        metrics.add(mHoppHRawSum, lastHoppHRaw);
        if (hoppChanged) metrics.add(mHoppChanged, 1);
        if (changed) {
          metrics.add(mHoppBoundaries, 1);
          if (hoppChanged) metrics.add(mHoppChangedBoundary, 1);
        }
      }
      if (changed) {
        metrics.add(mPredBoundaries, 1);
        if (lastBestRaw < Double.POSITIVE_INFINITY) metrics.add(mBestRawBoundarySum, lastBestRaw);
        if (predChanged) metrics.add(mPredChangedBoundary, 1);
      }
      if (budgetTrip) metrics.add(mBudgetMove, 1);
      if (lastRevCut + lastContCut > 0) {
        metrics.add(mOptCapTicks, 1);
        metrics.add(mOptCapRev, lastRevCut);
        metrics.add(mOptCapCont, lastContCut);
      }
      if (flattenerOn) {
        metrics.add(mFlatTicks, 1);
        metrics.add(mFlatWeight, flattenerWeight);
      }
      if (regimeOverride) metrics.add(mRegimeOverrides, 1);
      if (distFar) metrics.add(mDistFar, 1);
    }
    account(t0);
  }

  /**
   * Records work counters and timing; it runs on every exit path of move().
   */
  private void account(long t0) {
    lastSimSteps = simSteps;
    lastOptions = optionsEvaluated;
    if (metrics == null) return;
    long dt = System.nanoTime() - t0;
    metrics.add(mNsSum, dt);
    double max = metrics.get(mNsMax);
    // The maximum is kept through an additive metric by adding the difference: with a maximum of
    // 300000 and dt of 500000, 200000 is added.
    if (dt > max) metrics.add(mNsMax, dt - max);
    // 600_000 and 900_000 nanoseconds are the 600 µs and 900 µs marks that the metric names refer
    // to.
    if (dt > 600_000) {
      metrics.add(mOver600, 1);
      if (dt > 900_000) metrics.add(mOver900, 1);
    }
    if (MoveConfig.DEBUG_SLOW_NS > 0 && dt > MoveConfig.DEBUG_SLOW_NS
        && dbgOut != null) {
      dbgOut.println("MV-SLOW t=" + now + " ns=" + dt
        + " steps=" + simSteps + " options=" + optionsEvaluated
        + " profiles=" + profilesComputed
        + " lookups=" + (model.lookups - lookupsSeen)
        + " hits=" + model.hitCount
        + " w1=" + (surf1 == null ? "-" : surf1.id + "/" + surf1.kindName())
        + " w2=" + (surf2 == null ? "-" : surf2.id + "/" + surf2.kindName())
        + " opt=" + lastOption + " shadowNs=" + shadows.nsLast
        + " bullets=" + shadows.size() + " flat=" + (flattenerOn ? 1 : 0));
    }
    // lookupsSeen is advanced here so the debug line reports lookups per call.
    lookupsSeen = model.lookups;
    if (antiRam) metrics.add(mAntiRam, 1);
  }

  // --- Wave selection -----------------------------------------------------------
  private void selectWaves(EnemyWaves waves) {
    // surf1 is the active, unpassed wave reaching us soonest among those with weight of at least
    // MIN_SURF_WEIGHT; on equal times the earlier array entry wins.
    surf1 = surf2 = null;
    double best = Double.POSITIVE_INFINITY;
    for (int i = 0; i < waves.count; i++) {
      EnemyWave wv = waves.wave[i];
      if (!wv.active || wv.passed) continue;
      // Waves below the weight cut are not surfed.
      if (wv.weight < MoveConfig.MIN_SURF_WEIGHT) continue;
      double ticks = wv.ticksToReach(curX, curY, now);
      if (ticks < best) {
        best = ticks;
        surf1 = wv;
      }
    }
    if (surf1 == null) return;
    double best2 = Double.POSITIVE_INFINITY;
    for (int i = 0; i < waves.count; i++) {
      EnemyWave wv = waves.wave[i];
      if (wv == surf1 || !wv.active || wv.passed) continue;
      if (wv.weight < MoveConfig.MIN_SURF_WEIGHT) continue;
      // surf2 skips waves that share surf1's nonzero group; group 0 means ungrouped and is never
      // excluded.
      if (surf1.group != 0 && wv.group == surf1.group) continue; // same group
      double ticks = wv.ticksToReach(curX, curY, now);
      if (ticks < best2) {
        best2 = ticks;
        surf2 = wv;
      }
    }
  }

  /** Orbit aim around a reference centre at tick ci (enemy position
   * extrapolated), with an anti-ram override and smooth wall handling. */
  private double travelAngle(double ox, double oy, long ci, int dir,
                             double dcx, double dcy) {
    // The reference position is extrapolated to tick ci and clamped inside the field, so the
    // predicted distance never uses an off-field point.
    long dt = ci - now;
    double px = U.clamp(ex + dt * evx, 18, Field.W - 18);
    double py = U.clamp(ey + dt * evy, 18, Field.H - 18);
    double ed = U.dist(ox, oy, px, py);
    double target;
    if (ed < MoveConfig.ANTI_RAM_DISTANCE
        && eAdv > MoveConfig.ANTI_RAM_ADV_VEL) {
      target = U.bearing(px, py, ox, oy)
          + dir * MoveConfig.ANTI_RAM_ANGLE;
    } else {
      // Reference centre, tilted inward/outward to pull the predicted
      // distance toward the preferred distance.
      double centre = U.bearing(dcx, dcy, ox, oy);
      // gain is positive when the predicted distance is below prefDist; subtracting it from the
      // perpendicular turns the heading away from the centre, and a negative gain turns it inward.
      double gain = U.clamp((prefDist - ed) / MoveConfig.DISTANCE_GAIN_PX,
          -MoveConfig.MAX_APPROACH_ANGLE, MoveConfig.MAX_RETREAT_ANGLE);
      // For example, with dir 1 and gain 0.2 the target is centre + 1.37 rad instead of a pure
      // perpendicular of centre + 1.57 rad.
      target = centre + dir * (Math.PI / 2 - gain);
    }
    // Wall smoothing is only applied within WALL_STICK + WALL_MARGIN of a wall.
    if (Field.wallDistance(ox, oy) > MoveConfig.WALL_STICK + MoveConfig.WALL_MARGIN) return target;
    return Field.smooth(ox, oy, target, dir, MoveConfig.WALL_STICK, MoveConfig.WALL_MARGIN);
  }

  /**
   * Evaluates one tick from the given state and wave snapshots (warm-up
   * entry point).
   */
  void warmEvaluate(PState state, long time, EnemyWave surf1, EnemyWave surf2,
                    DangerProfile prof1, DangerProfile prof2,
                    double ex, double ey, double evx, double evy, double eAdv,
                    int dir, boolean lowCpu) {
    // Loads the per-tick context from the arguments instead of the world; the distance band is off
    // and the deadlines are unlimited, so every option is evaluated.
    now = time;
    curX = state.x;
    curY = state.y;
    this.ex = ex;
    this.ey = ey;
    this.evx = evx;
    this.evy = evy;
    this.eAdv = eAdv;
    // Anti-ram is derived from the current distance here, because there is no world distance to
    // read.
    antiRam = U.dist(curX, curY, this.ex, this.ey) < MoveConfig.ANTI_RAM_DISTANCE
        && this.eAdv > MoveConfig.ANTI_RAM_ADV_VEL;
    this.dir = dir;
    this.lowCpu = lowCpu;
    distFar = false;
    prefDist = MoveConfig.PREFERRED_DISTANCE;
    tickDeadline = Long.MAX_VALUE;
    optDeadline = Long.MAX_VALUE;
    this.surf1 = surf1;
    this.surf2 = surf2;
    // A zero refresh budget matches the fact that profiles are passed in rather than fetched.
    refreshBudget = 0;
    if (surf1 == null) {
      freeOrbit(state, warmCmd);
      return;
    }
    int option = evaluate(state, prof1, prof2);
    firstStep.copy(first[option]);
    warmCmd.set(cmdTurn[option], cmdDist[option], cmdVel[option]);
  }

  /**
   * Receives warm-up commands so the real MoveCommand is never touched.
   */
  private final MoveCommand warmCmd = new MoveCommand();

  /** Soft distance preference around the preferred distance. */
  private double distanceRisk(double x, double y, long ci) {
    // Quadratic in the relative deviation from prefDist: if prefDist were 500, a distance of 400
    // gives deficit 0.2 and risk DIST_RISK × 0.04, and 600 gives FAR_RISK × 0.04.
    long dt = ci - now;
    double d = U.dist(x, y, U.clamp(this.ex + dt * evx, 18, Field.W - 18),
        U.clamp(this.ey + dt * evy, 18, Field.H - 18));
    double deficit, risk;
    if (d < prefDist) {
      double d0 = prefDist;
      deficit = (d0 - d) / d0;
      risk = MoveConfig.DIST_RISK * deficit * deficit;
    } else {
      double d0 = prefDist;
      deficit = (d - d0) / d0;
      risk = MoveConfig.FAR_RISK * deficit * deficit;
    }
    if (antiRam) {
      // The anti-ram term grows with the inverse square of distance, floored at 30 so it stays
      // finite; at 30 it is ANTI_RAM_RISK × (ANTI_RAM_DISTANCE/30)².
      double clamped = d > 30 ? d : 30;
      double danger = MoveConfig.ANTI_RAM_DISTANCE / clamped;
      risk += MoveConfig.ANTI_RAM_RISK * danger * danger;
    }
    return risk;
  }

  /**
   * The velocity cap is 8.0 for the full-speed and reversal options, SLOW_VEL for options 2 and 3,
   * and 0 for stop.
   */
  private static double cap(int option) {
    return option < OPT_CW_SLOW || option > OPT_STOP ? 8.0
        : option < OPT_STOP ? MoveConfig.SLOW_VEL : 0.0;
  }

  /** Free orbit around the enemy when no wave is surfed; flips direction
   * when the current way has little room and the other has clearly more. */
  private void freeOrbit(PState start, MoveCommand out) {
    // Room is measured over half an orbit (π) each way around the enemy; the direction flips only
    // when the current way is tight and the other way offers more than FREE_ROOM_RATIO times as
    // much.
    double room = Field.orbitWallDistance(ex, ey, curX, curY, dir, Math.PI);
    if (room < MoveConfig.FREE_MIN_ROOM
        && Field.orbitWallDistance(ex, ey, curX, curY, -dir, Math.PI)
          > room * MoveConfig.FREE_ROOM_RATIO)
      dir = -dir;
    // One step is simulated so firstStep is valid on free-orbit ticks too.
    sim.copy(start);
    double angle = travelAngle(sim.x, sim.y, now, dir, ex, ey);
    steer.plan(sim, angle, 8.0);
    steer.command(out);
    MoveSim.step(sim, steer.turn, steer.dist, steer.maxVel);
    simSteps++;
    firstStep.copy(sim);
    firstStepValid = true;
  }

  // --- Evaluation ----------------------------------------------------------------
  /** Danger of a wave over a path hull, faded by time to impact. */
  private double waveDanger(EnemyWave wave, DangerProfile prof, PathHull hull) {
    // An untouched hull means the path never met the wave within the simulation, so it contributes
    // no danger.
    if (!hull.touched) return 0;
    double ticks = wave.ticksToReach(curX, curY, now);
    if (ticks < 0) ticks = 0;
    // The fade is TTI_SCALE/(TTI_SCALE + ticks): 1 at impact and 0.5 when ticks equals TTI_SCALE,
    // so nearer waves weigh more.
    double timeFade = MoveConfig.TTI_SCALE / (MoveConfig.TTI_SCALE + ticks);
    return prof.danger(wave, hull.lo, hull.hi, hull.firstTouch) * wave.weight
        * Phys.bulletDamage(wave.power) * timeFade;
  }

  /**
   * Returns the chosen option id, and leaves its commands and first step in the per-option arrays
   * together with optDanger and eligible.
   */
  private int evaluate(PState start, DangerProfile prof1, DangerProfile prof2) {
    // Precondition: callers pass surf1 != null.
    EnemyWave wave = surf1;
    EnemyWave wave2 = surf2;
    long dpStart = System.nanoTime();
    secondDropped = false;
    lastRevCut = lastContCut = 0;
    boolean haveSecond = wave2 != null;
    // In low-CPU mode the second wave is ignored entirely, including the second-hull accumulation
    // in firstSegment.
    if (lowCpu) haveSecond = false;
    boolean slowOpts = MoveConfig.USE_SLOW_OPTIONS && !lowCpu;
    boolean computeRev = MoveConfig.PLAN_REV && !lowCpu;
    if (computeRev) {
      // Options 5/6 reverse at a third of the flight, 7/8 at two thirds.
      double tti = wave.ticksToReach(curX, curY, now);
      // With a time to impact of 30, the reversals happen at ticks 10 and 20; at 5 they would be 2
      // and 3, which fail the at-least-2-apart check and disable all four.
      int a0 = (int) Math.round(tti / 3.0);
      int a1 = (int) Math.round(2.0 * tti / 3.0);
      if (a0 < 2 || a1 < a0 + 2) computeRev = false;
      revAt[OPT_REV0 + 1] = a0;
      revAt[OPT_REV0] = a0;
      revAt[OPT_REV0 + 3] = a1;
      revAt[OPT_REV0 + 2] = a1;
    }
    // First-segment danger of everything but the reversal options.
    for (int i = 0; i < OPT_REV0; i++) {
      // Slow options are disabled rather than skipped so their infinite danger keeps them out of
      // ranking and selection.
      if (!slowOpts && (i == OPT_CW_SLOW || i == OPT_CCW_SLOW)) {
        disableOption(i, start);
        continue;
      }
      firstSegment(i, start, wave, wave2, prof1, haveSecond);
    }
    // Reversal options, in order, while the optimisation deadline allows.
    if (!computeRev) {
      for (int i = OPT_REV0; i < N_OPT; i++) disableOption(i, start);
    } else {
      // Reversal variants that start in the cheaper direction run first, so a cut under the cap
      // removes the less promising ones.
      revOrder();
      long deadline = optDeadline;
      boolean cut = false;
      for (int k = 0; k < revOrder.length; k++) {
        int i = revOrder[k];
        // Once the deadline has passed, every remaining reversal is disabled and counted, even if
        // time would briefly allow one more.
        if (!cut && deadline != Long.MAX_VALUE
            && System.nanoTime() > deadline) cut = true;
        if (cut) { disableOption(i, start); lastRevCut++; }
        else firstSegment(i, start, wave, wave2, prof1, haveSecond);
      }
    }

    // Rank by first-segment danger plus distance risk.
    for (int i = 0; i < N_OPT; i++) {
      // Stable insertion sort on dangerFirst + riskFirst; ties keep the lower option id first, and
      // infinite-danger options stay last in id order.
      int j = i;
      while (j > 0 && dangerFirst[rank[j - 1]] + riskFirst[rank[j - 1]]
          > dangerFirst[i] + riskFirst[i]) {
        rank[j] = rank[j - 1];
        j--;
      }
      rank[j] = i;
    }
    // Second segments for the top-K first-segment options, within budget.
    int reeval = 0;
    double reevalWorst = 0;
    // Second segments are only attempted while the tick is still within both the second-wave
    // budget and the tick deadline.
    if (haveSecond
        && System.nanoTime() - dpStart <= MoveConfig.SECOND_WAVE_BUDGET_NS
        && System.nanoTime() <= tickDeadline) {
      int topK = MoveConfig.SECOND_WAVE_OPTIONS;
      if (topK > N_OPT) topK = N_OPT;
      for (int k = 0; k < topK; k++) {
        int opt = rank[k];
        // Infinite options sort last, so skipping them here leaves the evaluated options exactly
        // at rank[0] to rank[reeval-1].
        if (dangerFirst[opt] == Double.POSITIVE_INFINITY) continue;
        long nowNs = System.nanoTime();
        // Past the hard budget the partial second-wave results are discarded, and every option
        // falls back to first-segment risk.
        if (nowNs - dpStart > MoveConfig.HARD_BUDGET_NS) {
          // Hard budget exceeded: drop the partial second-wave results.
          reeval = 0;
          break;
        }
        // Past the cap, the remaining top-K options keep their first-segment score only and are
        // counted as cut.
        if (nowNs > optDeadline) {
          for (int r = k; r < topK; r++)
            if (dangerFirst[rank[r]] != Double.POSITIVE_INFINITY) lastContCut++;
          break;
        }
        // A stop option's continuations inherit the current dir, matching what dir will be if stop
        // is chosen.
        int movedir = OPT_DIR[opt] != 0 ? OPT_DIR[opt] : dir;
        double best = Double.POSITIVE_INFINITY;
        int continuations = MoveConfig.SECOND_CONT;
        // The stop continuation is the third entry of SECOND.
        if (MoveConfig.SECOND_STOP && continuations < 3) continuations = 3;
        // Continuation count: at least CW and CCW, at least through STOP when SECOND_STOP is set,
        // and at most all five entries of SECOND.
        if (continuations < 2) continuations = 2;
        if (continuations > SECOND.length) continuations = SECOND.length;
        for (int s = 0; s < continuations; s++) {
          int second = SECOND[s];
          int dir2 = OPT_DIR[second] != 0 ? OPT_DIR[second] : movedir;
          double cap2 = cap(second);
          // Each continuation restarts from the option's first-segment end state and from its
          // second-wave hull, so the continuations do not affect each other.
          sim2.copy(end[opt]);
          PathHull h = hull2;
          h.copy(secondHulls[opt]);
          long ci = endTime[opt];
          int walls2 = 0;
          // The second segment orbits around the second wave's origin and stops once that wave has
          // passed, or after MAX_SECOND_TICKS.
          for (int st = 0; st < MoveConfig.MAX_SECOND_TICKS && !h.passed; st++) {
            double ang = travelAngle(sim2.x, sim2.y, ci, dir2, wave2.originX, wave2.originY);
            steer.plan(sim2, ang, cap2);
            MoveSim.step(sim2, steer.turn, steer.dist, steer.maxVel);
            ci++;
            simSteps++;
            if (sim2.hitWall) walls2++;
            h.accumulate(wave2, ci, sim2.x, sim2.y);
          }
          // End distance risk is included here, which is why combining uses dangerSecond in place
          // of riskFirst for these options.
          double d = waveDanger(wave2, prof2, h)
              + walls2 * MoveConfig.WALL_HIT_PENALTY
              + distanceRisk(sim2.x, sim2.y, ci);
          if (d < best) {
            best = d;
            // The plan keeps the hull of the best continuation found so far for this option.
            plan.setSecond(opt, h);
          }
          optionsEvaluated++;
        }
        dangerSecond[opt] = best;
        if (best > reevalWorst) reevalWorst = best;
        reeval++;
      }
    }
    // A second wave was present but none of its segments counted, through budget, cap or
    // hard-budget drop.
    if (haveSecond && reeval == 0) secondDropped = true;
    // Combine: first segment plus second-wave danger (or distance risk when
    // no second segment was evaluated); unevaluated options get the worst.
    double bestDanger = Double.POSITIVE_INFINITY;
    int best = rank[0];
    for (int k = 0; k < N_OPT; k++) {
      int i = rank[k];
      if (dangerFirst[i] == Double.POSITIVE_INFINITY) {
        // Disabled option: never eligible.
        optDanger[i] = Double.POSITIVE_INFINITY;
        eligible[i] = false;
        continue;
      }
      // Evaluated options add their best continuation; ranked options beyond those get the worst
      // evaluated continuation; with none evaluated, each uses its own first-segment distance
      // risk.
      double combined = dangerFirst[i] + (reeval == 0 ? riskFirst[i]
          : k < reeval ? dangerSecond[i] : reevalWorst);
      // Hysteresis: prefer continuing the current orbit direction on near ties.
      if (OPT_DIR[i] != 0 && OPT_DIR[i] != dir) combined *= 1.0 + MoveConfig.REVERSAL_PENALTY;
      optDanger[i] = combined;
      // Once second segments were evaluated, only those options compete.
      eligible[i] = reeval == 0 || k < reeval;
      // After a second-segment pass only the evaluated options are eligible, so unevaluated
      // options cannot win on a guessed score.
      if (combined < bestDanger && eligible[i]) { bestDanger = combined; best = i; }
    }
    // Predictability nudge -- after final danger, before plan commit.
    lastBestRaw = bestDanger;
    // Predictability adds a penalty term per eligible option and re-picks the minimum; lastBestRaw
    // keeps the score from before that step.
    predChanged = false;
    lastPredTerm = 0;
    double wPred = MoveConfig.PREDICTABILITY_WEIGHT;
    if (wPred > 0 && bestDanger < Double.POSITIVE_INFINITY) {
      int ctx = Predictability.context(wave.situation);
      boolean relative = MoveConfig.PREDICTABILITY_RELATIVE;
      double raw = bestDanger;
      int scoreBest = best;
      // The minimum is searched again from scratch because the penalties can reorder the options.
      bestDanger = Double.POSITIVE_INFINITY;
      for (int k = 0; k < N_OPT; k++) {
        int i = rank[k];
        if (!eligible[i]) continue;
        // optDanger is overwritten with the adjusted score, so the hopper and regime steps below
        // compare adjusted values.
        double adj = optDanger[i] + Predictability.term(wPred, relative, pred.penalty(ctx, i), raw);
        optDanger[i] = adj;
        if (adj < bestDanger) {
          bestDanger = adj;
          best = i;
        }
      }
      // predChanged reports whether the penalty moved the choice away from the raw minimum.
      predChanged = best != scoreBest;
      lastPredTerm = Predictability.term(wPred, relative, pred.penalty(ctx, best), raw);
    }
    // Hopper surprisal pick among near-best options.
    hoppApplied = hoppChanged = hoppGated = false;
    lastHoppSurcharge = lastHoppHChosen = lastHoppHRaw = 0;
    lastHoppCand = 0;
    lastHoppNs = 0;
    double muH = MoveConfig.HOPP_MU;
    // The hopper needs a finite best, no anti-ram, ensemble mode, and a valid ensemble profile for
    // the first wave.
    if (muH > 0 && bestDanger < Double.POSITIVE_INFINITY && !antiRam
        && ensActive && prof1.valid && prof1.ens) {
      // hoppGated records a tick on which the gate refused; hoppPick itself may still decline when
      // no visit component is usable.
      if (!hoppGate()) hoppGated = true;
      else {
        long hn0 = System.nanoTime();
        int pick = hoppPick(prof1, wave, bestDanger, best, muH);
        if (hoppApplied) {
          hoppChanged = pick != best;
          // The surcharge is how much more danger the surprisal pick accepts than the best option.
          lastHoppSurcharge = optDanger[pick] - bestDanger;
          lastHoppHChosen = hoppH[pick];
          lastHoppHRaw = hoppH[best];
          best = pick;
          bestDanger = optDanger[pick];
        }
        lastHoppNs = System.nanoTime() - hn0;
      }
    }
    // Flattener regime override (regimes 2 and 3): only eligible options
    // within the danger margin can win.
    regimeOverride = false;
    // The regime override runs last and can replace even the hopper's pick, but only with an
    // option within the margin.
    if (!antiRam && (regime == MoveConfig.REGIME_STOP_GO
        || regime == MoveConfig.REGIME_LATE_REVERSE)) {
      int regimeOption = regimePick(bestDanger);
      if (regimeOption >= 0 && regimeOption != best) {
        best = regimeOption;
        regimeOverride = true;
      }
    }
    // The second wave is committed only when it was considered at all, so low-CPU plans never
    // refer to it.
    plan.commit(now, curX, curY, wave, prof1, haveSecond ? wave2 : null,
        prof2, best, optDanger);
    return best;
  }

  /** Marks an option as unavailable this tick. */
  private void disableOption(int i, PState start) {
    // Infinite first-segment danger is the sentinel that ranking, the second-segment loop,
    // combining and the hopper all test.
    dangerFirst[i] = Double.POSITIVE_INFINITY;
    riskFirst[i] = 0;
    dangerSecond[i] = 0;
    shadowFirst[i] = 0;
    hullTouched[i] = false;
    endTime[i] = now;
    end[i].copy(start);
    cmdTurn[i] = cmdDist[i] = cmdVel[i] = 0;
    first[i].copy(start);
    plan.disable(i);
  }

  /** One first-segment forward sim + wave scoring / plan recording. */
  private void firstSegment(int opt, PState start, EnemyWave wave,
      EnemyWave wave2, DangerProfile prof1, boolean haveSecond) {
    // Simulates one option until the first wave passes or MAX_FIRST_TICKS is reached, and records
    // the commands, the first step, the hulls, the danger, the distance risk and the end state.
    int startDir = OPT_DIR[opt] != 0 ? OPT_DIR[opt] : dir;
    double capV = cap(opt);
    sim.copy(start);
    PathHull h1 = hull1;
    h1.reset();
    PathHull hs2 = secondHulls[opt];
    hs2.reset();
    long now = this.now;
    int walls = 0;
    // Non-reversal options get an unreachable reversal tick, so their direction never flips.
    int revPoint = opt >= OPT_REV0 ? revAt[opt] : Integer.MAX_VALUE;
    for (int t = 0; t < MoveConfig.MAX_FIRST_TICKS; t++) {
      // For a reversal at tick 10, ticks 0 to 9 orbit in the start direction and tick 10 onward in
      // the opposite one.
      int td = t < revPoint ? startDir : -startDir;
      double angle = travelAngle(sim.x, sim.y, now, td, wave.originX, wave.originY);
      steer.plan(sim, angle, capV);
      // Only tick 0's steering becomes the actual command; later ticks exist only to score the
      // path.
      if (t == 0) {
        cmdTurn[opt] = steer.turn;
        cmdDist[opt] = steer.dist;
        cmdVel[opt] = steer.maxVel;
      }
      MoveSim.step(sim, steer.turn, steer.dist, steer.maxVel);
      now++;
      simSteps++;
      if (t == 0) first[opt].copy(sim);
      if (sim.hitWall) walls++;
      // The hulls are stamped with the simulated tick after each step, which is also the tick the
      // end state is scored at.
      h1.accumulate(wave, now, sim.x, sim.y);
      if (haveSecond) hs2.accumulate(wave2, now, sim.x, sim.y);
      // Only the first wave's passage ends the segment; a second wave
      // passing mid-segment is accumulated but does not truncate.
      if (h1.passed) break;
    }
    hullTouched[opt] = h1.touched;
    hullLo[opt] = h1.lo;
    hullHi[opt] = h1.hi;
    plan.setFirst(opt, h1);
    plan.setSecond(opt, hs2);
    // Wall hits anywhere along the segment add a fixed penalty each.
    dangerFirst[opt] = waveDanger(wave, prof1, h1)
        + walls * MoveConfig.WALL_HIT_PENALTY;
    shadowFirst[opt] = h1.touched ? prof1.lastShadowRemoved : 0;
    riskFirst[opt] = distanceRisk(sim.x, sim.y, now);
    end[opt].copy(sim);
    endTime[opt] = now;
    dangerSecond[opt] = 0;
    optionsEvaluated++;
  }

  /** Reversal order: variants starting in the cheaper orbit direction first. */
  private void revOrder() {
    // Ties favour CW, so on equal scores the order is 5, 7, 6, 8.
    boolean cwFirst = dangerFirst[OPT_CW] + riskFirst[OPT_CW]
        <= dangerFirst[OPT_CCW] + riskFirst[OPT_CCW];
    int a = cwFirst ? 0 : 1;
    int b = cwFirst ? 1 : 0;
    revOrder[0] = OPT_REV0 + a;
    revOrder[1] = OPT_REV0 + 2 + a;
    revOrder[2] = OPT_REV0 + b;
    revOrder[3] = OPT_REV0 + 2 + b;
  }

  private boolean hoppGate() {
    // The visit gate requires enough visit share in the current mask, the flat gate follows the
    // auto-flattener latch, and any other setting always passes.
    switch (MoveConfig.HOPP_GATE) {
      case MoveConfig.HOPP_GATE_VISIT: return ensemble.visitShare(ensMask) >= MoveConfig.HOPP_MIN_VISIT_SHARE;
      case MoveConfig.HOPP_GATE_FLAT: return autoFlattener;
      default: return true;
    }
  }

  /**
   * Surprisal pick over the ensemble's visit components: among eligible
   * options within the danger tolerance of the best (plus the best itself),
   * maximise H = -log(p + eps), where p is the normalized weighted visit
   * mass over the option's hit interval; with HOPP_FORM 1 the score is
   * mu * bestDanger * H - optDanger.
   *
   * @return chosen option index; {@code best} if no visit component is
   *     scoreable this tick. Fills {@link #hoppH}.
   */
  private int hoppPick(DangerProfile prof, EnemyWave wave, double bestDanger,
                       int best, double muH) {
    // activeW is the total in-force weight of the usable visit components; when it is zero the
    // best option is returned and hoppApplied stays false.
    double activeW = 0;
    for (int c = 0; c < DangerProfile.ENS_K; c++)
      if (hoppComp(prof, c)) activeW += ensInForce[c];
    if (!(activeW > 0)) return best;
    hoppApplied = true;
    // Options within the gate compete: with a best of 1.0, HOPP_TOL 0.1 and HOPP_TOL_ABS 0.05, the
    // gate is 1.15. The best option always competes.
    double gate = bestDanger * (1 + MoveConfig.HOPP_TOL) + MoveConfig.HOPP_TOL_ABS;
    // The soft form trades surprisal against danger; any other form maximizes surprisal alone,
    // with danger deciding only near-ties.
    int rel = MoveConfig.HOPP_FORM == MoveConfig.HOPP_SOFT ? 1 : 0;
    int pick = best;
    double pickScore = Double.NEGATIVE_INFINITY;
    int cand = 0;
    for (int k = 0; k < N_OPT; k++) {
      int o = rank[k];
      if (!eligible[o] || !(optDanger[o] <= gate || o == best)) {
        hoppH[o] = Double.NaN;
        continue;
      }
      cand++;
      double h = 0;
      // An option whose hull never touched the wave gets surprisal 0.
      if (hullTouched[o]) {
        double lo = wave.gf(hullLo[o]), hi = wave.gf(hullHi[o]);
        if (lo > hi) { double t = lo; lo = hi; hi = t; }
        double num = 0;
        for (int c = 0; c < DangerProfile.ENS_K; c++) {
          if (!hoppComp(prof, c)) continue;
          num += ensInForce[c] * prof.compMass(c, lo, hi, MoveConfig.FLOOR);
        }
        // p is the weighted visit mass over the option's interval, normalized by activeW; low p
        // means a rarely visited interval and so a high H.
        double p = num / activeW;
        if (p < 0) p = 0;
        h = -Math.log(p + MoveConfig.HOPP_EPS);
      }
      hoppH[o] = h;
      // Soft example: with mu 1, a best of 1.0, H 2.0 and a danger of 1.1, the score is 2.0 − 1.1
      // = 0.9.
      double score = rel != 0 ? muH * bestDanger * h - optDanger[o] : h;
      // Near-equal scores fall back to the lower danger.
      if (score > pickScore + 1e-12
          || (score >= pickScore - 1e-12 && optDanger[o] < optDanger[pick])) {
        pickScore = score;
        pick = o;
      }
    }
    lastHoppCand = cand;
    return pick;
  }

  /** Component usable for the surprisal: a visit component, enabled in the
   *  mask, not in state 3 for this profile, and with positive weight. */
  private boolean hoppComp(DangerProfile prof, int c) {
    // A component counts only if it is a visit component, enabled in the mask, not UNIFORM in this
    // profile, and weighted above zero.
    return DangerProfile.isVisit(c)
        && (ensMask & (1 << c)) != 0
        && prof.compState[c] != DangerProfile.UNIFORM
        && ensInForce[c] > 0;
  }

  /**
   * @return the cheapest eligible option of the required kind within the
   *     danger margin, or -1 to keep the argmin winner.
   */
  private int regimePick(double bestDanger) {
    // The guard is bestDanger × (1 + REGIME_MARGIN) + REGIME_MARGIN_ABS; a candidate above it
    // never overrides.
    if (bestDanger == Double.POSITIVE_INFINITY) return -1;
    double guard = bestDanger + MoveConfig.REGIME_MARGIN * bestDanger
        + MoveConfig.REGIME_MARGIN_ABS;
    boolean wantStop = false;
    int wantDir = 0;
    if (regime == MoveConfig.REGIME_STOP_GO) {
      // In non-stop phases wantDir stays 0, so either full-speed orbit qualifies.
      wantStop = stopPhase; // stop on alternate waves
    } else {
      // Keep the boundary direction early in the flight, reverse late.
      double tti = surf1.ticksToReach(curX, curY, now);
      // Early in the flight the wanted direction is -reverseTo, the direction held at the
      // boundary; once the time to impact drops to LATE_REVERSE_TTI or below it is reverseTo.
      wantDir = tti > MoveConfig.LATE_REVERSE_TTI ? -reverseTo : reverseTo;
    }
    int best = -1;
    double bd = Double.POSITIVE_INFINITY;
    for (int o = 0; o < N_OPT; o++) {
      if (!eligible[o]) continue;
      if (optDanger[o] > guard) continue;
      // Only the plain stop or the full-speed orbit options qualify; slow and reversal options
      // never satisfy the regime.
      boolean ok = wantStop ? o == OPT_STOP
          : (o == OPT_CW || o == OPT_CCW)
              && (wantDir == 0 || OPT_DIR[o] == wantDir);
      if (!ok) continue;
      if (optDanger[o] < bd) { bd = optDanger[o]; best = o; }
    }
    return best;
  }

  /**
   * Model lookup count at the end of the last account(), used to report per-call lookups.
   */
  private int lookupsSeen;

  /**
   * Set by warmUp() or roundStart(), so the warm-up runs at most once per instance.
   */
  private boolean warmedUp;
  public long warmUpNs;

  // Per-move deadline (set per move()).
  private long tickDeadline = Long.MAX_VALUE;
  /**
   * Set when move() found itself past the tick deadline before evaluating.
   */
  public boolean budgetTrip;

  /**
   * Metrics instance that the ids below were registered with; while it is null every metric update
   * is skipped.
   */
  private Metrics metrics;
  /**
   * Ids returned by metrics.register; they are valid only for the instance stored in metrics.
   */
  private int mNsSum;
  private int mNsMax;
  private int mAntiRam;
  private int mSurfTicks;
  private int mSecondDropped;
  private int mOver600;
  private int mOver900;
  private int mDist;
  private int mCalibN;
  private int mCalibPred;
  private int mCalibHits;
  private int mShadowMass;
  private int mShadowViol;
  private int mShadowCollOut;
  private int mFlatTicks;
  private int mRegimeOverrides;
  private int mBudgetMove;
  private int mBudgetShadow;
  private int mFlatWeight;
  private int mDistFar;
  private int mOptCapTicks, mOptCapRev, mOptCapCont;
  private int mPredBoundaries, mPredChanged, mPredChangedBoundary;
  private int mBestRawSum, mBestRawBoundarySum, mPredTermSum;
  private int mHoppEvals, mHoppGated, mHoppChanged;
  private int mHoppBoundaries, mHoppChangedBoundary;
  private int mHoppSurchargeSum, mHoppSurchargeRelSum, mHoppHChosenSum;
  private int mHoppHRawSum, mHoppCandSum, mHoppNsSum;
}
