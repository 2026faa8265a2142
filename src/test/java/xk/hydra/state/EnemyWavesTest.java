/*
 * Drives World, EnergyLedger and EnemyWaves by hand for 61 ticks against a still, scanned enemy
 * whose energy falls by 2 at tick 50. A listener collects every wave announced along the way. The
 * test then checks that exactly one REAL wave exists, with power 2, fire tick 49, origin at the
 * enemy's position and a speed near 14. Each tick follows the same order: status, events, the
 * ledger, then the waves, which take the updated ledger.
 */
package xk.hydra.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import robocode.Event;
import robocode.ScannedRobotEvent;

import xk.hydra.core.BulletGeom;
import xk.hydra.core.Field;

/** The perception chain the movement rests on: an enemy energy drop becomes a real wave of that power. */
public class EnemyWavesTest {

    @Test public void energyDropBecomesOneRealWaveFromTheEnemysLastPosition() {
        World w = new World();
        // Field and BulletGeom are set up statically, so they must match the world's 800 by 600
        // size.
        Field.init(800, 600); BulletGeom.setField(800, 600);
        w.fieldW = 800; w.fieldH = 600; w.coolingRate = 0.1; w.numRounds = 10;
        // resetRound runs before the energy is set, so it cannot overwrite it.
        w.round = 0; w.resetRound(); w.energy = 100;
        EnergyLedger ledger = new EnergyLedger();
        EnemyWaves waves = new EnemyWaves();
        List<EnemyWave> announced = new ArrayList<>();
        waves.setListener(new EnemyWaveListener() {
            public void onEnemyWave(EnemyWave ew) { announced.add(ew); }
            public void onEnemyWaveHit(EnemyWave ew, double a, int s) { }
            public void onEnemyWavePassed(EnemyWave ew) { }
            public void onEnemyWaveRemoved(EnemyWave ew) { }
        });
        // Both components get battleStart before roundStart, as in a real battle.
        ledger.battleStart(); waves.battleStart();
        ledger.roundStart(w); waves.roundStart(w);
        Event[] events = new Event[1];
        double enemyEnergy = 100;
        for (long t = 0; t <= 60; t++) {
            if (t == 50) enemyEnergy -= 2.0; // the enemy fires at power 2 on tick 49's turn
            // The last argument starts at 3, drops by 0.1 a tick and is 0 from tick 30 onward.
            w.readStatus(t, 100, 300, 0, 0, 100, 0, 0, Math.max(0, 3 - 0.1 * t));
            // A bearing of π/2 at 400 px from our (100, 300) places the enemy at (500, 300), which
            // the origin asserts check.
            events[0] = new ScannedRobotEvent("enemy", enemyEnergy, Math.PI / 2, 400, 0, 0); // still, 400 px east
            // Each event is stamped with the current tick, so the drop is seen on tick 50.
            events[0].setTime(t);
            w.readEvents(events, 1);
            ledger.update(w);
            waves.update(w, ledger, events, 1);
        }
        List<EnemyWave> real = new ArrayList<>(); // a wave may be announced again as it is revised
        for (EnemyWave ew : announced) if (ew.kind == EnemyWave.REAL && !real.contains(ew)) real.add(ew);
        assertEquals(1, real.size());
        EnemyWave ew = real.get(0);
        assertEquals(2.0, ew.power, 1e-9);
        // The drop first seen on tick 50 is dated back one tick, to the turn the shot was fired.
        assertEquals(49, ew.fireTime);
        assertEquals(500, ew.originX, 1e-6);
        assertEquals(300, ew.originY, 1e-6);
        // A power 2 shot moves 20 - 3 × 2 = 14 px a tick; the band allows for rounding.
        assertTrue(ew.speed > 13.9 && ew.speed < 14.1);
    }
}
