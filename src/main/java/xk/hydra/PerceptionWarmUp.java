/*
 * Runs a simplified one-on-one battle against a scripted enemy and feeds its status and events
 * through the same perception calls a live Brain would receive, for as many ticks as a time budget
 * allows. run decides when a round ends, roundStart resets both the simulation and every Brain
 * component it touches, and tick advances the clock, builds the turn's events and schedules shots.
 * step does the physics: firing, bullet flight and hits, movement, collisions and turning.
 * perceive then hands the World, ledger, wave, radar, bullet and fingerprint components the tick's
 * data in a fixed order and clears the event buffer.
 */
package xk.hydra;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Random;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.Event;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;

import xk.hydra.core.Field;
import xk.hydra.core.MoveSim;
import xk.hydra.core.PState;
import xk.hydra.core.Phys;
import xk.hydra.core.U;
import xk.hydra.state.World;

final class PerceptionWarmUp {
    private static final int ROUND_TICKS = 500;
    private static final int MAX_BULLETS = 24;

    private final Brain brain = new Brain();
    private final World w = brain.world;
    /**
     * A fixed seed makes every warm-up replay the same sequence of rounds, shots and turns.
     */
    private final Random rnd = new Random(2718L);
    /**
     * Events collected for one tick; add drops any beyond 32 rather than growing the array.
     */
    private final Event[] events = new Event[32];
    private int evCount;

    private final PState me = new PState(), en = new PState();
    /**
     * Eight-slot ring buffers of positions indexed by time & 7, so the enemy can aim at where both
     * robots stood two ticks earlier.
     */
    private final double[] meHistX = new double[8], meHistY = new double[8];
    private final double[] enemyHistX = new double[8], enemyHistY = new double[8];
    private final Rectangle2D.Double box = new Rectangle2D.Double();
    private final double[] bulletX = new double[MAX_BULLETS];
    private final double[] bulletY = new double[MAX_BULLETS];
    private final double[] bulletHeading = new double[MAX_BULLETS];
    private final double[] bulletVelocity = new double[MAX_BULLETS];
    private final double[] bulletPower = new double[MAX_BULLETS];
    private final long[] bulletTime = new long[MAX_BULLETS];
    private final boolean[] bulletMine = new boolean[MAX_BULLETS];
    private int bulletCount;

    private long time;
    private int bulletId = 1;

    PerceptionWarmUp() {
        w.fieldW = Field.W; w.fieldH = Field.H;
        w.coolingRate = 0.1; w.numRounds = 35;
    }

    int run(long deadlineNs, int maxTicks) {
        int done = 0;
        for (int i = 0; i < maxTicks; i++) {
            // The clock is checked only on every eighth iteration, so up to seven ticks may run
            // past the deadline.
            if (((i & 7) == 7) && System.nanoTime() >= deadlineNs) break;
            // A round ends after 500 ticks, or once either side drops below 15 energy; round < 0
            // means no round has started yet.
            if (round < 0 || time >= ROUND_TICKS || energy < 15 || enemyEnergy < 15) roundStart();
            tick(); done++;
        }
        return done;
    }

    private void roundStart() {
        // When a round was in progress, the enemy is killed first so the components see a
        // RobotDeathEvent before their roundStart calls. This step runs with emit false, so no
        // other events are produced.
        if (round >= 0) {
            time++;
            enemyEnergy = 0;
            add(new RobotDeathEvent("enemy"), time);
            step(false);
            perceive();
        }
        round++;
        w.round = round; w.resetRound(); w.energy = 100;
        brain.metrics.roundStart();
        brain.ledger.roundStart(w); brain.enemyWaves.roundStart(w);
        brain.myBullets.roundStart(); brain.radar.roundStart(); brain.fingerprint.roundStart(w);
        time = -1; energy = 100; enemyEnergy = 100; heat = 3; enemyHeat = 3; bulletCount = 0; evCount = 0;
        // Start positions keep a 60 px margin from every wall.
        me.set(60 + rnd.nextDouble()*(Field.W-120), 60 + rnd.nextDouble()*(Field.H-120), rnd.nextDouble()*2*Math.PI, 0);
        en.set(60 + rnd.nextDouble()*(Field.W-120), 60 + rnd.nextDouble()*(Field.H-120), rnd.nextDouble()*2*Math.PI, 0);
        gunHeading = me.h; radarHeading = me.h; meReverse = 30; enReverse = 40;
        // Every fifth round the enemy stands still and every seventh it rams; round 34 satisfies
        // both, and the standing branch in step takes precedence.
        enemyStands = round % 5 == 4; enemyRams = round % 7 == 6;
        for (int i = 0; i < 8; i++) {
            meHistX[i] = me.x; meHistY[i] = me.y; enemyHistX[i] = en.x; enemyHistY[i] = en.y;
        }
        // Time goes back to 0 only after the histories are filled, so perceive sees the fresh
        // positions on tick 0.
        time = 0; perceive();
    }

