package xk.hydra.ram;

/**
 * Ram tunables in one flat place.
 */
public final class RamConfig {

    private RamConfig() {}

    // ---- bunching law (detune as a function of skeleton correlation) ----
    /** Mean detune at correlation 0. */
    public static double LAW_THETA0 = 1.5;
    /** Corner-distance that adds the full width. */
    public static double LAW_THETA_PX = 400.0;
    public static double LAW_THETA_MIN = 0.7;

    /** Mean detune at correlation 1. */
    public static double LAW_THETA_MAX = 1.5;

    public static double SLOW_VEL = 4.0;

    public static boolean USE_SLOW = false;

    // ---- flee: stand in front and move away along the aim axis ----
    public static boolean USE_FLEE = true;

    public static double FLEE_THETA = 0.5;

    // ---- planner ----
    /** Ticks from bullet fire to the host wave launch. */
    public static int FREE_TICKS = 12;
    /** Last tick of the first dodge. */
    public static int MAX_FIRST_TICKS = 20;
    /** Last tick at/after which the moving wave cannot threaten us again (beyond SECOND_PX). */
    public static int MAX_SECOND_TICKS = 18;
    /** Distance from the launch point past which a single dodge suffices. */
    public static double SECOND_PX = 36.0;
    /** Must-hit room past the fixed worst-case delay. */
    public static int SECOND_SLACK = 2;
    /** Beam-search width over per-tick (angle, accel). */
    public static int BEAM = 5;
    /** Emit a detectably anomalous path (a brief unscheduled accel-flip then back). */
    public static boolean TAIL = false;

    public static int TAIL_TICKS = 12;

    // ---- prediction ----
    /** Gaussian width of the mid-curve score. */
    public static double LINE_SIGMA = 4.0;
    // ---- pursuit-posture scheduling ----
    /** Re-evaluate pursuit against the gun's current exact hit rate. */
    public static boolean ADAPT_PURSUIT = true;

    /** EMA rate of the measured per-pursuit unrevealed-miss rate. */
    public static double PURSUIT_EMA = 0.02;

    public static double PURSUIT_MARGIN = 0.005;
    /** Force a pursuit posture 0..2 (0 rest, 1 circ60, 2 circ90); -1 = FSM default. */
    public static int PURSUIT_FIXED = -1;


    // ---- collision-aware planner ----
    public static boolean COLLISIONS = true;

    public static double CONTACT_COST = 10.0;

    public static double WALL_HIT_COST = 10.0;

    /** Discount on future-position lumps. */
    public static double FUTURE_WEIGHT = 1.0;

    /** Penalize plans leaving us immobile out to this many ticks. */
    public static int FIRE_SOON_TICKS = 5;
    // ---- future-position evidence: where we will be when the bullet arrives ----
    public static double[] FUTURE_DIST = {40.0, 80.0, 125.0, 175.0, 250.0, 400.0};

    public static double[] FUTURE_RATE = {0.7, 0.3, 0.1, 0.05, 0.03, 0.02};

    public static boolean LEARN_FUTURE = false;

    public static double FUTURE_PRIOR_N = 20.0;

    public static boolean SECOND_FLEE = false;

    // ---- revealed solution selection ----
    public static double WALL_END_PX = 0.0;

    public static double WALL_END_COST = 0.0;

    public static double REVERSAL_PENALTY = 0.02;

    public static double REVERSAL_ABS = 0.05;

    public static double MATCH_HALF_WIDTHS = 0.5;

    // ---- stance setup (tactics only) ----
    /** Match-stat weighting rate. */
    public static double WEIGHT_TEMP = 0.05;

    /** Prior pseudocounts in match-width units (higher = more confidence early). */
    public static double PRIOR_MATCH = 3.0;

    public static double PRIOR_REVEALED = 4.0;

    // ---- master ----
    public static boolean ENABLED = true;

    /** Live compute ceiling per planning attempt. */
    public static long PLAN_BUDGET_NS = 350_000L;

    public static int WARMUP_REPS = 400;

    public static long WARMUP_NS = 25_000_000L;

}
