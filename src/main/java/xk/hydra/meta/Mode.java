package xk.hydra.meta;

/**
 * Hydra's behavioral-mode vector: the movement regime, the gun power policy, a set of flags and the
 * classified enemy gun and movement contexts.
 */
public final class Mode {

    // === MOVEMENT REGIME ===
    public static final int SURF = 0;
    public static final int FLATTEN = 1;
    public static final int STOP_GO = 2;
    public static final int LATE_REVERSE = 3;
    /** Number of regimes. */
    public static final int REGIMES = 4;
    /** Labels for {@link #regime}, indexed by the regime constants above. */
    public static final String[] REGIME_NAMES = {"surf", "flatten", "stopGo", "lateRev"};

    // === GUN POWER POLICY ===
    public static final int POWER_EV = 0;
    public static final int POWER_ANTI_SHIELD = 1;
    public static final int POWER_HIGH = 2;
    /** Number of power policies. */
    public static final int POWERS = 3;
    /** Labels for {@link #powerPolicy}, indexed by the power constants above. */
    public static final String[] POWER_NAMES = {"ev", "antiShield", "high"};

    // === ENEMY GUN — gunCtx ===
    public static final int GUN_UNKNOWN = 0;
    public static final int GUN_SIMPLE = 1;
    public static final int GUN_LEARNING = 2;
    public static final int GUN_STATISTICAL = 3;
    public static final int GUN_CTX = 4;
    /** Labels for {@link #gunCtx}, indexed by the gun constants above. */
    public static final String[] GUN_CTX_NAMES = {"unknown", "simple", "learning", "statistical"};

    // === ENEMY MOVEMENT — moveCtx ===
    public static final int MOVE_UNKNOWN = 0;
    public static final int MOVE_STATIONARY = 1;
    public static final int MOVE_REGULAR = 2;
    public static final int MOVE_IRREGULAR = 3;
    public static final int MOVE_RAMMER = 4;
    public static final int MOVE_MIRROR = 5;
    public static final int MOVE_CTX = 6;
    /** Labels for {@link #moveCtx}, indexed by the movement constants above. */
    public static final String[] MOVE_CTX_NAMES = {"unknown", "stationary", "regular", "irregular", "rammer", "mirror"};

    // === THE VECTOR === (default = all axes at base state)
    public int regime = SURF;
    public int powerPolicy = POWER_EV;
    public boolean shield;    // enemy-shield evidence
    public boolean antiRam;   // enemy-collision evidence
    public boolean aimCycle;
    public boolean learning;
    public int gunCtx = GUN_UNKNOWN;
    public int moveCtx = MOVE_UNKNOWN;

    public void reset() {
        regime = SURF;
        powerPolicy = POWER_EV;
        shield = false;
        antiRam = false;
        aimCycle = false;
        learning = false;
        gunCtx = GUN_UNKNOWN;
        moveCtx = MOVE_UNKNOWN;
    }

    public void copy(Mode other) {
        regime = other.regime;
        powerPolicy = other.powerPolicy;
        shield = other.shield;
        antiRam = other.antiRam;
        aimCycle = other.aimCycle;
        learning = other.learning;
        gunCtx = other.gunCtx;
        moveCtx = other.moveCtx;
    }

    /** The movement regime's label. */
    public String regimeName() {
        return REGIME_NAMES[regime];
    }

    /** The gun power policy's label. */
    public String powerName() {
        return POWER_NAMES[powerPolicy];
    }

    /** Compact status line. */
    @Override
    public String toString() {
        return "regime=" + regimeName() + " power=" + powerName() + " shield=" + shield
            + " antiRam=" + antiRam + " cycle=" + aimCycle + " learning=" + learning
            + " gunCtx=" + GUN_CTX_NAMES[gunCtx] + " moveCtx=" + MOVE_CTX_NAMES[moveCtx];
    }
}
