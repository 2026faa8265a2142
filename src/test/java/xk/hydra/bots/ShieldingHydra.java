package xk.hydra.bots;

import xk.hydra.Hydra;
import xk.hydra.shield.ShieldConfig;

/**
 * Test robot: Hydra forced into its shield stance, standing still and shooting the enemy's bullets down.
 * It plans every enemy bullet as exactly head-on (no heading tolerance, no learned offset).
 */
public class ShieldingHydra extends Hydra {
    static {
        ShieldConfig.FORCE_ALWAYS = true;
        // Max equal to min leaves no room for heading tolerance.
        ShieldConfig.HEADING_TOL_MAX = ShieldConfig.HEADING_TOL_MIN;
        ShieldConfig.OFFSET_MODEL = false;
    }
}
