package xk.hydra.gun;

import robocode.Bullet;
import robocode.Event;

import xk.hydra.Brain;
import xk.hydra.core.PState;

/** Gun subsystem contract. */
public interface Gunner {

    void roundStart(Brain brain);

    void update(Brain brain);

    /** Writes the aim and fire power for this tick into the shared command. */
    void aim(Brain brain, PState state, GunCommand cmd);

    void onBulletFired(Brain brain, Bullet bullet, double power);

    void onBulletEvent(Brain brain, Event event);

    void roundEnd(Brain brain);
}
