package xk.hydra.state;

/**
 * the situation at aim time: the raw quantities describing shooter and target,
 * and the normalised feature vector built from them.
 */
public final class Situation {

    public long aimTime;            // when the aim was committed
    public boolean enemyShoots;
    public boolean real;
    // geometry the features are cut from
    public double originX, originY;
    public double targetX, targetY, targetH, targetV;
    public double directAngle;
    public int dir;                 // the target's lateral direction
    public double power, bulletSpeed, mea, dist;

    // raw feature quantities
    public double flight;
    public double latVel, advVel;
    public int accel, sinceDir, sinceDecel, sinceStop;
    public double wallFwd, wallBack;
    public double moved8, moved16, moved32;

    // indices into f
    public static final int DIST = 0, FLIGHT = 1, LAT_VEL = 2, ADV_VEL = 3, ACCEL = 4,
                            SINCE_DIR = 5, SINCE_DECEL = 6, WALL_FWD = 7, WALL_BACK = 8,
                            MOVED16 = 9, POWER = 10, DIMS = 11;
    /** normalised features, filled by normalise(). */
    public final double[] f = new double[DIMS];

    public void copy(Situation o) {
        aimTime = o.aimTime;
        enemyShoots = o.enemyShoots;
        real = o.real;
        originX = o.originX; originY = o.originY;
        targetX = o.targetX; targetY = o.targetY; targetH = o.targetH; targetV = o.targetV;
        directAngle = o.directAngle; dir = o.dir;
        power = o.power; bulletSpeed = o.bulletSpeed; mea = o.mea; dist = o.dist;
        flight = o.flight; latVel = o.latVel; advVel = o.advVel; accel = o.accel;
        sinceDir = o.sinceDir; sinceDecel = o.sinceDecel; sinceStop = o.sinceStop;
        wallFwd = o.wallFwd; wallBack = o.wallBack;
        moved8 = o.moved8; moved16 = o.moved16; moved32 = o.moved32;
        System.arraycopy(o.f, 0, f, 0, DIMS);
    }

    /** scales the raw quantities above into f. */
    public void normalise() {
        f[DIST] = clamp01(dist / 900);
        f[FLIGHT] = clamp01(flight / 80);
        f[LAT_VEL] = clamp01(latVel / 8);
        f[ADV_VEL] = clamp01((advVel + 8) / 16);
        f[ACCEL] = (accel + 1) / 2.0;
        final double span = flight > 1 ? flight : 1;
        f[SINCE_DIR] = clamp01(sinceDir / span);
        f[SINCE_DECEL] = clamp01(sinceDecel / span);
        f[WALL_FWD] = Math.min(1.5, wallFwd / mea) / 1.5;
        f[WALL_BACK] = Math.min(1.0, wallBack / mea);
        f[MOVED16] = clamp01(moved16 / 128);
        f[POWER] = clamp01(power / 3);
    }

    private static double clamp01(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    public static final String[] NAMES = { "dist", "flight", "latVel", "advVel", "accel",
        "sinceDir", "sinceDecel", "wallFwd", "wallBack", "moved16", "power" };
}
