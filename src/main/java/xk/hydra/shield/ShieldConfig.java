/*
 * Holds the shield tunables as public static fields grouped by concern: switches and tracing,
 * bullet powers and energy, tolerances, fire scheduling, intercept search, shift sizes,
 * parked-enemy handling, movement distances, and evidence-based stance selection. None is final,
 * so any code can reassign one at run time and every reader sees the change. They act as shared
 * global state rather than constants.
 */
package xk.hydra.shield;

/** Shield tunables. */
public final class ShieldConfig {
    private ShieldConfig() {}

    /**
     * Every forcing, debug, metrics and trace switch starts false, so the defaults run with all of
     * them off.
     */
    public static boolean FORCE = false;
    public static boolean FORCE_ALWAYS = false;
    public static boolean DEBUG = false;
    public static boolean FULL_METRICS = false;
    public static boolean TRACE = false;
    public static int TRACE_LEN = 120;


    /**
     * Candidate bullet powers: four values in ascending order, from 0.1 to 0.45.
     */
    public static double[] POWERS = {0.1, 0.2, 0.3, 0.45};

    /**
     * Defaults to zero, below every entry of POWERS.
     */
    public static double HEAVY_POWER = 0.0;
    public static double MIN_WAVE_WEIGHT = 0.5;

    public static double ENERGY_RESERVE = 1.0;

    /**
     * The two width bounds span four orders of magnitude: GOOD_WIDTH is 10,000 times MIN_WIDTH.
     */
    public static double GOOD_WIDTH = 0.02, MIN_WIDTH = 2e-6;
    /**
     * The heading tolerance runs from 1e-7 to 0.02; HEADING_TOL_MIN must stay below
     * HEADING_TOL_MAX for that range to be non-empty.
     */
    public static double HEADING_TOL_MIN = 1e-7;
    public static double HEADING_TOL_MAX = 0.02;

    public static boolean OFFSET_MODEL = true;

    public static boolean REPREDICT = true;

    public static double OUTLIER_TOL = 0.004;   // rad; escalate when exceeded

    public static double INLIER_RATE = 0.3;
    public static double ERR_WEIGHT = 50.0;
    public static double BIAS_MAX = 0.1;
    public static double BIAS_RATE = 1.0;

    // ---- fire scheduling ----

    public static int UNCONFIRMED_RESERVE = 4;
    /**
     * UNCONFIRMED_RESERVE is four times this value, 4 against 1.
     */
    public static int CONFIRMED_RESERVE = 1;
    public static int MAX_FIRE_DELAY = 70;

    /**
     * SCAN_BUDGET_STILL is three times SCAN_BUDGET, 12 against 4.
     */
    public static int SCAN_BUDGET = 4;

    public static int SCAN_BUDGET_STILL = 12;

    // ---- multi-mode intercept search ----

    public static int SCAN_RANGE = 40;

    /**
     * One fifth of SCAN_RANGE, 8 against 40.
     */
    public static int SCAN_RANGE_ALT = 8;

    // ---- interception ----

    public static double SHIFT_MIN = 3.0;
    /**
     * SHIFT_MIN must not exceed SHIFT_MAX for the 3 to 8 range to hold.
     */
    public static double SHIFT_MAX = 8.0;

    public static double SHIFT_PER_PX = 0.025;
    public static boolean SMALL_SHIFT = true;
    public static double SHIFT_BASE = 1.0;

    public static double SHIFT_TOL_K = 3.0;
    public static double SHIFT_GF_MAX = 8e-3;

    public static double SHIFT_FLOOR = 0.75;

    public static double MIN_FIRE_OFFSET = 1.0;
    public static double THREAT_SLACK = 3.0;

    // ---- parked-enemy cases ----

    public static boolean STILL = true;
    public static double STILL_LAT = 0.05;
    public static double STILL_OFFSET = 0.1;
    public static double STILL_TOL_PX = 2500;
    public static double STILL_OFFSET_MAX = 0.6;
    public static boolean STILL_DODGE = false;
    public static int STILL_PASS_GUARD = 1;

