/*
 * Checks the rules that Brain's per-round modes rest on: Bandit's reward learning and arm masks,
 * and MoveHooks writing to static MoveConfig fields. Because MoveHooks changes shared static
 * config, the anti-ram test records the original values first and asserts that switching off
 * restores them.
 */
package xk.hydra.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import xk.hydra.move.MoveConfig;

/** The rules Brain's per-round modes rest on: the regime bandit and the movement hooks. */
public class MetaRulesTest {

    @Test public void banditPrefersTheRewardedArmAndKeepsToItsMask() {
        // Contexts 0 and 1 are both read below; only context 1 receives rewards.
        Bandit b = new Bandit(2, Mode.REGIMES, 1.0);
        for (int i = 0; i < 20; i++) {
            // Over 20 updates STOP_GO always earns 1 and the other two regimes always earn 0.
            b.update(1, Mode.STOP_GO, 1.0);
            b.update(1, Mode.SURF, 0.0);
            b.update(1, Mode.FLATTEN, 0.0);
        }
        Random rng = new Random(1);
        int chosen = 0;
        // A mask with every regime bit set allows all arms; over 100 seeded draws STOP_GO must be
        // picked more than 80 times.
        for (int i = 0; i < 100; i++) if (b.sample(1, (1 << Mode.REGIMES) - 1, rng) == Mode.STOP_GO) chosen++;
        assertTrue("chosen " + chosen, chosen > 80);
        assertEquals(Mode.STOP_GO, b.best(1, (1 << Mode.REGIMES) - 1));
        // A mask holding only the SURF and FLATTEN bits must exclude STOP_GO despite its high
        // reward.
        for (int i = 0; i < 20; i++) assertNotEquals(Mode.STOP_GO, b.sample(1, (1 << Mode.SURF) | (1 << Mode.FLATTEN), rng));
        // context 0 saw nothing: its arms stay at the prior
        assertEquals(0.5, b.mean(0, Mode.STOP_GO), 1e-12);
    }

    @Test public void regimeIsWhatMovementIsConfiguredFor() {
        for (int r = 0; r < Mode.REGIMES; r++) {
            MoveHooks.regime(r, MoveHooks.FLAT_OFF);
            assertEquals(r, MoveHooks.requested());
        }
        MoveHooks.regime(Mode.SURF, MoveHooks.FLAT_OFF);
        // SURF with FLAT_OFF leaves FLATTENER_MODE at 0, and effective called with Mode.REGIMES
        // returns SURF.
        assertEquals(0, MoveConfig.FLATTENER_MODE);
        assertEquals(Mode.SURF, MoveHooks.effective(Mode.REGIMES));
    }

    @Test public void antiRamPostureAppliesAndRestoresTheDistances() {
        double dist = MoveConfig.PREFERRED_DISTANCE, retreat = MoveConfig.MAX_RETREAT_ANGLE, ram = MoveConfig.ANTI_RAM_DISTANCE;
        MoveHooks.antiRam(true);
        // A second switch-on must not overwrite the saved values, or switching off would restore
        // the posture's values instead of the originals.
        MoveHooks.antiRam(true); // a second switch-on must not save the posture's own values
        assertEquals(MetaConfig.RAM_DISTANCE, MoveConfig.PREFERRED_DISTANCE, 0);
        assertEquals(MetaConfig.RAM_RETREAT_ANGLE, MoveConfig.MAX_RETREAT_ANGLE, 0);
        assertEquals(MetaConfig.RAM_ANTI_RAM_DISTANCE, MoveConfig.ANTI_RAM_DISTANCE, 0);
        MoveHooks.antiRam(false);
        assertEquals(dist, MoveConfig.PREFERRED_DISTANCE, 0);
        assertEquals(retreat, MoveConfig.MAX_RETREAT_ANGLE, 0);
        assertEquals(ram, MoveConfig.ANTI_RAM_DISTANCE, 0);
    }
}
