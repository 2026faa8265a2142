package xk.hydra.meta;

import xk.hydra.move.MoveConfig;

/** Routes the movement mode axes (regime, flattener, anti-ram posture) into {@link MoveConfig}. */
public final class MoveHooks {

    /** Flattener choice for the surf regime: let the flattener run. */
    public static final int FLAT_AUTO = 0;
    /** Flattener choice for the surf regime: turn the flattener off. */
    public static final int FLAT_OFF = 1;

    /**
     * The posture state is static, so one anti-ram posture is shared by every caller in the
     * process.
     */
    private static boolean postureOn;
    // MoveConfig values in force before the anti-ram posture was applied
    private static double savedDistance;
    private static double savedRetreat;
    private static double savedAntiRam;

    private MoveHooks() {}

    /** True when movement supports regime switching. */
    public static boolean hasRegimes() { return true; }

    /** Apply a regime; the flattener choice only matters for the surf regime, all others run it. */
    public static void regime(int regime, int flatten) {
        switch (regime) {
            case Mode.FLATTEN:
                MoveConfig.setRegime(MoveConfig.REGIME_FLATTEN);
                MoveConfig.FLATTENER_MODE = MoveConfig.FLATTENER_AUTO;
                break;
            case Mode.STOP_GO:
                MoveConfig.setRegime(MoveConfig.REGIME_STOP_GO);
                MoveConfig.FLATTENER_MODE = MoveConfig.FLATTENER_AUTO;
                break;
            case Mode.LATE_REVERSE:
                MoveConfig.setRegime(MoveConfig.REGIME_LATE_REVERSE);
                MoveConfig.FLATTENER_MODE = MoveConfig.FLATTENER_AUTO;
                break;
            // Any regime value not matched above, including out-of-range ones, configures surf,
            // the same fallback effective() uses.
            default:
                MoveConfig.setRegime(MoveConfig.REGIME_SURF);
                // Only FLAT_OFF turns the flattener off; FLAT_AUTO or any other value leaves it on
                // auto.
                MoveConfig.FLATTENER_MODE = flatten == FLAT_OFF ? MoveConfig.FLATTENER_OFF : MoveConfig.FLATTENER_AUTO;
                break;
        }
    }

    /**
     * Same as regime(regime, FLAT_AUTO), so surf runs with the flattener on.
     */
    public static void regime(int regime) {
        regime(regime, FLAT_AUTO);
    }

    /** Map the raw axis value to a servable regime; anything out of range falls back to surf. */
    public static int effective(int regime) { return regime >= 0 && regime < Mode.REGIMES ? regime : Mode.SURF; }

    /** The regime movement is currently configured for. */
    public static int requested() {
        switch (MoveConfig.REGIME) {
            case MoveConfig.REGIME_FLATTEN: return Mode.FLATTEN;
            case MoveConfig.REGIME_STOP_GO: return Mode.STOP_GO;
            case MoveConfig.REGIME_LATE_REVERSE: return Mode.LATE_REVERSE;
            // Any movement regime without a Mode counterpart reads back as surf.
            default: return Mode.SURF;
        }
    }

    /** Switch the anti-ram posture on or off; switching on saves the current distances, switching off restores them. */
    public static void antiRam(boolean on) {
        // Repeated calls with the same state do nothing, so a second "on" cannot overwrite the
        // saved values with the posture values and lose the originals.
        if (on == postureOn) {
            return;
        }
        if (on) {
            savedDistance = MoveConfig.PREFERRED_DISTANCE;
            savedRetreat = MoveConfig.MAX_RETREAT_ANGLE;
            savedAntiRam = MoveConfig.ANTI_RAM_DISTANCE;
            MoveConfig.PREFERRED_DISTANCE = MetaConfig.RAM_DISTANCE;
            MoveConfig.MAX_RETREAT_ANGLE = MetaConfig.RAM_RETREAT_ANGLE;
            MoveConfig.ANTI_RAM_DISTANCE = MetaConfig.RAM_ANTI_RAM_DISTANCE;
        } else {
            MoveConfig.PREFERRED_DISTANCE = savedDistance;
            MoveConfig.MAX_RETREAT_ANGLE = savedRetreat;
            MoveConfig.ANTI_RAM_DISTANCE = savedAntiRam;
        }
        // The flag flips only after the values are swapped, and every call after it compares
        // against this new state.
        postureOn = on;
    }

    public static boolean antiRamOn() {
        return postureOn;
    }

}