    private void add(Event e, long t) {
        if (evCount < events.length) { e.setTime(t); events[evCount++] = e; }
    }

    private void tick() {
        // Every 400th tick (399, 799, ...) a turn is skipped: an extra physics step runs, its
        // events are discarded and a SkippedTurnEvent is reported instead.
        boolean skip = time > 0 && time % 400 == 399;
        if (skip) { time++; step(true); evCount = 0; }
        time++; step(true);
        if (skip) {
            evCount = 0; add(new SkippedTurnEvent(time - 1), time);
        } else if (!(time % 150 >= 100 && time % 150 <= 101)) {
            double b = U.bearing(me.x, me.y, en.x, en.y);
            add(new ScannedRobotEvent("enemy", enemyEnergy, U.normRel(b - me.h),
                U.dist(me.x,me.y,en.x,en.y), en.h, en.v), time);
        }
        perceive();
        // Our shot is only requested here; step fires it at the start of the next physics step.
        // Power is 0.1 on ticks divisible by 48 and otherwise falls uniformly between 0.5 and 3.0.
        if (heat == 0 && energy > 10 && (time % 16 < 3 || rnd.nextInt(6) == 0)) {
            double p = time % 48 == 0 ? 0.1 : 0.5 + rnd.nextDouble()*2.5;
            w.pendingFirePower = p; pendingPower = p;
        }
        if (enemyHeat == 0 && enemyEnergy > 10 && (time % 14 == 5 || rnd.nextInt(5) == 0)) {
            pendingEnemyPower = time % 60 == 5 ? 0.1 : 0.5 + rnd.nextDouble()*2.5;
        }
    }

