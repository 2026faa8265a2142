package xk.hydra.move;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import xk.hydra.Battles;

/** The default wiring surfs: a head-on gun hits it far less than it hits the simple mover. */
public class SurferBattleTest {

    private static double enemyHitShare(Battles b) {
        int[] s = b.shots("sample.Fire");
        return (double) s[1] / Math.max(1, s[0]);
    }

    @Test public void surferDodgesAHeadOnGun() throws Exception {
        Battles surf = Battles.run(10, "velmetra.JKHydra*", "sample.Fire");
        Battles simple = Battles.run(10, "xk.hydra.bots.SimpleHydra*", "sample.Fire");
        double surfShare = enemyHitShare(surf), simpleShare = enemyHitShare(simple);
        assertTrue(surfShare + " vs " + simpleShare, simpleShare > 0 && surfShare < simpleShare / 2);
        assertFalse(surf.output("velmetra.JKHydra"), surf.hasError("velmetra.JKHydra"));
    }
}
