package xk.hydra.gun;

import robocode.Bullet;

import xk.hydra.core.Phys;
import xk.hydra.state.Wave;

/**
 * Our own wave — extends the shared {@link Wave} geometry with the touched offset band,
 * per-gun hit verdicts and the real bullet's own settlement.
 */
public final class MyWave extends Wave {

    /** Number of per-gun verdict slots. */
    public static final int MAX_GUNS = 10;

    public static final byte FLYING = 0, HIT = 1, WALL = 2;

    public static final byte EV_NONE = 0, EV_HIT = 1, EV_MISSED = 2, EV_COLLISION = 3;

    /** Id assigned in creation order. */
    public int serial;

    /** In the active list; cleared when the wave is recycled. */
    public boolean active;

    /** A real bullet we fired rides this wave. */
    public boolean real;

    /** Some enemy position the wave was tested against was not observed, or turns were missed. */
    public boolean tainted;

    /** Some tick's hull test reported the enemy inside. */
    public boolean inside;

    /** Virtual-gun index whose aim this wave carries, or {@code -1}. */
    public int aimGun = -1;

    public boolean shadowed;

    public boolean hgunEval;

    public boolean hgunChanged;

    public double aimConf = -1;

    /** Feature vector recorded for this firing. */
    public final double[] features = new double[GunFeatures.DIMS];

    /** Next tick the wave is stepped at. */
    public long nextK;

    // ── this wave's touched offset band ──
    /** Touched offset band, relative to the direct angle. */
    public double offLo, offHi;
    /** Unwrapped centre of the last touch, used to unwrap the next one. */
    private double lastCentre;

    /**
     * Waves are recycled, so every per-wave field set here must be reset; a new field left out
     * would carry over from the wave's last use.
     */
    public void start(int serial, double originX, double originY, long fireTime, double power) {
        super.init(originX, originY, fireTime, power);
        this.serial = serial;
        active = true;
        real = false; tainted = false; inside = false;
        aimGun = -1; shadowed = false; hgunEval = false; hgunChanged = false; aimConf = -1;
        nextK = fireTime;
        offLo = offHi = 0;
        lastCentre = 0; hasAngles = false;
        guns = 0;
        bullet = null; realAngle = 0; realState = FLYING;
        realNextK = fireTime; realEndTime = -1; realEvent = EV_NONE; realEventTime = -1;
        realChecked = false; realCounted = false; learned = false;
    }

    // ── per-gun hit verdicts (FLYING / HIT / WALL) ──
    /** One past the highest gun slot set. */
    public int guns;
    public final double[] gunAngle = new double[MAX_GUNS];
    // Cached sine and cosine of each gun angle.
    private final double[] gunSin = new double[MAX_GUNS], gunCos = new double[MAX_GUNS];
    public final byte[] gunState = new byte[MAX_GUNS];
    public void setGunAngle(int gun, double angle) {
        // An out-of-range slot is ignored, and gunHit then reports false for it.
        if (gun < 0 || gun >= MAX_GUNS) return;
        gunAngle[gun] = angle;
        gunSin[gun] = Math.sin(angle);
        gunCos[gun] = Math.cos(angle);
        gunState[gun] = FLYING;
        if (gun >= guns) guns = gun + 1;
        hasAngles = true;
    }
    /** Some gun angle has been set. */
    public boolean hasAngles;

    // ── real bullet settlement ──
    public Bullet bullet;
    public double realAngle;
    private double realSin, realCos;
    /** Same FLYING / HIT / WALL states, on the real bullet's own line. */
    public byte realState;
    public long realNextK;
    public long realEndTime;
    public byte realEvent;
    public long realEventTime;
    /** The real bullet's outcome has been checked against its event. */
    public boolean realChecked;
    public boolean realCounted;
    /** The wave's passage has been reported. */
    public boolean learned;

    /** Bind the real bullet fired for this wave, adopting its origin and power. */
    public void setReal(Bullet bullet, double originX, double originY, double realAngle, double power) {
        real = true;
        this.bullet = bullet;
        // The wave's origin becomes the real bullet's origin.
        this.originX = originX; this.originY = originY;
        // Speed and mea are recomputed only when the power differs, and both sides of mea are
        // reset to the symmetric value.
        if (power != this.power) {
            this.power = power;
            speed = Phys.bulletSpeed(power);
            mea = Phys.mea(speed);
            meaFwd = mea; meaBack = mea;
        }
        this.realAngle = realAngle;
        realSin = Math.sin(realAngle); realCos = Math.cos(realAngle);
        realState = FLYING; realNextK = fireTime; realEndTime = -1;
    }