    private void step(boolean emit) {
        // Slot in the position ring that this step overwrites once movement is done.
        int h = (int)(time & 7);
        if (pendingPower > 0) {
            if (heat == 0 && energy > 0) {
                double p = Math.min(energy, pendingPower);
                // Gun heat follows the usual rule of 1 + power/5, so a 3.0 shot adds 1.6. At 0.1
                // cooling per tick that is 16 ticks before the next shot.
                energy -= p; heat += 1 + p/5;
                bullet(me.x, me.y, gunHeading, p, true);
            }
            pendingPower = 0;
        }
        if (pendingEnemyPower > 0) {
            if (enemyHeat == 0 && enemyEnergy > 0) {
                double p = Math.min(enemyEnergy, pendingEnemyPower);
                enemyEnergy -= p; enemyHeat += 1 + p/5;
                // The enemy aims at our position from two ticks ago, then adds a random error of
                // up to ±0.8 of the maximum escape angle for that bullet speed.
                int old = (int)((time - 2) & 7);
                double b = U.bearing(enemyHistX[old], enemyHistY[old], meHistX[old], meHistY[old]);
                double mea = Phys.mea(Phys.bulletSpeed(p));
                bullet(en.x, en.y, b + (rnd.nextDouble()*1.6 - 0.8)*mea, p, false);
            }
            pendingEnemyPower = 0;
        }
        heat = Math.max(0, heat - 0.1); enemyHeat = Math.max(0, enemyHeat - 0.1);
        // Bullets are walked from the end backwards because remove swaps the last entry into the
        // freed slot, and that entry has already been processed this step.
        for (int i = bulletCount - 1; i >= 0; i--) {
            long age = time - bulletTime[i];
            // Positions are derived from origin, heading and age rather than stored. Since
            // bulletTime is the firing tick minus one, a new bullet's first segment starts exactly
            // at its origin.
            double ox = bulletX[i] + (age - 1)*bulletVelocity[i]*Math.sin(bulletHeading[i]);
            double oy = bulletY[i] + (age - 1)*bulletVelocity[i]*Math.cos(bulletHeading[i]);
            double nx = bulletX[i] + age*bulletVelocity[i]*Math.sin(bulletHeading[i]);
            double ny = bulletY[i] + age*bulletVelocity[i]*Math.cos(bulletHeading[i]);
            // A bullet counts as gone once its centre is within 3 px of any wall.
            if (nx - 3 <= 0 || ny - 3 <= 0 || nx + 3 >= Field.W || ny + 3 >= Field.H) {
                if (bulletMine[i] && emit) add(new BulletMissedEvent(bulletObj(i, nx, ny)), time);
                remove(i); continue;
            }
            double tx = bulletMine[i] ? en.x : me.x, ty = bulletMine[i] ? en.y : me.y;
            // The target is a 36 px square around the robot's centre, tested against the segment
            // the bullet covered this tick.
            box.setRect((float)(tx - 18), (float)(ty - 18), 36, 36);
            if (box.intersectsLine(ox, oy, nx, ny)) {
                double p = bulletPower[i], d = Phys.bulletDamage(p), bonus = Phys.hitBonus(p);
                if (bulletMine[i]) {
                    enemyEnergy = Math.max(0, enemyEnergy - d); energy += bonus;
                    if (emit) add(new BulletHitEvent("enemy", enemyEnergy, bulletObj(i, nx, ny)), time);
                } else {
                    energy = Math.max(0, energy - d); enemyEnergy += bonus;
                    if (emit) add(new HitByBulletEvent(U.normRel(bulletHeading[i] + Math.PI - me.h), bulletObj(i, nx, ny)), time);
                }
                remove(i); continue;
            }
            // Only our bullets are tested against enemy bullets, so each crossing pair is checked
            // once.
            if (bulletMine[i]) {
                for (int j = bulletCount - 1; j >= 0; j--) {
                    if (j == i || bulletMine[j]) continue;
                    long aj = time - bulletTime[j];
                    double jx = bulletX[j] + (aj - 1)*bulletVelocity[j]*Math.sin(bulletHeading[j]);
                    double jy = bulletY[j] + (aj - 1)*bulletVelocity[j]*Math.cos(bulletHeading[j]);
                    double kx = bulletX[j] + aj*bulletVelocity[j]*Math.sin(bulletHeading[j]);
                    double ky = bulletY[j] + aj*bulletVelocity[j]*Math.cos(bulletHeading[j]);
                    if (Line2D.linesIntersect(ox, oy, nx, ny, jx, jy, kx, ky)) {
                        if (emit) add(new BulletHitBulletEvent(bulletObj(i, ox, oy), bulletObj(j, jx, jy)), time);
                        // The higher index is removed first. With i=2, j=5 and six bullets,
                        // removing 5 pops the last slot and then removing 2 pulls in slot 4; in
                        // the other order slot 5 would be copied into 2 and a different bullet
                        // would be dropped.
                        if (j > i) { remove(j); remove(i); } else { remove(i); remove(j); }
                        // Clamps i after the two removals and ends the inner search, since bullet
                        // i no longer exists.
                        i = Math.min(i, bulletCount); break;
                    }
                }
            }
        }
        double dest = travel(me, en.x, en.y, meDir, Config.PREFERRED_DISTANCE);
        // The infinite distance keeps the robot driving in the direction driveDir picks instead of
        // stopping at a set point.
        MoveSim.step(me, MoveSim.driveTurn(me.h, dest), MoveSim.driveDir(me.h, dest)*Double.POSITIVE_INFINITY, 8);
        if (me.hitWall) {
            energy = Math.max(0, energy - me.wallDamage); wallHits++;
            if (emit) add(new HitWallEvent(0), time);
        }
        if (enemyStands) MoveSim.step(en, 0, 0, 0);
        else if (enemyRams) {
            double b = U.bearing(en.x, en.y, me.x, me.y);
            MoveSim.step(en, MoveSim.driveTurn(en.h, b), MoveSim.driveDir(en.h, b)*Double.POSITIVE_INFINITY, 8);
        } else {
            double enDest = travel(en, me.x, me.y, enDir, 380);
            // The orbiting enemy gets a final argument of 0 for ten ticks out of every 90, and 8
            // otherwise.
            MoveSim.step(en, MoveSim.driveTurn(en.h, enDest), MoveSim.driveDir(en.h, enDest)*Double.POSITIVE_INFINITY, time % 90 < 10 ? 0 : 8);
        }
        if (en.hitWall) enemyEnergy = Math.max(0, enemyEnergy - en.wallDamage);
        // Robots collide when their centres are less than 36 px apart on both axes, and each loses
        // 0.6 energy per tick of overlap.
        if (Math.abs(me.x - en.x) < 36 && Math.abs(me.y - en.y) < 36) {
            energy = Math.max(0, energy - 0.6); enemyEnergy = Math.max(0, enemyEnergy - 0.6);
            if (emit) add(new HitRobotEvent("enemy", U.normRel(U.bearing(me.x,me.y,en.x,en.y)-me.h), enemyEnergy, rnd.nextBoolean()), time);
        }
        // Orbit direction flips at random intervals: 25 to 84 ticks for us and 20 to 89 for the
        // enemy.
        if (time >= meReverse) { meDir = -meDir; meReverse = time + 25 + rnd.nextInt(60); }
        if (time >= enReverse) { enDir = -enDir; enReverse = time + 20 + rnd.nextInt(70); }
        meHistX[h] = me.x; meHistY[h] = me.y; enemyHistX[h] = en.x; enemyHistY[h] = en.y;
        // The gun tracks the enemy's current bearing, limited to GUN_TURN per tick.
        gunHeading = U.normAbs(gunHeading + U.clamp(U.normRel(U.bearing(me.x,me.y,en.x,en.y)-gunHeading), -Phys.GUN_TURN, Phys.GUN_TURN));
        radarHeading = U.normAbs(radarHeading + U.clamp(radarTurn, -Phys.RADAR_TURN, Phys.RADAR_TURN));
    }

