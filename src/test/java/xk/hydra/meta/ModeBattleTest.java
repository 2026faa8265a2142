/*
 * Parses the "@@ mode" lines the robot prints in real battles to check Brain's per-round choices:
 * each line's regime is collected, and every round classed as a rammer must show the anti-ram
 * posture. The second test reads the asArmed and asShots metrics against a robot forced to shield.
 */
package xk.hydra.meta;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import xk.hydra.Battles;

/** Brain's per-round Mode in real battles: the rammer class with the anti-ram posture, the regime bandit. */
public class ModeBattleTest {

    @Test public void rammerGetsTheAntiRamPostureAndTheBanditTriesRegimes() throws Exception {
        Battles b = Battles.run(20, "velmetra.JKHydra*", "sample.RamFire");
        String out = b.output("velmetra.JKHydra");
        Set<String> regimes = new HashSet<>();
        int rammerRounds = 0;
        for (String line : out.split("\n")) {
            if (!line.startsWith("@@ mode ")) continue;
            // The regex captures the token after "regime=" up to whitespace; a line without
            // "regime=" is left unchanged by replaceAll and is added whole.
            regimes.add(line.replaceAll(".*regime=(\\S+).*", "$1"));
            if (line.contains("moveCtx=rammer")) {
                rammerRounds++;
                // The expected distance is concatenated into a string, so the printed value must
                // match that Java string form exactly.
                assertTrue(line, line.contains("antiRam=true") && line.contains("prefDist=" + MetaConfig.RAM_DISTANCE));
            }
        }
        // At least 15 of the 20 rounds must be classed as rammer, and the bandit must have tried
        // at least two regimes.
        assertTrue(out, rammerRounds >= 15);
        assertTrue(regimes.toString(), regimes.size() >= 2);
        assertFalse(out, b.hasError("velmetra.JKHydra"));
    }

    @Test public void antiShieldArmsAgainstAShieldingEnemyAndFires() throws Exception {
        Battles b = Battles.run(5, "velmetra.JKHydra*", "xk.hydra.bots.ShieldingHydra*");
        String out = b.output("velmetra.JKHydra");
        assertTrue(out, b.metric("velmetra.JKHydra", "asArmed") >= 1 && b.metric("velmetra.JKHydra", "asShots") > 10);
        assertTrue(out, out.contains("shield=true"));
        assertFalse(out, b.hasError("velmetra.JKHydra"));
    }
}
