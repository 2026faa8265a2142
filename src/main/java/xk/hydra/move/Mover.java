/*
 * Movement strategies hear enemy waves, are reset by roundStart, then fill a MoveCommand on each
 * move call.
 */
package xk.hydra.move;

import xk.hydra.Brain;
import xk.hydra.state.EnemyWaveListener;

/** Interface for movement strategies. */
public interface Mover extends EnemyWaveListener
{
	void roundStart(Brain brain);
	void move(Brain brain, MoveCommand out);
}
