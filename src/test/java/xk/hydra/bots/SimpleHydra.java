package xk.hydra.bots;

import xk.hydra.Config;
import xk.hydra.Hydra;

/** Test robot: Hydra with the simple wiring (SimpleMover and SimpleGunner), the baseline for the full stack. */
public class SimpleHydra extends Hydra {
    static { Config.DEFAULT_WIRING = false; }
}