    private double travel(PState s, double tx, double ty, int dir, double wantDist) {
        double d = U.dist(s.x,s.y,tx,ty);
        // The orbit leans toward or away from the target in proportion to the distance error, up
        // to MAX_ATTACK_ANGLE. When d equals wantDist, desired is 0 and raw points exactly
        // perpendicular to the target.
        double desired = U.clamp((d - wantDist)/Config.DISTANCE_GAIN_PX, -Config.MAX_ATTACK_ANGLE, Config.MAX_ATTACK_ANGLE);
        double raw = U.bearing(s.x,s.y,tx,ty) + dir*(Math.PI/2 - desired);
        return Field.smooth(s.x, s.y, raw, dir, Config.WALL_STICK, Config.WALL_MARGIN);
    }

    private void bullet(double x, double y, double heading, double power, boolean mine) {
        // Shots beyond 24 live bullets are not simulated, and our own is not registered with
        // myBullets either, though its energy and heat were already paid.
        if (bulletCount >= MAX_BULLETS) return;
        int i = bulletCount++;
        bulletX[i] = x; bulletY[i] = y; bulletHeading[i] = heading;
        bulletVelocity[i] = Phys.bulletSpeed(power); bulletPower[i] = power; bulletTime[i] = time - 1; bulletMine[i] = mine;
        if (mine) brain.myBullets.add(new Bullet(heading, x, y, power, "me", "enemy", false, bulletId++), x, y, time - 1);
    }

    private Bullet bulletObj(int i, double x, double y) {
        // Each call takes a new id from bulletId, so the Bullet placed in an event carries a
        // different id from the one given to myBullets when the shot was fired.
        return new Bullet(bulletHeading[i], x, y, bulletPower[i], bulletMine[i] ? "me" : "enemy", bulletMine[i] ? "enemy" : "me", false, bulletId++);
    }

    private void remove(int i) {
        int last = --bulletCount;
        bulletX[i] = bulletX[last]; bulletY[i] = bulletY[last]; bulletHeading[i] = bulletHeading[last];
        bulletVelocity[i] = bulletVelocity[last]; bulletPower[i] = bulletPower[last];
        bulletTime[i] = bulletTime[last]; bulletMine[i] = bulletMine[last];
    }

    private void perceive() {
        // wallHits feeds the first argument of expectWall, which is false whenever the hit count
        // leaves remainder 2 when divided by 3.
        w.expectWall(wallHits % 3 != 2, me.hitWall, me.wallDamage);
        w.readStatus(time, me.x, me.y, me.h, me.v, energy, gunHeading, radarHeading, heat);
        w.readEvents(events, evCount);
        // The ledger is updated before enemyWaves and fingerprint, which both read it. myBullets
        // takes the events before its update and before fingerprint reads it.
        brain.ledger.update(w);
        brain.enemyWaves.update(w, brain.ledger, events, evCount);
        radarTurn = brain.radar.turn(w, false); brain.radar.assist(0, 0);
        brain.myBullets.onEvents(events, evCount); brain.myBullets.update(w);
        brain.fingerprint.update(w, brain.ledger, brain.myBullets, events, evCount);
        int old = evCount; evCount = 0;
        // Slots are nulled so the event objects can be collected and add starts from an empty
        // buffer.
        for (int i = 0; i < old; i++) events[i] = null;
    }

    /**
     * -1 marks that no round has started, so the first call to run begins round 0.
     */
    private int round = -1;
    private int meDir = 1, enDir = -1, wallHits;
    private long meReverse, enReverse;
    private double heat, enemyHeat, energy, enemyEnergy, gunHeading, radarHeading;
    private double pendingPower, pendingEnemyPower;
    private double radarTurn;
    private boolean enemyStands, enemyRams;
}
