/*
 * Judges from one observed step whether a robot may have hit a wall and which wall-damage amounts
 * fit. eval resets the public result fields and screens out steps that cannot be a wall hit. It
 * then sets the damage bounds lo and hi and collects candidate damages with prior weights through
 * candidate.
 */
package xk.hydra.state;

import robocode.Rules;

import xk.hydra.core.Phys;

/** Hypothesis counting rules for wall-contact candidates. */
public final class WallRule {

    public static final int NONE = 0;
    public static final int POSSIBLE = 1;
    public static final int CERTAIN = 2;

    public static final double EPS = 1.0e-6;
    public static final double DAMAGE_EPS = 1.0e-9;

    public static final int MAX_CAND = 3;

    private static final double[] PRIOR = {0.6, 0.25, 0.15};

    /**
     * Results of the latest eval; only the first count entries of damage and prior are meaningful.
     */
    public int verdict;
    public double lo;
    public double hi;
    public final double[] damage = new double[MAX_CAND];
    public final double[] prior = new double[MAX_CAND];
    public int count;

    public static boolean onWall(double px, double py, double w, double h) {
        return Math.abs(px - 18) < EPS || Math.abs(px - (w - 18)) < EPS
                || Math.abs(py - 18) < EPS || Math.abs(py - (h - 18)) < EPS;
    }

    /** Evaluate one transition against the given field width and height. */
    public int eval(double px, double py, double pv, double nx, double ny,
                    double heading, double ev, boolean onSurface,
                    double w, double h) {
        verdict = NONE;
        lo = 0;
        hi = 0;
        count = 0;
        double speed = Math.abs(pv);
        // Returns NONE when onSurface is set, ev is nonzero, the end point is off the wall line,
        // or speed is 1 or less.
        if (onSurface || ev != 0 || !onWall(nx, ny, w, h) || speed <= 1) {
            return verdict;
        }
        double dx = nx - px;
        double dy = ny - py;
        double delta = Math.sqrt(dx * dx + dy * dy);
        hi = Phys.wallDamage(Math.min(speed + 1.0, Rules.MAX_VELOCITY));
        lo = Phys.wallDamage(Math.max(delta, speed - 2.0));
        boolean flat = delta <= EPS && speed <= 2;
        if (flat) {
            // No movement seen: a wall hit is only possible if the next step would leave the field.
            double sign = pv > 0 ? 1.0 : -1.0;
            // The probe step uses speed + 1, signed by pv, so a robot moving backward is probed
            // behind its heading.
            double nnx = nx + sign * (speed + 1.0) * Math.sin(heading);
            double nny = ny + sign * (speed + 1.0) * Math.cos(heading);
            boolean possible = nnx < 18 - EPS || nnx > w - 18 + EPS
                    || nny < 18 - EPS || nny > h - 18 + EPS;
            if (!possible) {
                return verdict;
            }
            verdict = POSSIBLE;
            lo = 0;
        } else {
            verdict = CERTAIN;
        }
        // Candidates use wallDamage at speed + 1 capped at Rules.MAX_VELOCITY, at speed, and at
        // speed - 2 floored at 0; at speed 8 the first two both use wallDamage(8) and merge into
        // one entry with prior 0.85.
        candidate(Phys.wallDamage(Math.min(speed + 1.0, Rules.MAX_VELOCITY)), PRIOR[0]);
        candidate(Phys.wallDamage(speed), PRIOR[1]);
        candidate(Phys.wallDamage(Math.max(speed - 2.0, 0)), PRIOR[2]);
        return verdict;
    }

    private void candidate(double damage, double prior) {
        // Damages outside [lo, hi] by more than DAMAGE_EPS are dropped, and one within DAMAGE_EPS
        // of a kept entry adds its prior to that entry instead of taking a slot.
        if (damage < lo - DAMAGE_EPS || damage > hi + DAMAGE_EPS) {
            return;
        }
        for (int i = 0; i < count; i++) {
            if (Math.abs(this.damage[i] - damage) < DAMAGE_EPS) {
                this.prior[i] += prior;
                return;
            }
        }
        this.damage[count] = damage;
        this.prior[count] = prior;
        count++;
    }
}
