package xk.hydra.bots;

import xk.hydra.Hydra;
import xk.hydra.shield.ShieldConfig;

/**
 * Test robot: the default wiring with bullet shielding off in practice. The advisor's plain
 * (non-evidence) rules stop the stance after three enemy shots, since no enemy fires above power 4.
 */
public class UnshieldedHydra extends Hydra {
    static { ShieldConfig.EVIDENCE = false; ShieldConfig.MIN_POWER = 4; }
}
