package xk.hydra.gun;

/**
 * Gun tunables.
 */
public final class GunConfig {

    private GunConfig() {}

    // ---- Fire cycle, learning, warm-up, debug ----
    /** Max |gunHeading - aim| (rad) for a planned shot to count as aligned; widened by AimCycleGunner. */
    public static double ALIGN_EPS = 1e-9;
    public static double ENERGY_RESERVE = 0.2;
    /** Aim and arm a shot only when the gun is this many ticks of cooling from firing. */
    public static int PRE_AIM_TICKS = 2;
    /** Passed waves closer than this are not learned. */
    public static double MIN_LEARN_DISTANCE = 100;
    public static long WARMUP_NS = 25_000_000L;
    public static boolean DEBUG_DUMP = false, DEBUG_PRINT = false;

    // ---- Virtual-gun scoreboard ----
    public static double VG_DECAY = 0.995, VG_REAL_WEIGHT = 2.0;
    public static double VG_PRIOR_RATE = 0.2, VG_PRIOR_N = 10;
    public static double VG_RECENT_SHARE = 0.5;
    public static double VG_HYSTERESIS_REL = 0.05, VG_HYSTERESIS_ABS = 0.005;
    /** Gun used before a distance context has evidence, and a gun to pin (null: none). */
    public static String VG_FIRST_GUN = "circ";
    public static String VG_FORCE_GUN = null;

    // ---- Gun selector (Thompson sampling per distance context) ----
    public static double SEL_CLOSE = 300, SEL_FAR = 600;
    public static double SEL_VIRTUAL_DECAY = 0.995, SEL_REAL_DECAY = 0.98;
    public static double SEL_PRIOR = 1.0;
    public static double SEL_MIN_WAVES = 20;
    public static double SEL_REAL_WEIGHT = 1.0;
    public static double SEL_INFLATION_MIN_WAVES = 10, SEL_REAL_MIN = 5, SEL_INFLATION_MAX = 0.1;

    // ---- Power selection ----
    public static double[] POWER_CANDIDATES = {0.5, 1.0, 1.5, 2.0, 2.5};
    /** > 0 forces this power. */
    public static double POWER_FIXED = 0;
    public static double POINT_BLANK_DISTANCE = 140;
    /** Resolved real shots before the EV choice replaces the cold-start rule. */
    public static int POWER_COLD_SHOTS = 10;
    public static double POWER_PRIOR_RATE = 0.2, POWER_PRIOR_N = 10;
    public static double POWER_RATE_PREDICTABLE = 0.3, POWER_RATE_RANDOM = 0.08;
    public static double EV_ALPHA = 1.0, EV_BETA = 0.05, EV_GAMMA = 0.5, EV_ENERGY_COST = 0.5;
    public static double KILL_AIR_MIN_RATE = 0.25, KILL_AIR_SHARE = 1.0;
    /** Below this own energy, power is capped at energy / LOW_ENERGY_DIV. */
    public static double LOW_ENERGY = 24.0, LOW_ENERGY_DIV = 8.0;

