package xk.hydra.shield;

import robocode.Bullet;

import xk.hydra.state.EnemyWave;

/**
 * Per-wave shield state.
 */
final class ShieldTarget {

    EnemyWave wave;
    int waveId = -1;
    boolean active;

    long detectTime;
    long fireTime;
    double ox, oy;          // wave origin
    double speed;
    double power;

    final double[] hyp = new double[6];
    boolean exact;
    double heading;
    int hypUsed;
    int modeUsed;
    int sgnE = 1, sgnM = 1;
    boolean stance;

    boolean moved;

    boolean engaged;
    Bullet bullet;
    long expectTurn;

    int tries;
    boolean hopeless;
    boolean ignored;
    boolean needWiggle;
    boolean wiggled;
    boolean failed;
    boolean done;
    long hitTurn;

    void clear() {
        wave = null;
        waveId = -1;
        active = false;
        bullet = null;
        engaged = false;
        tries = 0;
        hopeless = false;
        ignored = false;
        needWiggle = false;
        wiggled = false;
        failed = false;
        done = false;
        stance = false;
        moved = false;
        exact = false;
        hitTurn = 0;
    }

    // distance of (x, y) from the origin along the heading
    double along(double x, double y) {
        return (x - ox) * Math.sin(heading) + (y - oy) * Math.cos(heading);
    }

    // signed offset of (x, y) from the line through the origin along the heading
    double lateral(double x, double y) {
        return Math.sin(heading) * (y - oy) - Math.cos(heading) * (x - ox);
    }

    double radius(long t) { return (t - fireTime) * speed; }
}
