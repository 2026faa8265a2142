/*
 * Holds movement tuning values as public static fields, grouped by feature: distancing and walls,
 * anti-ram, nearest-neighbour profile, flattener, visit-weight selection, ensemble, adaptive
 * distancing, bullet shadows, regimes, risk terms and path search. Apart from the final mode,
 * regime and HOPP constant groups, every field can be reassigned at runtime. Array elements can
 * also be changed in place, and every reader sees the change because nothing is copied here.
 * setRegime is the only method, and it keeps REGIME within the four defined regimes.
 */
package xk.hydra.move;

/**
 * Tunable movement settings.
 */
public final class MoveConfig {

    /**
     * The private constructor blocks instantiation, so values are reached only through the class
     * name.
     */
    private MoveConfig() {}

    public static long DEBUG_SLOW_NS = 0;

    public static long WARMUP_NS = 12_000_000L;

    /**
     * Distancing and walls.
     */
    public static double PREFERRED_DISTANCE = 460, DISTANCE_GAIN_PX = 250;
    /**
     * 0.70 radians is about 40.1°, so the retreat limit is wider than the approach limit.
     */
    public static double MAX_APPROACH_ANGLE = 0.45 /* ≈25.8° */, MAX_RETREAT_ANGLE = 0.70;
    public static double WALL_STICK = 140, WALL_MARGIN = 24;
    public static double WALL_STOP = 18.5;

    public static int SKIP_SAFE_TICKS = 1;

    public static double SLOW_VEL = 4.0;
    public static boolean USE_SLOW_OPTIONS = true;

    /**
     * Anti-ram.
     */
    public static double ANTI_RAM_DISTANCE = 200.0;
    public static double ANTI_RAM_ADV_VEL = 2.0, ANTI_RAM_ANGLE = 0.6 /* ≈34° */, ANTI_RAM_RISK = 2.0;

    /**
     * Nearest-neighbour profile.
     */
    public static double[] FEATURE_WEIGHTS = {2, 1, 5, 2.5, 3, 2, 2.5, 3, 1.5, 1.5, 1.0};
    /**
     * WINDOWS and WINDOW_WEIGHTS each hold three entries; the last window is Integer.MAX_VALUE,
     * the largest int value.
     */
    public static int[] WINDOWS = {40, 250, Integer.MAX_VALUE};
    public static double[] WINDOW_WEIGHTS = {1, 1, 1};
    public static int K_MAX = 80;
    public static double K_FACTOR = 2, KNN_DIST_EPS = 0.1;

    public static double BW_FACTOR = 1.0, MIN_BANDWIDTH = 0.03;
    public static int GF_BINS = 127;

    public static double PRIOR_WEIGHT = 1.0, PRIOR_N = 2.0, PRIOR_HEADON_SHARE = 0.6, FLOOR = 0.02;

    public static double HOT_SHARE = 0.0, COLLISION_WEIGHT = 1;

    /**
     * Flattener modes and switching thresholds.
     */
    public static final int FLATTENER_OFF = 0, FLATTENER_AUTO = 1, FLATTENER_ON = 2;
    /**
     * Starts at FLATTENER_AUTO, which is 1; the three mode constants are 0, 1 and 2.
     */
    public static int FLATTENER_MODE = FLATTENER_AUTO;
    public static double FLATTENER_WEIGHT = 0.5;
    /**
     * The switch-on hit rate, 0.09, sits above the switch-off rate, 0.07; DIST_ON_HIT_RATE and
     * DIST_OFF_HIT_RATE below keep the same ordering, 0.07 over 0.05.
     */
    public static double FLATTENER_ON_HIT_RATE = 0.09, FLATTENER_OFF_HIT_RATE = 0.07;
    public static int FLATTENER_WINDOW = 80, FLATTENER_MIN_N = 25;
    public static double FLATTENER_MIN_DIST = 200;

    /**
     * Visit-weight selection.
     */
    public static boolean SEL_ENABLED = true;
    /**
     * Six candidate weights from 0 to 4; SEL_START_WEIGHT, 1.0, equals the entry at index 3.
     */
    public static double[] SEL_WEIGHTS = {0, 0.25, 0.5, 1, 2, 4};
    public static double SEL_START_WEIGHT = 1.0;
    public static int SEL_MIN_HITS = 20;
    public static double SEL_MARGIN = 0.005;

    public static boolean SEL_EARLY = false, HIT_VISITS = true, LEARN_STANCE_WAVES = false;

    /**
     * Component ensemble.
     */
    public static boolean ENS_ENABLED = true;
    public static double ENS_ETA = 0.03;
    public static boolean ENS_HOT = true, ENS_CLASSIC = true;

    public static boolean ENS_VIRTUAL = false;
    public static int ENS_VIRTUAL_STEP = 2, ENS_VIRTUAL_WINDOW = 3000;