    // ---- kNN guess-factor guns "knn" and "knnS" (weights over GunFeatures' 20 dims; <= 0 drops one) ----
    public static double[] KNN_WEIGHTS = {2, 1, 5, 2.5, 3, 2, 2.5, 3, 1.5, 1.5, 0, 2, 1.5, 1.5, 2, 2, 1, 2, 1, 1.5};
    public static double KNN_RATIO = 10, KNN_EPS = 0.1;
    public static int KNN_K_MAX = 80;
    public static double REAL_WAVE_WEIGHT = 2.0;
    public static double[] KNNS_WEIGHTS = {2, 1, 5, 2.5, 3, 2, 2.5, 3, 1.5, 1.5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static double KNNS_RATIO = 10, KNNS_EPS = 0.1;
    public static int KNNS_K_MAX = 50;

    // ---- Play-it-forward gun "pif" ----
    public static double[] PIF_WEIGHTS = {2, 0, 5, 2.5, 3, 2, 2.5, 3, 1.5, 1.5, 0, 2, 1.5, 1.5, 2, 2, 1, 2, 1, 1.5};
    public static double PIF_RATIO = 10, PIF_EPS = 0.1;
    public static int PIF_K_MAX = 30;
    public static int PIF_MIN_ENTRIES = 30, PIF_INDEX_DELAY = 30, PIF_MAX_STEPS = 130;
    /** Time budget of one PIF aim, and its floor near the tick deadline. */
    public static long PIF_BUDGET_NS = 300_000L, PIF_MIN_BUDGET_NS = 50_000L;

    // ---- Anti-surfer gun "as" (windows and the age scale count real waves) ----
    public static double[] AS_WEIGHTS = {2, 1, 5, 2.5, 3, 2, 2.5, 3, 1.5, 1.5, 1, 2, 1.5, 1.5, 2, 2, 1, 2, 1, 1.5};
    public static int AS_SHORT_WINDOW = 40, AS_K_SHORT = 8;
    public static double AS_SHORT_WEIGHT = 1.0;
    public static int AS_LONG_WINDOW = 250, AS_K_LONG = 30;
    public static double AS_RATIO = 10, AS_EPS = 0.1;
    public static double AS_AGE_SCALE = 100;
    public static double AS_HIT_PENALTY = 0.5, AS_HIT_WIDTH = 0.1;
    public static int AS_HIT_WAVES = 5;
    public static double AS_SHOT_SCALE = 0.2;

    // ---- Mirror stack: fit, gun, own-path prediction, commits and the per-round mode choice ----
    public static boolean MIR_ENABLED = true;
    /** SelfPath modes: 0 surf, 1 linear, 2 surf closed, 3 legs. */
    public static int MIR_PATH_MODE = 0, MIR_COMMIT_PATH = 3;
    public static boolean MIR_OFFSET = true;
    public static boolean MIR_GUN_FIRES = true;
    /** Diagnostic twins and prediction study. */
    public static boolean MIR_STUDY = false;
    public static boolean MIR_COMMIT = true;
    public static int MIR_COMMIT_MARGIN = 2;
    public static int MIR_MAX_LAG = 16;
    public static double MIR_DECAY = 0.995, MIR_MIN_N = 100;
    public static double MIR_RMS_MAX = 40, MIR_R2_MIN = 0.9;
    public static double MIR_SHARE_DECAY = 0.99, MIR_GOOD_SHARE = 0.8;
    public static int MIR_LEG_MIN = 10, MIR_LEG_MAX = 30;
    public static double MIR_LEG_STOP = 0.2;
    public static int MIR_MODE_EXPLORE = 2, MIR_MODE_MIN_SURF = 2;
    public static double MIR_MODE_SKIP_SHARE = 0.7;
    public static int MIR_MODE_RECHECK = 5;
    public static double MIR_MODE_RECHECK_GAP = 0.05;
    public static int MIR_MODE_MIN_COMMITS = 3;

    // ---- Shadow aimer ----
    public static boolean SHADOW_ENABLED = true, SHADOW_SECOND = true;
    public static int SHADOW_PLAN_MODE = 1;
    public static double SHADOW_W = 1.0, SHADOW_STEP = 0.5;
    public static int SHADOW_MAX_CANDS = 9;
    public static double SHADOW_TOL = 0.1;

    // ---- Entropy re-aimer "hgun"; HGUN_MU > 0 turns it on ----
    public static double HGUN_MU = 0.0;
    /** 0 lexicographic, 1 additive. */
    public static int HGUN_FORM = 0;
    /** 0 always open, 1 open on selector inflation or a confidence gap. */
    public static int HGUN_GATE = 1;
    public static double HGUN_TOL = 0.1, HGUN_EPS = 0.001;
    public static int HGUN_SAMPLES = 21, HGUN_RECENT = 50, HGUN_MIN_N = 20;
    public static double HGUN_MIN_INFL = 0.03, HGUN_MIN_GAP = 0.05;
    public static double HGUN_HIT_WEIGHT = 2.0;
}
