/*
 * Tests ShieldCore without a battle. readyIn is checked against turn counts for cooling gun heat.
 * plan is run against a hand-built ShieldTarget, and its answer is verified by stepping both
 * bullets tick by tick with meet. fail is called twice to check when the advisor gives up. Each
 * test starts from a new core and calls roundStart(null) before using it.
 */
package xk.hydra.shield;

import java.awt.geom.Line2D;

import org.junit.Test;

import xk.hydra.core.BulletGeom;
import xk.hydra.core.Phys;

import static org.junit.Assert.*;

/** ShieldCore: gun cooling count, the planned intercept against a known bullet line, the give-up. */
public class ShieldCoreTest {

    @Test
    public void readyInStepsCoolingLikeRobocode() {
        assertEquals(0, ShieldCore.readyIn(0, 0.1));
        assertEquals(1, ShieldCore.readyIn(0.1, 0.1));
        assertEquals(11, ShieldCore.readyIn(1.0, 0.1));     // 1.0 - 10 * 0.1 leaves a residue > 0
    }

    /** An enemy bullet fired south from (400, 500) at tick 10 with power 3; we stand 0.1 px off its line. */
    private static ShieldTarget bullet() {
        ShieldTarget t = new ShieldTarget();
        t.active = true;
        // A heading of π gives sin 0 and cos -1 in meet's formula, so the bullet moves straight
        // down in y from 500 toward our y of 100.
        t.ox = 400; t.oy = 500; t.heading = Math.PI; t.power = 3; t.speed = Phys.bulletSpeed(3); t.fireTime = 10;
        return t;
    }

    @Test
    public void planMeetsTheBulletBeforeItReachesUs() {
        ShieldCore core = new ShieldCore();
        core.roundStart(null);
        double sx = 400.1, sy = 100;
        ShieldTarget t = bullet();
        assertTrue(core.plan(t, sx, sy, 12, 14, 0.0, 100));
        assertTrue(core.planValid && core.planTarget == t && core.planSx == sx && core.planSy == sy);
        // The planned fire tick may not come before 14, the fifth argument passed to plan.
        assertTrue(core.planTf >= 14 && core.planHalf > 0);
        // The turn the enemy bullet would reach us if nothing stopped it.
        long hit = BulletGeom.robotTurn(t.ox, t.oy, t.heading, t.speed, t.fireTime, sx, sy);
        // The planned angle and both edges of its half-width must all meet the enemy bullet on
        // exactly planTurn, and before it would hit us.
        for (int s = -1; s <= 1; s++) {
            long met = meet(t, sx, sy, core.planTf, core.planAngle + s * core.planHalf, Phys.bulletSpeed(core.planPower));
            assertEquals(core.planTurn, met);
            assertTrue(met < hit);
        }
        // standing on the line itself, the bullets cannot cross
        assertFalse(core.plan(bullet(), 400, 100, 12, 14, 0.0, 100));
        // A failed plan also clears planValid, so no stale plan stays in use.
        assertFalse(core.planValid);
    }

    /** First tick at which the two bullets' per-tick segments cross, or -1. */
    private static long meet(ShieldTarget e, double sx, double sy, long tf, double heading, double speed) {
        // The search starts at tf + 1 because our bullet first moves on the tick after firing, and
        // it returns -1 if nothing crosses by tick 199.
        for (long t = tf + 1; t < 200; t++) {
            // These are the distances travelled at the start and end of tick t. On the first tick
            // after fireTime the segment runs from the origin to one speed's length away.
            double a0 = (t - 1 - e.fireTime) * e.speed, a1 = (t - e.fireTime) * e.speed;
            double b0 = (t - 1 - tf) * speed, b1 = (t - tf) * speed;
            if (Line2D.linesIntersect(e.ox + a0 * Math.sin(e.heading), e.oy + a0 * Math.cos(e.heading),
                    e.ox + a1 * Math.sin(e.heading), e.oy + a1 * Math.cos(e.heading),
                    sx + b0 * Math.sin(heading), sy + b0 * Math.cos(heading),
                    sx + b1 * Math.sin(heading), sy + b1 * Math.cos(heading))) return t;
        }
        return -1;
    }

    @Test
    public void advisorGivesUpAfterTwoFailedTrialShields() {
        ShieldCore core = new ShieldCore();
        core.roundStart(null);
        ShieldTarget t = bullet();
        t.engaged = true;
        // A first failure marks the target failed, disengages it and drops its bullet, but it is
        // not yet enough to give up.
        core.fail(t);
        assertTrue(t.failed && !t.engaged && t.bullet == null);
        assertFalse(core.advisor.gaveUp());
        core.fail(t);
        // The second failure on the same target makes the advisor give up and stop advising
        // shields.
        assertTrue(core.advisor.gaveUp());
        assertFalse(core.advisor.shouldShield());
    }
}