    /**
     * Each view array has eleven entries, the same length as FEATURE_WEIGHTS.
     */
    public static double[] ENS_VIEW_HL = {0, 2, 5, 0, 0, 0, 0, 0, 0, 0, 0};
    public static double[] ENS_VIEW_VA = {0, 2, 5, 0, 3, 0, 0, 3, 0, 0, 0};
    public static double[] ENS_VIEW_VT = {0, 2, 5, 0, 0, 3, 3, 0, 0, 2, 0};
    public static double[] ENS_VIEW_VW = {0, 1, 4, 2, 0, 0, 0, 4, 3, 0, 0};
    public static double[] ENS_VIEW_VL = {0, 2, 5, 0, 0, 0, 0, 0, 0, 0, 0};

    public static int ENS_VIEW_WINDOW = 0;

    public static boolean VISIT_CLASSIC = false;

    /**
     * Adaptive distancing.
     */
    public static boolean DIST_ADAPT = false;
    public static double DIST_FAR_EXTRA = 60;
    public static double DIST_ON_HIT_RATE = 0.07, DIST_OFF_HIT_RATE = 0.05;
    public static double DIST_RAM_TENDENCY = 0.3;
    public static int DIST_RAM_ROUNDS = 2;

    /**
     * Bullet shadows.
     */
    public static boolean SHADOWS = true;
    public static double SHADOW_GF_LIMIT = 1.5;
    public static boolean SHADOW_EXACT = true;
    public static double SHADOW_SLACK_PX = 4.0, SHADOW_SLACK_PER_TICK = 0.5, SHADOW_SLACK_MAX = 24.0;

    /**
     * Movement regimes.
     */
    public static final int REGIME_SURF = 0, REGIME_FLATTEN = 1, REGIME_STOP_GO = 2, REGIME_LATE_REVERSE = 3;
    /**
     * Names are ordered to match the REGIME_ constants 0 to 3, so a valid REGIME value indexes its
     * name directly; for example REGIME_STOP_GO, 2, gives "stopGo".
     */
    public static final String[] REGIME_NAMES = {"surf", "flatten", "stopGo", "lateReverse"};
    public static int REGIME = REGIME_SURF;
    public static double REGIME_MARGIN = 0.15, REGIME_MARGIN_ABS = 0.02;
    public static int LATE_REVERSE_TTI = 14;

    /** Sets REGIME, falling back to REGIME_SURF for unknown values. */
    public static void setRegime(int r) {
        // Values 0 to 3 are kept as given; anything else, such as -1 or 7, stores REGIME_SURF, 0,
        // so REGIME always stays a valid index into REGIME_NAMES.
        REGIME = r >= REGIME_SURF && r <= REGIME_LATE_REVERSE ? r : REGIME_SURF;
    }

    /**
     * Risk terms.
     */
    public static double TTI_SCALE = 20, WALL_HIT_PENALTY = 10, DIST_RISK = 1, FAR_RISK = 0.05;
    public static double REVERSAL_PENALTY = 0.05;
    public static double PREDICTABILITY_WEIGHT = 0;
    public static boolean PREDICTABILITY_RELATIVE = false;

    public static double HOPP_MU = 0, HOPP_TOL = 0.1, HOPP_TOL_ABS = 0.001;
    /** HOPP_FORM values. */
    public static int HOPP_FORM = 0;
    /**
     * HOPP_FORM above starts at 0, which is HOPP_LEX.
     */
    public static final int HOPP_LEX = 0, HOPP_SOFT = 1;
    /** HOPP_GATE values. */
    public static int HOPP_GATE = 1;
    /**
     * HOPP_GATE above starts at 1, which is HOPP_GATE_VISIT.
     */
    public static final int HOPP_GATE_ALWAYS = 0, HOPP_GATE_VISIT = 1, HOPP_GATE_FLAT = 2;
    public static double HOPP_EPS = 0.001, HOPP_MIN_VISIT_SHARE = 0.15;
    public static double MIN_SURF_WEIGHT = 0.02;

    /**
     * Path search.
     */
    public static int MAX_FIRST_TICKS = 90, MAX_SECOND_TICKS = 70;
    public static int SECOND_WAVE_OPTIONS = 9;
    public static boolean SECOND_STOP = false;
    public static int SECOND_CONT = 2;
    public static boolean PLAN_REV = true, OPT_CAP = true;

    /** Planning time budgets, in nanoseconds. */
    public static long OPT_BUDGET_NS = 500_000L, SECOND_WAVE_BUDGET_NS = 400_000L, HARD_BUDGET_NS = 650_000L;
    public static int LOW_CPU_TICKS = 0;
    public static int PROFILE_REFRESH_PER_TICK = 1;

    public static double FREE_MIN_ROOM = 0.7, FREE_ROOM_RATIO = 1.5;
}
