/*
 * Steps MoveSim one tick at a time on a PState built by at, and checks velocity, position, heading
 * and wall handling against Robocode's body rules: acceleration 1, braking 2, a velocity-dependent
 * turn rate and exact stops on a finite distance. MoveSim.step takes the state, a turn, a distance
 * and a speed argument, and updates the state in place, including turnRem, distRem, hitWall and
 * wallDamage, which the tests read after each step.
 */
package xk.hydra.core;

import org.junit.Test;

import static org.junit.Assert.*;

/** MoveSim against Robocode 1.9.4's body physics. */
public class MoveSimTest {
    /**
     * Positions accumulate sine and cosine rounding, so they get a small tolerance while
     * velocities are compared exactly.
     */
    private static final double EPS = 1e-9;

    private static PState at(double x, double y, double h, double v) {
        // Every state re-initialises the static field to 800x600; the wall cases depend on that
        // size.
        Field.init(800, 600);
        PState s = new PState();
        s.set(x, y, h, v);
        return s;
    }

    @Test
    public void acceleratesFromRestToEight() {
        PState s = at(400, 100, 0, 0);
        for (int t = 1; t <= 10; t++) {
            MoveSim.step(s, 0, Double.POSITIVE_INFINITY, 8);
            assertEquals(Math.min(t, 8), s.v, 0);
        }
        // Velocities 1 to 8 over the first eight ticks add 36, then two more ticks at 8 add 16.
        assertEquals(100 + 36 + 8 + 8, s.y, EPS);
        assertEquals(400, s.x, EPS);
    }

    @Test
    public void brakesByTwoAndCrossesZero() {
        PState s = at(400, 300, 0, 8);
        double[] brake = {6, 4, 2, 0};
        for (double v : brake) {
            MoveSim.step(s, 0, 0, 0);
            assertEquals(v, s.v, 0);
        }
        // Braking 8 to 6, 4, 2, 0 covers 6 + 4 + 2 + 0 = 12.
        assertEquals(300 + 12, s.y, EPS);
        // reversing: brake at 2, then accelerate at 1
        s = at(400, 300, 0, 8);
        double[] reverse = {6, 4, 2, 0, -1, -2};
        for (double v : reverse) {
            MoveSim.step(s, 0, Double.NEGATIVE_INFINITY, 8);
            assertEquals(v, s.v, 0);
        }
        // from +1, half the tick brakes to 0 and the rest accelerates backwards
        s = at(400, 300, 0, 1);
        MoveSim.step(s, 0, Double.NEGATIVE_INFINITY, 8);
        // Braking by 2 would overshoot zero: half the tick brakes 1 to 0, and the other half
        // accelerates backwards at 1, ending at -0.5.
        assertEquals(-0.5, s.v, 0);
    }

    @Test
    public void turnRateUsesVelocityBeforeAcceleration() {
        PState s = at(400, 300, 0, 7);
        MoveSim.step(s, 1.0, Double.POSITIVE_INFINITY, 8);
        // The rate comes from the starting velocity 7: 10 - 5.25 = 4.75 degrees, not the 4 degrees
        // that velocity 8 would give.
        double rate = Math.toRadians(10 - 0.75 * 7);
        assertEquals(rate, s.h, 1e-12);
        assertEquals(1.0 - rate, s.turnRem, 1e-12);
        assertEquals(8, s.v, 0);
        assertEquals(400 + 8 * Math.sin(s.h), s.x, EPS);   // moved along the new heading
        assertEquals(300 + 8 * Math.cos(s.h), s.y, EPS);
        s = at(400, 300, 0, 8);
        MoveSim.step(s, -1.0, Double.POSITIVE_INFINITY, 8);
        // At velocity 8 the rate is 10 - 6 = 4 degrees, and a left turn from heading 0 wraps to 2
        // pi minus 4 degrees.
        assertEquals(2 * Math.PI - Math.toRadians(4), s.h, 1e-12);
        MoveSim.step(s, 0.01, Double.POSITIVE_INFINITY, 8);   // a smaller remaining turn is taken whole
        assertEquals(0, s.turnRem, 0);
    }

    @Test
    public void wallHitStopsOnTheWallAndCostsDamage() {
        // Heading 3 pi / 2 points west; from x = 21 a robot of half-width 18 has 3 units of room,
        // while the new velocity 5 asks for more, so it stops at x = 18.
        PState s = at(21, 300, 3 * Math.PI / 2, 4);
        MoveSim.step(s, 0, Double.POSITIVE_INFINITY, 8);
        assertTrue(s.hitWall);
        assertEquals(18, s.x, EPS);
        assertEquals(0, s.v, 0);
        assertEquals(0, s.distRem, 0);
        assertEquals(1.5, s.wallDamage, 0);                   // |5|/2 - 1 at the new velocity
        MoveSim.step(s, 0, 0, 0);
        // The wall flag and damage last only for the tick of the hit.
        assertFalse(s.hitWall);
        assertEquals(0, s.wallDamage, 0);
        // at an angle the robot slides back along its heading
        s = at(20, 300, 5 * Math.PI / 4, 8);
        MoveSim.step(s, 0, Double.POSITIVE_INFINITY, 8);
        assertTrue(s.hitWall);
        assertEquals(18, s.x, EPS);
        // Heading 5 pi / 4 points south-west at velocity 8; the robot moves back along that
        // heading until x is 18, a 2-unit move in x that also costs 2 in y. Damage at 8 is 8 / 2 -
        // 1 = 3.
        assertEquals(298, s.y, 1e-6);
        assertEquals(3, s.wallDamage, 0);
    }

    @Test
    public void finiteDistanceEndsExactly() {
        // Each pair is {start velocity, distance}: from rest, fast over a short distance,
        // backwards, and a fraction smaller than one tick's movement.
        double[][] cases = {{0, 100}, {0, 37.3}, {8, 10}, {0, -5}, {3, 0.4}};
        for (double[] c : cases) {
            PState s = at(400, 100, 0, c[0]);
            double d = c[1];
            int t = 0;
            do {
                // The full distance goes in on the first tick; later ticks feed back distRem and
                // turnRem, as a driver issuing the same command would.
                MoveSim.step(s, s.turnRem, t == 0 ? d : s.distRem, 8);
                t++;
            } while ((s.v != 0 || s.distRem != 0) && t < 60);
            assertTrue("stops for " + d, t < 60);
            assertEquals("end for " + d, 100 + d, s.y, EPS);
        }
        PState s = at(400, 300, 0, 0);
        // 0.7 is below one tick's acceleration of 1, so the whole move happens in a single tick at
        // velocity 0.7.
        MoveSim.step(s, 0, 0.7, 8);                            // a one-tick move from rest
        assertEquals(0.7, s.v, 0);
        assertEquals(0, s.distRem, 1e-12);
    }
}
