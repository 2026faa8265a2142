package xk.hydra.shield;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import xk.hydra.Battles;

/** Bullet shielding in real battles, against head-on guns and against enemies it cannot shield. */
public class ShieldBattleTest {

    @Test public void headOnGunsAreShotDownInTheAir() throws Exception {
        for (String enemy : new String[] {"sample.Fire", "sample.TrackFire"}) {
            Battles shielded = Battles.run(10, "velmetra.JKHydra*", enemy);
            Battles unshielded = Battles.run(10, "xk.hydra.bots.UnshieldedHydra*", enemy);
            int[] on = shielded.shots(enemy), off = unshielded.shots(enemy);
            String counts = enemy + " shielded " + java.util.Arrays.toString(on) + " unshielded " + java.util.Arrays.toString(off);
            assertTrue(counts, on[2] > 0.6 * on[0] && off[2] < 0.2 * off[0]);
            assertTrue(counts, on[1] <= 0.03 * on[0]);
            assertFalse(shielded.hasError("velmetra.JKHydra"));
        }
    }

    @Test public void theStanceIsGivenUpAgainstAMovingGunAndTheRobotFightsOn() throws Exception {
        Battles b = Battles.run(10, "velmetra.JKHydra*", "sample.SpinBot");
        assertTrue(b.result("velmetra.JKHydra").getFirsts() >= 8);
        assertTrue(b.shots("sample.SpinBot")[2] < 0.2 * b.shots("sample.SpinBot")[0]);
        assertTrue(b.moved("velmetra.JKHydra") > 10000);
        assertFalse(b.output("velmetra.JKHydra"), b.hasError("velmetra.JKHydra"));
    }
}
