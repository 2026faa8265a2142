package xk.hydra.gun;

import xk.hydra.Brain;
import xk.hydra.move.MoveCommand;
import xk.hydra.move.Mover;
import xk.hydra.state.EnemyWave;

/**
 * A mover wrapped to defer to a mirror commitment whenever one is live. The inner mover
 * always runs first; a live commitment then overrides its command.
 */
public final class MirrorModeMover implements Mover {

    private final Mover inner;
    private final MirrorCommit commit;
    /**
     * One buffer, reused on every tick, receives the commitment's command.
     */
    private final double[] cmd = new double[3];

    public MirrorModeMover(Mover inner, MirrorCommit commit) {
        this.inner = inner;
        this.commit = commit;
    }

    public Mover inner() { return inner; }

    @Override public void roundStart(Brain b) { inner.roundStart(b); }

    @Override public void move(Brain brain, MoveCommand out) {
        // The inner mover runs every tick, so its own state keeps advancing even on ticks it is
        // overridden.
        inner.move(brain, out);
        // When command returns false, out keeps the inner mover's command.
        if (commit.command(brain.world.time, brain.cur, cmd)) out.set(cmd[0], cmd[1], cmd[2]);
    }

    @Override public void onEnemyWave(EnemyWave w) { inner.onEnemyWave(w); }

    @Override public void onEnemyWaveHit(EnemyWave w, double hitAngle, int source) { inner.onEnemyWaveHit(w, hitAngle, source); }

    @Override public void onEnemyWavePassed(EnemyWave w) { inner.onEnemyWavePassed(w); }

    @Override public void onEnemyWaveRemoved(EnemyWave w) { inner.onEnemyWaveRemoved(w); }
}
