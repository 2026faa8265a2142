package velmetra;

import xk.hydra.Hydra;

/** Released variant of Hydra; always reports itself as shipped. */
public class JKHydra extends Hydra {

    @Override protected boolean shipped() { return true; }
}
