package xk.hydra.move;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import xk.hydra.Battles;

/** The default wiring surfs (shielding kept off): a head-on gun hits it far less than it hits the simple mover. */
public class SurferBattleTest {

    /** {enemy shots, enemy hits} summed over 20 rounds against each head-on gun. */
    private static int[] enemyShotsAndHits(String robot) throws Exception {
        int[] sum = new int[2];
        // Summing over both guns keeps a single battle from deciding the result.
        for (String enemy : new String[] {"sample.Fire", "sample.TrackFire"}) {
            Battles b = Battles.run(20, robot, enemy);
            assertFalse(b.output(robot), b.hasError(robot));
            sum[0] += b.shots(enemy)[0];
            sum[1] += b.shots(enemy)[1];
        }
        return sum;
    }

    @Test public void surferDodgesHeadOnGuns() throws Exception {
        int[] surf = enemyShotsAndHits("xk.hydra.bots.UnshieldedHydra*");
        int[] simple = enemyShotsAndHits("xk.hydra.bots.SimpleHydra*");
        double surfShare = (double) surf[1] / surf[0], simpleShare = (double) simple[1] / simple[0];
        // simple[1] >= 2 keeps the ratio away from a near-zero hit count. If the surfer drew no
        // shots, surfShare is NaN and the assertion fails.
        assertTrue(surfShare + " vs " + simpleShare, simple[1] >= 2 && surfShare < simpleShare / 2);
    }
}
