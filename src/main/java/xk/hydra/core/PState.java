package xk.hydra.core;

/** A robot body's simulation state, plus the commands left over after the last {@link MoveSim#step}. */
public final class PState {
    public double x, y, h, v;
    /** Body turn and distance still remaining after the last step. */
    public double turnRem, distRem;
    /** Whether the last step hit a wall, and the damage it cost. */
    public boolean hitWall;
    public double wallDamage;
    /** At fault in a robot collision last tick: the engine skips this tick's body turn. */
    public boolean collided;
    /** The engine's over-driving flag (a finite move that stops where the robot comes to rest). */
    boolean overDriving;

    /** Sets the kinematics and clears everything else. */
    public void set(double x, double y, double h, double v) {
        this.x = x; this.y = y; this.h = h; this.v = v;
        turnRem = distRem = wallDamage = 0;
        hitWall = collided = overDriving = false;
    }

    public void copy(PState o) {
        x = o.x; y = o.y; h = o.h; v = o.v;
        turnRem = o.turnRem; distRem = o.distRem;
        hitWall = o.hitWall; wallDamage = o.wallDamage;
        collided = o.collided; overDriving = o.overDriving;
    }
}
