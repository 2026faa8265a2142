/*
 * Computes six candidate firing angles at a moving target. Each is an absolute bearing from
 * atan2(dx, dy), so zero points along +y and angles grow toward +x. aim fills the caller's array
 * at fixed slot indexes, with one predictor per slot: a direct bearing, wall-clipped linear and
 * circular simulations, a closed-form linear solve, and an unclipped circular simulation. The
 * simulations step the target one tick at a time until a bullet at a fixed speed per tick would
 * have covered the distance, capped at 120 ticks.
 */
package xk.hydra.ram;

import xk.hydra.core.Field;

/**
 * The candidate aim functions, pure compute. {@link #aim} writes all aims into
 * the caller-owned {@code out} array and allocates nothing.
 */
public final class RamAims {

    private RamAims() {}

    /**
     * Slot indexes into the aim output array. They run 0 to N-1, and NAMES gives one label per
     * slot in the same order, so adding a slot means updating all three together.
     */
    public static final int HOT = 0, LIN11 = 1, LIN_REAL = 2, CIRC11 = 3, LIN11_NEXT = 4, CIRC11_LONG = 5;
    public static final int N = 6;
    public static final String[] NAMES = {"hot", "lin11", "linReal", "circ11", "lin11next", "circ11long"};
    public static final double SPEED11 = 11.0;

    private static final int MAX_ITER = 120;     // cap on simulated ticks per prediction

    /**
     * Writes all candidate aims from the source position to the target at the
     * given pose into {@code out}.
     */
    public static void aim(double srcX, double srcY, double tx, double ty,
                            double heading, double vel, double omega, double bulletSpeed,
                            double[] out) {
        // out must hold at least N entries or an ArrayIndexOutOfBoundsException is thrown; only
        // these six slots are written.
        out[HOT] = Math.atan2(tx - srcX, ty - srcY);
        out[LIN11] = linear(srcX, srcY, tx, ty, heading, vel, SPEED11);
        out[LIN_REAL] = linear(srcX, srcY, tx, ty, heading, vel, bulletSpeed);
        out[CIRC11] = circular(srcX, srcY, tx, ty, heading, vel, omega, SPEED11);
        // Passes the heading one turn step ahead into the closed-form solver, so this slot aims as
        // if the target had already turned once.
        out[LIN11_NEXT] = linearClosed(srcX, srcY, tx, ty, heading + omega, vel, SPEED11);
        out[CIRC11_LONG] = circularLong(srcX, srcY, tx, ty, heading, vel, omega, SPEED11);
    }

    /**
     * Circular prediction without wall clipping: the target keeps turning
     * until the bullet's travel reaches its predicted position.
     */
    public static double circularLong(double srcX, double srcY, double tx, double ty,
                                       double heading, double vel, double omega, double speed) {
        double x = tx, y = ty, h = heading;
        double travel = 0;
        int i = 0;
        // The do-while always advances at least one tick, so even a target already within one tick
        // of travel is aimed at its one-tick-ahead position.
        do {
            travel += speed;
            x += vel * Math.sin(h);
            y += vel * Math.cos(h);
            h += omega;
            i++;
        } while (i < MAX_ITER && travel < dist(srcX, srcY, x, y));
        return Math.atan2(x - srcX, y - srcY);
    }

    /** Closed-form linear aim: constant velocity, no walls. */
    public static double linearClosed(double srcX, double srcY, double tx, double ty,
                                       double heading, double vel, double speed) {
        double base = Math.atan2(tx - srcX, ty - srcY);
        // Law of sines: lateral speed over bullet speed gives the sine of the lead angle. For
        // example, vel 8 moving perpendicular to the line of fire with speed 11 gives r about
        // 0.727 and a lead of about 47 degrees.
        double r = vel * Math.sin(heading - base) / speed;
        // Clamps r into [-1, 1] so asin never returns NaN when the target outruns the bullet; the
        // lead then saturates at 90 degrees off the base bearing.
        double theta = r > 1 ? 1 : (r < -1 ? -1 : r);
        return base + Math.asin(theta);
    }

    /**
     * Steps the target at constant velocity until tick count times speed reaches the distance. It
     * stops early at the first step that leaves the box lying 18 px inside the field edges,
     * pinning that point onto the box.
     */
    public static double linear(double srcX, double srcY, double tx, double ty,
                                 double heading, double vel, double speed) {
        double vx = vel * Math.sin(heading), vy = vel * Math.cos(heading);
        double maxX = Field.W - 18, maxY = Field.H - 18;
        double x = tx, y = ty;
        int i = 0;
        // ++i starts the count at 1, so if one tick of travel already covers the current distance,
        // the target's current position is returned unmoved.
        while (++i < MAX_ITER && i * speed < dist(srcX, srcY, x, y)) {
            x += vx; y += vy;
            if (x < 18 || x > maxX || y < 18 || y > maxY) {
                x = x < 18 ? 18 : x > maxX ? maxX : x;
                y = y < 18 ? 18 : y > maxY ? maxY : y;
                break;
            }
        }
        return Math.atan2(x - srcX, y - srcY);
    }

    /**
     * Uses the same loop and wall pinning as linear, but rotates the heading by turnRate after
     * each step so the path traces an arc.
     */
    public static double circular(double srcX, double srcY, double tx, double ty,
                                   double heading, double vel, double turnRate, double speed) {
        double maxX = Field.W - 18, maxY = Field.H - 18;
        double x = tx, y = ty, h = heading;
        int i = 0;
        while (++i < MAX_ITER && i * speed < dist(srcX, srcY, x, y)) {
            x += vel * Math.sin(h);
            y += vel * Math.cos(h);
            h += turnRate;
            if (x < 18 || x > maxX || y < 18 || y > maxY) {
                x = x < 18 ? 18 : x > maxX ? maxX : x;
                y = y < 18 ? 18 : y > maxY ? maxY : y;
                break;
            }
        }
        return Math.atan2(x - srcX, y - srcY);
    }

    private static double dist(double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        return Math.sqrt(dx * dx + dy * dy);
    }
}
