/*
 * Stores one candidate enemy shot as mutable public fields, filled in a single call by set so that
 * one instance can be reused.
 */
package xk.hydra.state;

/** One hypothesised enemy shot. */
public final class FireHypothesis {
    public static final double EXACT = 1e-6;
    public static final double UNKNOWN = 3;
    public long fireTime;
    public double originX, originY;
    public double power;
    public double weight;
    public int group;
    public int member;
    public double powerTol = EXACT;
    public boolean originReal = true;

    public void set(long ft, double x, double y, double p, double w, int g) {
        fireTime = ft;
        originX = x; originY = y;
        power = p; weight = w; group = g;
        // Resetting these keeps a reused instance from carrying over a member index, power
        // tolerance or origin flag from its previous use.
        member = 0; powerTol = EXACT; originReal = true;
    }
}
