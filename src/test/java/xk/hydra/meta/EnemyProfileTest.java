/*
 * Builds a World, an EnergyLedger and a Fingerprint and drives them with synthetic scan and ram
 * events, one tick at a time, in a fixed order: status, events, ledger, fingerprint. Calling
 * fp.roundEnd commits what has been seen into fp.profile, which the tests then check. JUnit
 * creates a new instance for each test, and roundStart resets the round state before every test.
 */
package xk.hydra.meta;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import robocode.Event;
import robocode.HitRobotEvent;
import robocode.ScannedRobotEvent;

import xk.hydra.state.EnergyLedger;
import xk.hydra.state.World;

/** Profile classes on fingerprints fed tick by tick, as the robot feeds them. We stand still at (100,300). */
public class EnemyProfileTest {
    /**
     * WEST is used both as the scan bearing and as the enemy's heading.
     */
    private static final double MX = 100, MY = 300, WEST = 1.5 * Math.PI;

    private final World w = new World();
    private final EnergyLedger ledger = new EnergyLedger();
    private final Fingerprint fp = new Fingerprint();
    /**
     * The array is reused every tick; it has room for the scan plus an optional ram event.
     */
    private final Event[] events = new Event[2];

    @Before
    public void roundStart() {
        w.round = 0;
        w.resetRound();
        w.energy = 100;
        ledger.roundStart(w);
        fp.roundStart(w);
    }

    /** One tick: the enemy is scanned on our row at {@code ex}, heading west at {@code ev}. */
    private void tick(long t, double ex, double ev, boolean rammed) {
        // Status is read first so the World has the tick time and our position before the events
        // arrive.
        w.readStatus(t, MX, MY, 0, 0, 100, 0, 0, 0);
        int n = 0;
        events[n++] = new ScannedRobotEvent("enemy", 100, WEST, ex - MX, WEST, ev);
        if (rammed) {
            events[n++] = new HitRobotEvent("enemy", WEST, 100, false);
        }
        for (int i = 0; i < n; i++) {
            // Events are built without a time, so each one is stamped with the current tick before
            // World reads it.
            events[i].setTime(t);
        }
        w.readEvents(events, n);
        ledger.update(w);
        fp.update(w, ledger, null, events, n);
    }

    @Test
    public void stillTargetIsStationaryOnceEnoughTicksAreSeen() {
        for (long t = 0; t < 60; t++) {
            tick(t, 500, 0, false);
        }
        fp.roundEnd();
        // Sixty ticks are not enough evidence: the movement context stays unknown after the first
        // round, and only after 300 ticks across two rounds does it become stationary.
        assertEquals(Mode.MOVE_UNKNOWN, fp.profile.moveCtx);
        for (long t = 60; t < 300; t++) {
            tick(t, 500, 0, false);
        }
        fp.roundEnd();
        assertEquals(Mode.MOVE_STATIONARY, fp.profile.moveCtx);
        assertFalse(fp.profile.rammer);
        assertEquals(Mode.GUN_UNKNOWN, fp.profile.gunCtx);
    }

    @Test
    public void enemyDrivingIntoUsIsARammer() {
        double x = 350, v = 8;
        for (long t = 0; t < 300; t++) {
            // The enemy closes at 8 per tick from x = 350; once within 40 of us it rams and
            // reverses, and back at 350 it drives in again, so it rams repeatedly over the 300
            // ticks.
            boolean rammed = v > 0 && x - MX <= 40;
            tick(t, x, v, rammed);
            if (rammed) {
                v = -8;
            } else if (x >= 350) {
                v = 8;
            }
            x -= v;
        }
        fp.roundEnd();
        assertTrue(fp.profile.rammer);
        assertEquals(Mode.MOVE_RAMMER, fp.profile.moveCtx);
    }
}
