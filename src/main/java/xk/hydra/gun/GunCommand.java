package xk.hydra.gun;

/**
 * Gun command for one tick: gun turn (radians, relative to the current gun heading)
 * and the power to fire with this tick (0 = no shot).
 */
public final class GunCommand {

    public double gunTurn;
    public double firePower;

    public void set(double gunTurn, double firePower) {
        this.gunTurn = gunTurn;
        this.firePower = firePower;
    }
}
