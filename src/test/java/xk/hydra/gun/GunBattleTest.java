/*
 * Measures GunManager in full Robocode battles: hit rate against sample.Walls compared with the
 * simple gun, the mirror gun's metrics against MirrorBot, and the warm-up timing line parsed from
 * console output. hitRate runs one battle, requires no robot error and returns hits over shots.
 */
package xk.hydra.gun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import xk.hydra.Battles;

/**
 * GunManager in real battles. The gun's hit rate is measured with shielding off
 * (UnshieldedHydra), since shield shots aim at bullets, not at the enemy.
 */
public class GunBattleTest {

    private static double hitRate(String robot, String enemy, int rounds) throws Exception {
        Battles b = Battles.run(rounds, robot, enemy);
        assertFalse(b.output(robot), b.hasError(robot));
        int[] s = b.shots(robot);
        // s[0] is shots fired and s[1] hits; 400 shots with 120 hits gives 0.3. With no shots and
        // no hits the result is NaN, and any comparison on it fails.
        return (double) s[1] / s[0];
    }

    @Test public void virtualGunsHitMoreThanTheSimpleGun() throws Exception {
        double full = hitRate("xk.hydra.bots.UnshieldedHydra*", "sample.Walls", 20);
        double simple = hitRate("xk.hydra.bots.SimpleHydra*", "sample.Walls", 20);
        // The full gun must beat the simple one by at least three percentage points over 20
        // rounds.
        assertTrue("sample.Walls: " + full + " vs " + simple, full > simple + 0.03);
    }

    /** The mirror gun aims along the surfer's own planned path; it is scored on every real wave. */
    @Test public void mirrorFitIsEstablishedAndTheMirrorGunAimsAlongOurPlan() throws Exception {
        Battles b = Battles.run(10, "xk.hydra.bots.UnshieldedHydra*", "xk.hydra.bots.MirrorBot*");
        String me = "xk.hydra.bots.UnshieldedHydra";
        assertTrue(b.output(me), b.metric(me, "mirEstablishedTicks") > 0);
        assertTrue(b.output(me), b.metric(me, "mirPlanAims") > 0 && b.metric(me, "vg_mir_rshots") > 0);
    }

    @Test public void warmUpRunsOnceWithinItsBudgetAndTheRobotIsNotDisabled() throws Exception {
        Battles b = Battles.run(3, "velmetra.JKHydra*", "sample.SpinBot");
        String out = b.output("velmetra.JKHydra");
        // A limit of -1 keeps trailing empty pieces, so exactly one "@@ warmUp " marker gives two
        // pieces; a second warm-up would give three.
        String[] warm = out.split("@@ warmUp ", -1);
        assertEquals(out, 2, warm.length);
        long total = 0, longest = 0;
        // Only the first line after the marker is read; splitting on "[" yields one piece per
        // bracketed pass, and each pass starting with "gun" sums its all-digit tokens as
        // milliseconds.
        for (String pass : warm[1].split("\n")[0].split("\\[")) {
            if (!pass.startsWith("gun")) continue;
            long ms = 0;
            for (String part : pass.replace("]", "").trim().split(" ")) if (part.matches("\\d+")) ms += Long.parseLong(part);
            total += ms;
            longest = Math.max(longest, ms);
        }
        // The total may exceed the budget, converted from nanoseconds to milliseconds, by at most
        // the longest single pass.
        assertTrue(warm[1], total > 0 && total <= xk.hydra.Config.WARMUP_NS / 1_000_000 + longest);
        assertFalse(out, out.contains("reasonable amount of time"));
        assertTrue(b.result("velmetra.JKHydra").getBulletDamage() > 0);
        // Splitting with limit -1 gives one more piece than there are markers, so this counts
        // exactly one "@@ selInflation" line for each of the 3 rounds.
        assertEquals(out, 3, out.split("\n@@ selInflation", -1).length - 1); // the gun's line each round
        assertFalse(out, b.hasError("velmetra.JKHydra"));
    }
}
