package xk.hydra.state;

public interface EnemyWaveListener {

    /** A new enemy wave. */
    void onEnemyWave(EnemyWave w);

    /** A wave hit, with the hit angle and its source. */
    void onEnemyWaveHit(EnemyWave w, double hitAngle, int source);

    /** A wave passed. */
    void onEnemyWavePassed(EnemyWave w);

    /** A wave was removed. */
    void onEnemyWaveRemoved(EnemyWave w);
}
