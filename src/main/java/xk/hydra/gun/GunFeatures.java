package xk.hydra.gun;

import xk.hydra.core.Field;
import xk.hydra.core.Phys;
import xk.hydra.state.Situation;

/**
 * Predictive features for the gun, each scaled into [0, 1].
 *
 * <p>The first 11 entries are copied unchanged from the situation's own
 * feature vector; the rest are derived here.</p>
 */
public final class GunFeatures {

    public static final int SINCE_STOP = 11;   // ticks since decel-or-stop, /flight
    public static final int MOVED8 = 12;      // travel over last 8 ticks, /64
    public static final int MOVED32 = 13;     // travel over last 32 ticks, /256
    public static final int SPEED = 14;       // |targetV| / 8
    public static final int WALL_AHEAD = 15;
    public static final int WALL_BEHIND = 16; // wall range along the travel direction / (10*flight)
    public static final int TRAVEL_LAT = 17;  // direction-indexed lateral travel vs subject's bearing
    public static final int TRAVEL_ADV = 18;  // direction-indexed advancing travel vs subject's bearing
    public static final int TURN_RATE = 19;   // orbit-signed turn rate

    public static final int DIMS = 20;
    public static final double WALL_RANGE = 1.25;
    public static final String[] NAMES = {
            "dist", "flight", "latVel", "advVel", "accel", "sinceDir", "sinceDecel",
            "wallFwd", "wallBack", "moved16", "power", "sinceStop", "moved8", "moved32",
            "speed", "wallAhead", "wallBehind", "travelLat", "travelAdv", "turnRate"
    };

    private GunFeatures() {}

    /** Fill {@code f[0..DIMS)} from the situation. {@code turn} is the
     *  target's turn rate, scaled by the maximum turn rate. */
    public static void fill(Situation s, double turn, double[] f) {
        System.arraycopy(s.f, 0, f, 0, SINCE_STOP);
        double flight = s.flight > 1 ? s.flight : 1;
        f[SINCE_STOP] = clamp01(s.sinceStop / flight);
        f[MOVED8] = clamp01(s.moved8 / 64.0);
        f[MOVED32] = clamp01(s.moved32 / 256.0);
        f[SPEED] = clamp01(Math.abs(s.targetV) / 8.0);

        // wall ranges ahead of and behind the direction of travel
        double fwd = s.targetV < 0 ? s.targetH + Math.PI : s.targetH;
        double cap = 10.0 * flight;
        f[WALL_AHEAD] = clamp01(ray(s.targetX, s.targetY, fwd) / cap);
        f[WALL_BEHIND] = clamp01(ray(s.targetX, s.targetY, fwd + Math.PI) / cap);

        // direction-indexed travel relative to the subject's bearing from us
        double rel = fwd - s.directAngle;
        f[TRAVEL_LAT] = clamp01((s.dir * Math.sin(rel) + 1) * 0.5);
        f[TRAVEL_ADV] = clamp01((1 - Math.cos(rel)) * 0.5);

        f[TURN_RATE] = clamp01((s.dir * turn / Phys.MAX_TURN_RATE + 1) * 0.5);
    }

    /** Distance to the field walls along a ray from (px,py) at absolute angle
     *  {@code ang}, 18-px margin. */
    static double ray(double px, double py, double ang) {
        double s = Math.sin(ang), c = Math.cos(ang);
        double d = 2000;
        if (s > 1e-6) d = Math.min(d, (Field.W - 18 - px) / s);
        else if (s < -1e-6) d = Math.min(d, (18 - px) / s);
        if (c > 1e-6) d = Math.min(d, (Field.H - 18 - py) / c);
        else if (c < -1e-6) d = Math.min(d, (18 - py) / c);
        return d > 0 ? d : 0;
    }

    private static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}
