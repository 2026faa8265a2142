package xk.hydra.bots;

import xk.hydra.Config;
import xk.hydra.Hydra;

/** Test robot: Hydra with the Trace telemetry on, flushed to its console by Brain. */
public class TracingHydra extends Hydra {
    static { Config.TRACE = true; }
}
