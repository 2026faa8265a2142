package xk.hydra.bots;

import xk.hydra.Config;
import xk.hydra.Hydra;

/** Test robot: a non-shipped Hydra with a deliberate fault every 7th tick. */
public class FaultyHydra extends Hydra {
    static { Config.DEBUG_FAULT_PERIOD = 7; }
}
