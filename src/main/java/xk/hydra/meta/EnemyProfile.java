package xk.hydra.meta;

/**
 * The enemy's classes, recomputed from the {@link Fingerprint}'s battle statistics:
 * its gun context ({@code Mode.GUN_*}), its movement context ({@code Mode.MOVE_*})
 * and the rammer flag.
 */
public final class EnemyProfile {

    /** Revealed enemy shells needed before a gun class is given. */
    public static final int MIN_REVEALED = 8;
    /** Share of revealed shells aimed head-on, linear or circular for a simple gun. */
    public static final double SIMPLE_SHARE = 0.6;
    /** Other guns: hits over the random-aim baseline at or above which the gun is learning, else statistical. */
    public static final double LEARNING_RATIO = 1.5;

    /** Scanned ticks needed before a movement class is given. */
    public static final long MIN_TICKS = 100;
    /** Ram tendency (rams per round + 10 x close fast share) of a rammer. */
    public static final double RAM_TENDENCY = 1.0;
    /** Share of still ticks of a stationary enemy. */
    public static final double STILL_SHARE = 0.8;
    /** Share of ticks on the mirror image of our track of a mirror mover. */
    public static final double MIRROR_SHARE = 0.5;
    /** Direction runs needed, and the run length's coefficient of variation at or below which, for a regular mover. */
    public static final int MIN_RUNS = 10;
    public static final double REGULAR_CV = 0.35;

    public int gunCtx = Mode.GUN_UNKNOWN;
    public int moveCtx = Mode.MOVE_UNKNOWN;
    public boolean rammer;

    public void reset() {
        gunCtx = Mode.GUN_UNKNOWN;
        moveCtx = Mode.MOVE_UNKNOWN;
        rammer = false;
    }

    public void classify(Fingerprint fp) {
        gunCtx = Mode.GUN_UNKNOWN;
        if (fp.revealed >= MIN_REVEALED) {
            if (fp.simpleShare() >= SIMPLE_SHARE) {
                gunCtx = Mode.GUN_SIMPLE;
            } else {
                gunCtx = fp.hitRateRatio() >= LEARNING_RATIO ? Mode.GUN_LEARNING : Mode.GUN_STATISTICAL;
            }
        }

        moveCtx = Mode.MOVE_UNKNOWN;
        rammer = false;
        if (fp.scannedTicks < MIN_TICKS) {
            return;
        }
        rammer = fp.ramTendency() >= RAM_TENDENCY;
        if (rammer) {
            moveCtx = Mode.MOVE_RAMMER;
        } else if (fp.stationaryFraction() >= STILL_SHARE) {
            moveCtx = Mode.MOVE_STATIONARY;
        } else if (fp.mirrorScore() >= MIRROR_SHARE) {
            moveCtx = Mode.MOVE_MIRROR;
        } else if (fp.runN >= MIN_RUNS && fp.runCv() <= REGULAR_CV) {
            moveCtx = Mode.MOVE_REGULAR;
        } else {
            moveCtx = Mode.MOVE_IRREGULAR;
        }
    }
}
