package xk.hydra.core;

/** Robocode's rules: turn rates, bullet physics, energy and wall damage. */
public final class Phys {
    private Phys() {}

    /** Maximum gun turn per tick (rad). */
    public static final double GUN_TURN = Math.toRadians(20);
    /** Maximum radar turn per tick, on top of the gun (rad). */
    public static final double RADAR_TURN = Math.toRadians(45);
    /** Maximum body turn per tick, at rest (rad). */
    public static final double MAX_TURN_RATE = Math.toRadians(10);

    public static double bulletSpeed(double power) { return BulletGeom.speed(power); }

    public static double bulletDamage(double power) {
        double d = 4 * power;
        if (power > 1) d += 2 * (power - 1);
        return d;
    }

    /** Energy returned to the shooter when its bullet hits. */
    public static double hitBonus(double power) { return 3 * power; }

    public static double gunHeat(double power) { return 1 + power / 5; }

    public static double wallDamage(double velocity) { return Math.max(0, Math.abs(velocity) / 2 - 1); }

    /** Maximum escape angle for a bullet of the given speed. */
    public static double mea(double bulletSpeed) { return Math.asin(8.0 / bulletSpeed); }

    /** Distance still travelled while braking from {@code speed} to a stop (the current tick excluded). */
    public static double stopDistance(double speed) {
        double s = Math.abs(speed), total = 0;
        while (s > 0) total += (s = Math.max(s - 2, 0));
        return total;
    }

    /** Body turn limit this tick for the velocity at the start of the tick (rad). */
    public static double maxTurnRate(double velocity) {
        return Math.min(MAX_TURN_RATE, (0.4 + 0.6 * (1 - Math.abs(velocity) / 8)) * MAX_TURN_RATE);
    }
}
