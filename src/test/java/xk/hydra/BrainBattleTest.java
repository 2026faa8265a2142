/*
 * Runs whole Robocode battles through Battles and checks the robot end to end: bullet damage
 * dealt, distance moved, shot counts, console text and the error flag. Each test starts its battle
 * with Battles.run, giving a round count and class names that end in an asterisk, then queries
 * results by the same name without the asterisk. Passing the robot's console output as the
 * assertion message means a failure prints what the robot wrote.
 */
package xk.hydra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Real Robocode battles: the robot as Robocode loads it, run by Brain. */
public class BrainBattleTest {

    @Test public void jkHydraMovesScansFiresAndHits() throws Exception {
        Battles b = Battles.run(3, "velmetra.JKHydra*", "sample.SpinBot");
        assertTrue(b.result("velmetra.JKHydra").getBulletDamage() > 0);
        assertTrue(b.moved("velmetra.JKHydra") > 300);
        assertFalse(b.output("velmetra.JKHydra"), b.hasError("velmetra.JKHydra"));
    }

    @Test public void faultingTicksFallBackAndFightOn() throws Exception {
        Battles b = Battles.run(2, "xk.hydra.bots.FaultyHydra*", "sample.Walls");
        String out = b.output("xk.hydra.bots.FaultyHydra");
        assertTrue(out, out.contains("deliberate fault"));
        // The first entry of shots is read as shots fired; with a fault every seventh tick the
        // robot must still fire more than ten times over two rounds.
        assertTrue(b.shots("xk.hydra.bots.FaultyHydra")[0] > 10);
        assertTrue(b.moved("xk.hydra.bots.FaultyHydra") > 300);
        assertTrue(b.result("xk.hydra.bots.FaultyHydra").getBulletDamage() > 0);
    }

    @Test public void traceRecordsReachTheConsole() throws Exception {
        Battles b = Battles.run(1, "xk.hydra.bots.TracingHydra*", "sample.SpinBot");
        String out = b.output("xk.hydra.bots.TracingHydra");
        for (String record : new String[] {"\n#S t=", "\n#E t=", "\n#WX id="}) assertTrue(record, out.contains(record));
        // The (?s) flag lets .* span newlines, so a "#W id=<digits> kind=real " record may sit
        // anywhere in the output, as long as it starts a line.
        assertTrue(out, out.matches("(?s).*\n#W id=\\d+ kind=real .*"));
    }

    @Test public void meleeRunsToTheEnd() throws Exception {
        Battles b = Battles.run(2, "velmetra.JKHydra*", "sample.Walls", "sample.RamFire");
        // One result entry per participant; three entries show the three-robot melee reached its
        // end.
        assertEquals(3, b.results.length);
        assertFalse(b.output("velmetra.JKHydra"), b.hasError("velmetra.JKHydra"));
    }
}
