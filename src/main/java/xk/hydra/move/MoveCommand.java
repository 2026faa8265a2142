package xk.hydra.move;

/**
 * Movement command for one tick: turn, ahead distance and maximum velocity.
 */
public final class MoveCommand {

    public double turn;
    public double ahead;
    public double maxVelocity = 8;

    public void set(double turn, double ahead, double maxVelocity) {
        this.turn = turn;
        this.ahead = ahead;
        this.maxVelocity = maxVelocity;
    }
}
