package xk.hydra;

import static org.junit.Assert.fail;

import org.junit.Test;

import robocode.exception.DeathException;
import robocode.exception.WinException;

/** Brain's error path: faults are reported and swallowed, Robocode's control errors go through. */
public class BrainRulesTest {

    @Test public void onlyRobocodesControlErrorsGetThrough() {
        Brain b = new Brain();
        b.error(9, new IllegalStateException("a fault")); // no robot yet: printed, not thrown
        // Not a control error, so rethrowControl must return normally for it.
        Brain.rethrowControl(new StackOverflowError());
        for (Error control : new Error[] {new DeathException(), new WinException(), new ThreadDeath()}) {
            try {
                b.error(9, control);
                fail("swallowed " + control);
            } catch (Error expected) {
                // A different Error than the one passed fails the test.
                if (expected != control) throw expected;
            }
        }
    }
}
