package xk.hydra.gun;

/**
 * The enemy surfer's presumed view of where my real bullets go: a guess-factor histogram
 * over [-1, 1] of my real shots, hits weighted more by the caller. Kept for the whole battle.
 */
public final class EnemyModel {
    /** Bins centred on -1, -0.9, ..., 1: one per step of HgunAimer's sample grid. */
    private static final int BINS = 21;

    private final double[] bin = new double[BINS];
    private double total;
    /** Shots recorded since {@link #reset()}. */
    public int recorded;

    public void reset() {
        java.util.Arrays.fill(bin, 0.0);
        total = 0.0;
        recorded = 0;
    }

    /** Records a shot at guess factor gf (clamped to [-1, 1]) with the given weight. */
    public void add(double gf, double w) {
        bin[index(gf)] += w;
        total += w;
        recorded++;
    }

    /** Share of the recorded weight in the bin of gf; 0 before anything was recorded. */
    public double mass(double gf) {
        return total > 0.0 ? bin[index(gf)] / total : 0.0;
    }

    private static int index(double gf) {
        double g = gf < -1.0 ? -1.0 : (gf > 1.0 ? 1.0 : gf);
        return (int) Math.round((g + 1.0) * 0.5 * (BINS - 1));
    }
}
