/*
 * Runs real battles through Battles and checks counts on the enemy's bullets. One test sums enemy
 * shots, hits and bullets shot down for a shielded and an unshielded robot against two head-on
 * guns and compares the two. The other pits the shielded robot against a moving gun and checks
 * that it still wins, seldom shoots bullets down, keeps moving and logs no error.
 */
package xk.hydra.shield;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import xk.hydra.Battles;

/** Bullet shielding in real battles, against head-on guns and against enemies it cannot shield. */
public class ShieldBattleTest {

    /** {enemy shots, enemy hits, shot down}, summed over 10 rounds against each head-on gun. */
    private static int[] enemyBullets(String robot) throws Exception {
        int[] sum = new int[3];
        for (String enemy : new String[] {"sample.Fire", "sample.TrackFire"}) {
            Battles b = Battles.run(10, robot, enemy);
            // The robot's output is the failure message, so a crash shows its log.
            assertFalse(b.output(robot), b.hasError(robot));
            for (int i = 0; i < 3; i++) sum[i] += b.shots(enemy)[i];
        }
        return sum;
    }

    @Test public void headOnGunsAreShotDownInTheAir() throws Exception {
        int[] on = enemyBullets("velmetra.JKHydra*"), off = enemyBullets("xk.hydra.bots.UnshieldedHydra*");
        String counts = "shielded " + Arrays.toString(on) + " unshielded " + Arrays.toString(off);
        // With 100 enemy shots, the shielded robot must down more than 60 and the unshielded one
        // fewer than 20, so the gap comes from the shield and not from chance collisions.
        assertTrue(counts, on[2] > 0.6 * on[0] && off[2] < 0.2 * off[0]);
        // At most 3 hits per 100 enemy shots get through.
        assertTrue(counts, on[1] <= 0.03 * on[0]);
    }

    @Test public void theStanceIsGivenUpAgainstAMovingGunAndTheRobotFightsOn() throws Exception {
        Battles b = Battles.run(10, "velmetra.JKHydra*", "sample.SpinBot");
        assertTrue(b.result("velmetra.JKHydra").getFirsts() >= 8);
        // Fewer than 20 in 100 SpinBot bullets shot down shows the stance was dropped.
        assertTrue(b.shots("sample.SpinBot")[2] < 0.2 * b.shots("sample.SpinBot")[0]);
        assertTrue(b.moved("velmetra.JKHydra") > 10000);
        assertFalse(b.output("velmetra.JKHydra"), b.hasError("velmetra.JKHydra"));
    }
}
