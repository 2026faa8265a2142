package xk.hydra.gun;

import xk.hydra.core.PState;
import xk.hydra.move.Surfer;
import xk.hydra.state.Situation;
import xk.hydra.state.World;

/**
 * Input of one aim, shared by all virtual guns: the shot that would leave next tick from my
 * predicted next position, and the enemy state at aim time. Filled by {@link GunManager};
 * the warm-up fills only part of it, so the defaults stay usable.
 */
public final class AimContext {
    /** Live world; null in the warm-up. */
    public World world;
    /** My state at fire time; null when unknown. */
    public PState myNext;
    /** My movement, for the shadow planner and own-path prediction; may be null. */
    public Surfer surfer;
    public long aimTime, fireTime;

    /** Bullet origin (my next position), planned power, bullet speed and its max escape angle. */
    public double originX, originY;
    public double power, speed, mea;

    /** Enemy position, heading, velocity and heading change per tick at aim time. */
    public double ex, ey, eh, ev, turnRate;
    public double fieldW = 800, fieldH = 600;

    /** Aim-time snapshot; directAngle, dist and dir are copied from it. */
    public final Situation situation = new Situation();
    public double directAngle, dist;
    /** Enemy's lateral direction, the sign of a positive guess factor. */
    public int dir = 1;
    public final double[] features = new double[GunFeatures.DIMS];

    /** Absolute aim angle of a guess factor (inverse of dir * normRel(angle - directAngle) / mea). */
    public double angleOfGf(double gf) {
        return directAngle + dir * gf * mea;
    }
}
