/*
 * Holds the robot's tunables as public static fields that other classes read directly: debug and
 * tracing switches, radar sweep limits, movement distances and tick counts, kNN matching
 * parameters, gun power choices, and time budgets for ticks and warm-up. None of the fields is
 * final, so any code can reassign a value at runtime and every later reader sees the new value.
 */
package xk.hydra;

/**
 * Central tunables.
 */
public final class Config {
    public static boolean TRACE = false;
    public static boolean TRACE_DEBUG = false;
    /** Debug-only on-battlefield paint. */
    public static boolean DEBUG_PAINT = false;
    /** Test-only: synthetic latency period. 0 disables. */
    public static int DEBUG_BURN_PERIOD = 0;
    public static long DEBUG_BURN_NS = 0;
    public static long DEBUG_BURN_JITTER_NS = 0;
    /** Test-only deliberate fault every Nth tick. 0 disables. */
    public static int DEBUG_FAULT_PERIOD = 0;
    public static double DEBUG_AIM_OFFSET = 0;
    public static long DEBUG_BURN_FIRST_NS = 0;
    public static boolean DEFAULT_WIRING = true;
    public static boolean PRINT_METRICS = true;

    public static double RADAR_OVERSHOOT = 2.0;
    public static double RADAR_MIN_SWEEP_PX = 16.0;
    public static double RADAR_MAX_SWEEP_PX = 36.0;
    public static int RADAR_SPIN_AGE = 2;

    public static double PREFERRED_DISTANCE = 460;
    public static double MIN_DISTANCE = 200;
    public static double ANTI_RAM_DISTANCE = 200;
    public static double WALL_STICK = 140;
    public static double WALL_MARGIN = 22;

    /** Distance error (px) that maps to one radian of attack angle. */
    public static double DISTANCE_GAIN_PX = 250;

    public static double MAX_ATTACK_ANGLE = 0.6;

    public static int REVERSE_MIN_TICKS = 25;
    public static int REVERSE_MAX_TICKS = 90;
    public static int WALL_SAFETY_TICKS = 1;

    // Matching (kNN)
    public static int[] MOVE_WINDOWS = {40, 250, Integer.MAX_VALUE};
    /**
     * One weight per entry of MOVE_WINDOWS, matched by position; both arrays hold three entries,
     * and all weights are 1 here.
     */
    public static double[] MOVE_WINDOW_WEIGHTS = {1, 1, 1};
    public static int MOVE_KNN_K = 80;
    public static double MOVE_KDE_BANDWIDTH = 0.06;
    /**
     * 127 is odd, so the bins split evenly on either side of a single middle bin at index 63.
     */
    public static int GF_BINS = 127;
    public static int PREDICTED_WAVE_TTL = 3;
    public static double ENERGY_EPS = 1e-9;

    // Gunning
    public static double GUN_POWER = 2.0;
    public static double GUN_FAIR_HIT_RATE = 0.18;
    public static double GUN_POOR_HIT_RATE = 0.13;
    public static double GUN_POWER_FAIR = 1.0;
    public static double GUN_POWER_POOR = 0.5;
    public static double GUN_POWER_MEDIUM = 1.4;
    /**
     * Seven candidates in ascending order: 0.1, then steps of 0.5 from 0.5 up to 3.0.
     */
    public static double[] POWER_CANDIDATES = {0.1, 0.5, 1.0, 1.5, 2.0, 2.5, 3.0};
    public static int GUN_KNN_K = 80;
    public static double POINT_BLANK_DISTANCE = 140;
    public static double ENERGY_RESERVE = 0.2;
    public static double LOW_ENERGY = 16;
    public static double GUN_ALIGNED_EPS = 1e-9;

    // Resource / lifecycle budgets
    public static long TICK_BUDGET_NS = 1_200_000;
    /** Slow-tick detector threshold. 0 disables. */
    public static long DEBUG_SLOW_TICK_NS = 0;
    /**
     * Read as nanoseconds, 250_000_000 is 250 ms.
     */
    public static long WARMUP_NS = 250_000_000;
    public static int WARMUP_PASSES = 3;
    /** Divisor passed to the gun warm-up. */
    public static int WARMUP_GUN_DIVISOR = 2;
    public static int WARMUP_SURF_REPS = 150;
    public static int WARMUP_PERCEPTION_TICKS = 800;

    /**
     * The private constructor stops instantiation, so the class serves only as a holder for its
     * static fields.
     */
    private Config() {}
}