    /** Normalized guess factor of an offset off the direct angle, for this wave's mea. */
    public double gfOfOffset(double off) { return dir * off / mea; }

    /**
     * Advance the wave one tick against the enemy at ({@code ex}, {@code ey}): grow the
     * touched offset band, settle the per-gun verdicts and detect passage.
     */
    public void step(long k, double ex, double ey, boolean observed, HitGeom geom, double fieldW, double fieldH) {
        nextK = k + 1;
        if (!observed) tainted = true;
        // These are the wave radii at the start and end of tick k. Example: fireTime 10, k 13,
        // speed 14 gives 42 and 56.
        double t0 = (k - fireTime) * speed, t1 = t0 + speed;
        // The band and the gun verdicts change only on ticks where the hull test touches and the
        // wall clip passes.
        if (geom.hull(originX, originY, t0, t1, ex, ey, directAngle)
                && geom.clipWall(originX, originY, t1, directAngle, fieldW, fieldH)) {
            double shift = 0;
            // An inside touch applies no shift and leaves lastCentre unchanged.
            if (geom.inside) {
                inside = true;
            } else {
                double centre = 0.5 * (geom.lo + geom.hi);
                if (touched) {
                    // Unwrap the centre to within half a turn of the previous one.
                    while (centre + shift - lastCentre > Math.PI) shift -= 2 * Math.PI;
                    while (centre + shift - lastCentre < -Math.PI) shift += 2 * Math.PI;
                }
                lastCentre = centre + shift;
            }
            double lo = geom.lo + shift, hi = geom.hi + shift;
            if (!touched) {
                touched = true;
                firstTouch = k;
                offLo = lo;
                offHi = hi;
            } else {
                if (lo < offLo) offLo = lo;
                if (hi > offHi) offHi = hi;
            }
            lastTouch = k;
            hitLo = directAngle + offLo;
            hitHi = directAngle + offHi;
            if (hasAngles) {
                // The enemy box's low corner is computed once and shared by every gun this tick.
                double boxLx = HitGeom.boxLo(ex), boxLy = HitGeom.boxLo(ey);
                for (int g = 0; g < guns; g++)
                    if (gunState[g] == FLYING)
                        gunState[g] = test(gunSin[g], gunCos[g], t0, t1, boxLx, boxLy, fieldW, fieldH);
            }
        }
        // Passed once the radius, less 8.01, is beyond the enemy's far corner.
        double dx = Math.abs(ex - originX) + 18.0, dy = Math.abs(ey - originY) + 18.0;
        double back = t1 - 8.0 - 0.01;
        // Without the back > 0 test, a negative radius would square to a large value and mark the
        // wave passed too early.
        if (back > 0 && back * back > dx * dx + dy * dy) passed = true;
    }

    /**
     * Advance the real bullet's line one tick against the enemy at ({@code ex}, {@code ey});
     * the first hit or wall sticks.
     */
    public void stepReal(long now, double ex, double ey, double fieldW, double fieldH) {
        // This advances even after the bullet has settled.
        realNextK = now + 1;
        if (realState != FLYING) return;
        double t0 = (now - fireTime) * speed, t1 = t0 + speed;
        byte s = test(realSin, realCos, t0, t1, HitGeom.boxLo(ex), HitGeom.boxLo(ey), fieldW, fieldH);
        if (s != FLYING) { realState = s; realEndTime = now + 1; }
    }

    /** Classify one beam tick: wall (endpoint near the wall), enemy hit (sweep), else flying. */
    private byte test(double sin, double cos, double t0, double t1,
                      double boxLx, double boxLy, double fieldW, double fieldH) {
        double x1 = originX + t1 * sin, y1 = originY + t1 * cos;
        // The wall is tested first, so a tick whose endpoint is near the wall counts as WALL even
        // if the segment also crosses the box.
        if (HitGeom.nearWall(x1, y1, fieldW, fieldH)) return WALL;
        return HitGeom.segmentHitsBox(originX + t0 * sin, originY + t0 * cos, x1, y1, boxLx, boxLy)
                ? HIT : FLYING;
    }

    /** Per-gun verdict for virtual gun {@code g}. {@code false} for unsettled/unknown. */
    public boolean gunHit(int g) { return g >= 0 && g < guns && gunState[g] == HIT; }
}
