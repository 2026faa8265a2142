package xk.hydra.meta;

/**
 * Tunables for the shield-aware fire policy.
 */
public final class AntiShieldConfig {
    /** Policy modes: AUTO follows the fingerprint; FORCE_ON/OFF override it. */
    public static final int AUTO = 0;
    public static final int FORCE_ON = 1;
    public static final int FORCE_OFF = 2;

    private AntiShieldConfig() {
    }

    /** Recent shield rate at or above which the policy activates. */
    public static double TRIGGER_RATE = 0.40;
    /** Minimum resolved own fires in the window before the rate is believed. */
    public static int TRIGGER_MIN_RESOLVED = 6;
    /** ... and the opponent must stand still this share of the time. */
    public static double TRIGGER_STILL_SHARE = 0.6;
    /** Rate at or below which an active policy turns off. */
    public static double RELEASE_RATE = 0.15;
    /** ...but only once the opponent's camp share drops below this. */
    public static double RELEASE_MOVING = 0.30;
    /** Lower resolved minimum once the policy has been armed this battle. */
    public static int ARMED_MIN_RESOLVED = 3;
    /** Keep an armed policy active across rounds. */
    public static boolean ARM_FOR_BATTLE = true;
    /** Camp share required for the policy to apply. */
    public static double APPLY_STILL = 0.40;

    /** Aim jitter stays within 18 px minus this margin of the target centre. */
    public static double AIM_MARGIN_PX = 6.0;
    /** Powers to pick from when no window-safe power exists and shields are beaten. */
    public static double[] PROBE_POWERS = {0.1};
    /** Shield rate at or above which probe powers are used. */
    public static double BEATEN_RATE = 0.25;
    /** Randomized hold-back before firing (turns). */
    public static int FIRE_DELAY_MAX = 3;

    /** Shield rate required to hold fire. */
    public static double HOLD_RATE = 0.7;
    /** Own energy lead over the opponent required to hold fire. */
    public static double HOLD_LEAD = 1.0;
    /** Ticks since the opponent's last aggression required to hold fire. */
    public static int PASSIVE_TICKS = 40;

    /** Spare turns added to the flight time when checking window safety. */
    public static int HEAT_SAFETY_TURNS = 2;

    /**
     * Window-safe power ladder, strongest first. A power is "safe" when
     *   1 + flightTurns(dist, speed) + HEAT_SAFETY_TURNS <= max(gunTurnsAway, 2) + 1
     */
    public static double[] WINDOW_POWERS = {3.0, 2.5, 2.0, 1.5, 1.0, 0.5, 0.3, 0.2, 0.1};

    /** Preferred distance while the opponent camps. */
    public static double CLOSE_DISTANCE = 150;

    /** Own energy below which shot power is capped. */
    public static double LOW_ENERGY = 24.0;
    /** Low-energy power ceiling is energy/DIV. */
    public static double LOW_ENERGY_DIV = 8.0;
    /** Own-energy floor kept after a shot. */
    public static double ENERGY_RESERVE = 0.2;

    public static boolean DEBUG = false;
}
