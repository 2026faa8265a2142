package xk.hydra.ram;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** RamAims.aim on one input: head-on for a still target, and the closed-form linear lead. */
public class RamAimsTest {

    @Test
    public void stillTargetIsAimedHeadOnAndAMoverIsLedByTheAsinRule() {
        double[] out = new double[RamAims.N];
        // atan2(dx, dy) yields a Robocode heading; here dx = 300 and dy = 200.
        double headOn = Math.atan2(400 - 100, 300 - 100);
        // At velocity 0 every aim variant has to collapse to the head-on angle.
        RamAims.aim(100, 100, 400, 300, 1.0, 0, 0, 14, out);
        for (int i = 0; i < RamAims.N; i++) assertEquals(RamAims.NAMES[i], headOn, out[i], 1e-12);
        RamAims.aim(100, 100, 400, 300, Math.PI / 2, 8, 0, 14, out); // driving east, across the line of sight
        // the bullet's speed across the line of sight matches the target's: 11 sin(lead) = v sin(heading - bearing)
        assertEquals(8 * Math.sin(Math.PI / 2 - headOn), RamAims.SPEED11 * Math.sin(out[RamAims.LIN11_NEXT] - headOn), 1e-12);
    }
}