    /**
     * A band 60 px wide, from 110 to 170; STILL_NEAR must stay below STILL_FAR.
     */
    public static double STILL_NEAR = 110, STILL_FAR = 170;

    public static boolean STILL_EARLY = true;

    public static double STILL_EARLY_WIDTH = 1e-5;

    // ---- movement ----

    public static double DODGE_LAT = 36.0;
    public static double ALIGN_MIN_C = 0.6;
    public static double WALL_MARGIN = 22.0;
    /**
     * NEAR and FAR give a band from 190 to 280, 90 px wide; CLOSE_GUN at 130 lies below it.
     */
    public static double NEAR = 190.0;
    public static double FAR = 280.0;
    public static double CLOSE_GUN = 130.0;
    public static int LOOP_SHOTS = 3;
    public static int HOLD_TICKS = 30;
    public static boolean STANCE_INWARD = false;
    public static double STANCE_INWARD_MARGIN = 40.0;
    public static double RETREAT_FLIGHT = 0.0;
    public static double RETREAT_FLIGHT_HYST = 3.0;

    public static boolean NORMAL_WAIT_FIRST = true;

    public static boolean INTERLEAVE = true;
    public static int INTERLEAVE_STREAK = 5;

    /**
     * EARLY_WIDTH is 400 times STILL_EARLY_WIDTH, 0.004 against 1e-5.
     */
    public static double EARLY_WIDTH = 0.004;
    public static int SHIFT_TICKS = 5;
    public static int IDLE_TICKS = 60;
    public static int FORCE_TICKS = 150;


    /**
     * The probe, restart and drift counts all default to zero.
     */
    public static int EST_PROBE_ICPT = 0, EST_PROBE_HITS = 0;
    public static int EST_RESTART_ICPT = 0, EST_RESTART_HITS = 0;
    public static int DRIFT_HITS = 0;

    public static int NORMAL_SHOT_INTERVAL = 16;

    public static boolean NORMAL_POWER_RELEASE = false;

    // ---- evidence-based stance selection ----

    public static double MIN_POWER = 1.0;
    public static int MIN_SAMPLES = 20;
    public static double GIVE_UP_FAIL_RATE = 0.25;
    public static double SIMPLE_AIM_TOL = 0.001;
    public static int MIN_REVEALED = 3;

    public static double MIN_SIMPLE_SHARE = 0.6;


    /**
     * Sits above both EV_PRIOR_SURF at 0.08 and the 0.03 floor in EV_RETRY_MIN_SURF.
     */
    public static double DEFAULT_SURFER_HIT_RATE = 0.12;


    // EV in damage per shot.
    public static double OPPORTUNITY_COST = 0.3;

    public static double EV_THRESHOLD = 0;

    public static boolean EVIDENCE = true;

    /**
     * The shield prior of 0.02 carries a weight of 20, while the surf prior of 0.08 below carries
     * 40, twice as much.
     */
    public static double EV_PRIOR_SHIELD = 0.02;
    /** Prior weight in stance-shot equivalents. */
    public static double EV_PRIOR_SHIELD_N = 20.0;

    public static double EV_PRIOR_SURF = 0.08;
    public static double EV_PRIOR_SURF_N = 40;
    public static double EV_DECAY = 0.97;
    public static double EV_FACTOR = 1;
    public static int EV_RETRY_MIN_INTERCEPTS = 10;

    public static int EV_TRIAL_HITS = 6;

    public static double EV_TRIAL_ERR = 0.002;

    public static int EV_TRIAL_BAD = 2;
    public static int EV_SHIELDER_SHOTS = 3;
    public static int EV_POWER_SHOTS = 8;

    /**
     * Lower than MIN_SIMPLE_SHARE, 0.5 against 0.6.
     */
    public static double EV_RETRY_MIN_SHARE = 0.5;

    /** Minimum surfer hit rate before shielding may be retried. */
    public static double EV_RETRY_MIN_SURF = 0.03;

}
