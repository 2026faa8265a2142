package xk.hydra.core;

/** Angle and geometry helpers (Robocode convention: 0 = north, clockwise positive). */
public final class U {
    private U() {}

    private static final double TWO_PI = 2 * Math.PI;

    /** Angle relative to 0, in [-PI, PI) (as Robocode's Utils.normalRelativeAngle). */
    public static double normRel(double a) {
        a %= TWO_PI;
        return a >= 0 ? (a < Math.PI ? a : a - TWO_PI) : (a >= -Math.PI ? a : a + TWO_PI);
    }

    /** Absolute angle in [0, 2PI) (as Robocode's Utils.normalAbsoluteAngle). */
    public static double normAbs(double a) {
        a %= TWO_PI;
        return a >= 0 ? a : a + TWO_PI;
    }

    public static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Absolute bearing from (x1,y1) to (x2,y2). */
    public static double bearing(double x1, double y1, double x2, double y2) {
        return Math.atan2(x2 - x1, y2 - y1);
    }

    public static double dist(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1, dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }
}
