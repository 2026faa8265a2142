package xk.hydra.core;

/**
 * Pure math for bullet-wave physics. No Robocode state.
 *
 * Time is integer game turns. Bullets are advanced by accumulating one speed
 * step per turn, and collide() tests the segments two bullets sweep each turn
 * to find the turn at which they cross.
 */
public final class BulletGeom {
    private BulletGeom() {}

    /**
     * Crossing kinds, also stored as doubles in the type slot of shadows() output.
     */
    public static final int NONE = 0;
    public static final int CERTAIN = 1;
    public static final int IF_A_FIRST = 2;
    public static final int IF_B_FIRST = 3;

    /** Bullet speed for a given power, with power clamped to [0.1, 3]. */
    public static double speed(double power) {
        // Example: power 3 gives 11, power 0.1 gives 19.7, and power 5 is clamped to 3 and gives
        // 11.
        return 20.0 - 3.0 * Math.min(Math.max(power, 0.1), 3.0);
    }

    /** A stand-in "turn" for a bullet that will never hit a wall. */
    public static final long NEVER = Long.MAX_VALUE;

    /**
     * Distance from the field edge at which a bullet counts as hitting the wall.
     */
    public static final double WALL_MARGIN = 3.0;

    /**
     * Shadow arcs narrower than this (rad) are treated as nothing.
     */
    public static final double MIN_WIDTH = 1e-12;

    /** Doubles per arc in shadows() output: {start angle, end angle, type, turn}. */
    public static final int STRIDE = 4;

    /**
     * Static and shared by every caller, so setField() changes wall tests everywhere.
     */
    private static double fieldW = 800, fieldH = 600;

    public static void setField(double w, double h) { fieldW = w; fieldH = h; }

    /** True if a bullet at (x,y) is within WALL_MARGIN of a field edge. */
    public static boolean hitsWall(double x, double y) {
        // Negated so that NaN coordinates count as a wall hit. A point exactly WALL_MARGIN from an
        // edge also counts as a hit.
        return !(x - WALL_MARGIN > 0 && y - WALL_MARGIN > 0
              && x + WALL_MARGIN < fieldW && y + WALL_MARGIN < fieldH);
    }

    /** Position of a bullet from (x0,y0) after `turns` turns (at most 4096),
     *  accumulating one step per turn. */
    public static void position(double x0, double y0, double heading, double speed, long turns, double[] out) {
        double dx = speed * Math.sin(heading), dy = speed * Math.cos(heading);
        double x = x0, y = y0;
        long t = turns > MAX_TURNS ? MAX_TURNS : turns;
        // Positions are accumulated step by step rather than multiplied out, so they match the
        // positions the stepping loops in collide() and shadows() reach. A negative turns value
        // leaves the start point unchanged.
        for (long tt = 0; tt < t; tt++) { x += dx; y += dy; }
        out[0] = x; out[1] = y;
    }

    /** Turn, counted on from t0, at which a bullet reaches its wall,
     *  or NEVER if it flies past MAX_TURNS without hitting one. */
    public static long wallTurn(double x0, double y0, double heading, double speed, long t0) {
        double dx = speed * Math.sin(heading), dy = speed * Math.cos(heading);
        double x = x0, y = y0; long t = t0;
        for (int i = 0; i < MAX_TURNS; i++) {
            x += dx; y += dy; t++;
            if (hitsWall(x, y)) return t;
        }
        return NEVER;
    }

    // ---- bullet-bullet ray-raster ----

    public static final int MAX_TURNS = 4096;

    /**
     * Segment-vs-segment intersection (the "segments cross" test).
     */
    public static boolean intersect(double x1, double y1, double x2, double y2,
                                    double x3, double y3, double x4, double y4) {
        double x31 = x3 - x1, x43 = x4 - x3;
        double x21 = x2 - x1;
        double y31 = y3 - y1, y43 = y4 - y3;
        double y21 = y2 - y1;
        // Parallel or collinear segments give f == 0, so uA and uB become infinite or NaN and fail
        // every range test. Such segments never count as crossing.
        double f = y21 * x43 - x21 * y43;
        double uA = (x21 * y31 - y21 * x31) / f;
        double uB = (x43 * y31 - y43 * x31) / f;
        return uA >= 0 && uA <= 1 && uB >= 0 && uB <= 1;
    }

    /**
     * Finds the first turn at or after tStart at which bullet A and bullet B
     * collide, testing the segments each sweeps per turn against each other and
     * against the other bullet's previous segment. Writes the turn to out[0],
     * the crossing point to out[1..2] and the start points of the two crossing
     * segments (A, then B) to out[3..6].
     *
     * @return CERTAIN, IF_A_FIRST or IF_B_FIRST for the kind of crossing, NONE if none
     */
    public static int collide(double aX, double aY, double aHead, double aSpeed, long aT0, long aWallT,
                              double bX, double bY, double bHead, double bSpeed, long bT0, long bWallT,
                              long tStart, double[] out) {
        double aDx = aSpeed * Math.sin(aHead), aDy = aSpeed * Math.cos(aHead);
        double bDx = bSpeed * Math.sin(bHead), bDy = bSpeed * Math.cos(bHead);

        // floorT is the first turn at which both bullets are in flight. If either reaches its wall
        // before then, the two can never meet.
        long floorT = Math.max(aT0, bT0) + 1;
        if (aWallT < floorT || bWallT < floorT) return NONE;

        // Walk A up to turn floorT - 1.
        double aPx = aX, aPy = aY, aCx = aX, aCy = aY;
        int guard = MAX_TURNS;
        // Steps A from its own start turn to floorT - 1 so both bullets stand at the same turn. aP
        // keeps the point one step back for the previous-segment tests.
        for (long t = aT0 + 1; t < floorT; t++) {
            aPx = aCx; aPy = aCy;
            aCx += aDx; aCy += aDy;
            if (hitsWall(aCx, aCy) || --guard < 0) return NONE;
        }

        // Same, for B.
        double bPx = bX, bPy = bY, bCx = bX, bCy = bY;
        guard = MAX_TURNS;
        for (long t = bT0 + 1; t < floorT; t++) {
            bPx = bCx; bPy = bCy;
            bCx += bDx; bCy += bDy;
            if (hitsWall(bCx, bCy) || --guard < 0) return NONE;
        }

        // Walk both bullets turn by turn; a bullet's new segment only counts
        // before the turn it reaches its wall.
        long turnsLeft = MAX_TURNS;
        // Stops at the earlier wall turn or after MAX_TURNS steps, whichever comes first.
        for (long t = floorT; t <= aWallT && t <= bWallT && --turnsLeft >= 0; t++) {
            double aNx = aCx + aDx, aNy = aCy + aDy, bNx = bCx + bDx, bNy = bCy + bDy;
            // aWallT is pulled in to the turn whose step lands in the wall. The segment into the
            // wall then no longer counts as live, but A's previous segment can still be hit on
            // that turn.
            if (t < aWallT && hitsWall(aNx, aNy)) aWallT = t;
            if (t < bWallT && hitsWall(bNx, bNy)) bWallT = t;
            if (t >= tStart) {
                boolean aLive = t < aWallT, bLive = t < bWallT;
                boolean crossed  = aLive && bLive && intersect(aCx, aCy, aNx, aNy, bCx, bCy, bNx, bNy);
                // B has a previous segment only once it has flown a full turn past bT0. Before
                // that, bP equals B's start point and there is nothing to test.
                boolean aOverlap = aLive && t - 1 > bT0 && intersect(aCx, aCy, aNx, aNy, bPx, bPy, bCx, bCy);
                boolean bOverlap = bLive && t - 1 > aT0 && intersect(bCx, bCy, bNx, bNy, aPx, aPy, aCx, aCy);
                if (crossed || aOverlap || bOverlap) {
                    out[0] = t;
                    if (crossed) { // both current segments cross
                        cross(aCx, aCy, aNx, aNy, bCx, bCy, bNx, bNy, out);
                        out[3] = aCx; out[4] = aCy; out[5] = bCx; out[6] = bCy;
                        return CERTAIN;
                    } else if (aOverlap) { // A's segment crosses B's previous one
                        cross(aCx, aCy, aNx, aNy, bPx, bPy, bCx, bCy, out);
                        out[3] = aCx; out[4] = aCy; out[5] = bPx; out[6] = bPy;
                        // If both previous-segment tests hit, each bullet crossed the other's path
                        // whatever the order, so the result is CERTAIN.
                        return bOverlap ? CERTAIN : IF_A_FIRST;
                    } else { // B's segment crosses A's previous one
                        cross(bCx, bCy, bNx, bNy, aPx, aPy, aCx, aCy, out);
                        // A's reported start is its previous point, because B crossed the segment
                        // A swept last turn.
                        out[3] = aPx; out[4] = aPy; out[5] = bCx; out[6] = bCy;
                        return IF_B_FIRST;
                    }
                }
            }
            aPx = aCx; aPy = aCy; aCx = aNx; aCy = aNy;
            bPx = bCx; bPy = bCy; bCx = bNx; bCy = bNy;
        }
        return NONE;
    }

    /** True intersection position of segment (a1->a2) with (b1->b2) - only called
     *  when intersect() above already guarantees one exists. */
    private static void cross(double x1, double y1, double x2, double y2,
                              double x3, double y3, double x4, double y4, double[] out) {
        double x31 = x3 - x1, x43 = x4 - x3, x21 = x2 - x1;
        double y31 = y3 - y1, y43 = y4 - y3, y21 = y2 - y1;
        double f = y21 * x43 - x21 * y43;
        // This is the fraction along the first segment, the value intersect() names uB. The point
        // is found on the first segment.
        double uA = (x43 * y31 - y43 * x31) / f;
        out[1] = x1 + uA * x21; out[2] = y1 + uA * y21;
    }

    // ---- shadows() : angular shadows of a bullet's path in a wave ----

    /**
     * Angular arcs, seen from the shooter, of the bullet's per-turn segments that
     * lie inside the wave ring between radius (t-1-fireTurn)*power and
     * (t-fireTurn)*power, for turns t from turnMin up to turnMax.
     *
     * @param out      out array with space for ≥ 4*{@code capacity} doubles, each arc
     *                 stored as {start angle, end angle, type, turn}
     * @param capacity maximum number of arcs that fit in {@code out}
     * @return number of arcs written to {@code out}
     */
    public static int shadows(double shooterX, double shooterY, double power, long fireTurn,
                              double startX, double startY, double heading, double rate,
                              long turnStart, long turnEnd, long turnMin, long turnMax,
                              double[] out, int capacity) {
        double dx = rate * Math.sin(heading), dy = rate * Math.cos(heading);
        // tStart is the first turn at which both the wave and the bullet exist.
        long tStart = Math.max(fireTurn, turnStart) + 1;
        if (turnEnd < tStart || turnMax < tStart) return 0;
        double px = startX, py = startY, cx = startX, cy = startY;
        int guard = MAX_TURNS;
        // Brings the bullet from turnStart up to tStart - 1 and keeps the previous point for the
        // IF_A_FIRST test.
        for (long t = turnStart + 1; t < tStart; t++) {
            px = cx; py = cy; cx += dx; cy += dy;
            if (hitsWall(cx, cy) || --guard < 0) return 0;
        }
        int count = 0;
        guard = MAX_TURNS;
        for (long t = tStart; t <= turnEnd && t <= turnMax && --guard >= 0; t++) {
            double nx = cx + dx, ny = cy + dy;
            if (t < turnEnd && hitsWall(nx, ny)) turnEnd = t;
            if (t >= turnMin) {
                // Example: fireTurn 10, t 13, power 11 gives a ring from 22 to 33.
                double lo = (t - 1 - fireTurn) * power;
                double hi = (t - fireTurn) * power;
                if (t < turnEnd) {
                    count = clip(cx, cy, nx, ny, shooterX, shooterY, lo, hi, CERTAIN, t, out, count, capacity);
                    // The ring one turn behind starts at lo - power, which is 0 or more only when
                    // t - 1 > fireTurn.
                    if (t - 1 > fireTurn)
                        count = clip(cx, cy, nx, ny, shooterX, shooterY, lo - power, lo, IF_B_FIRST, t, out, count, capacity);
                }
                // The previous segment exists only after one full turn of flight. It is still
                // tested on the turn the bullet reaches its wall.
                if (t - 1 > turnStart)
                    count = clip(px, py, cx, cy, shooterX, shooterY, lo, hi, IF_A_FIRST, t, out, count, capacity);
            }
            px = cx; py = cy; cx = nx; cy = ny;
        }
        return count;
    }

    private static int clip(double ax, double ay, double bx, double by, double cx, double cy,
                            double rLo, double rHi, int type, long t, double[] out, int count, int capacity) {
        double fx = ax - cx, fy = ay - cy, dx = bx - ax, dy = by - ay;
        double a2 = dx * dx + dy * dy;
        // A zero-length or NaN step has no shadow.
        if (!(a2 > 0)) return count;
        double b = fx * dx + fy * dy, cq = fx * fx + fy * fy;
        // Solves |f + u*d| = rHi for u along the segment, where f runs from the shooter to the
        // segment start.
        double disc = b * b - a2 * (cq - rHi * rHi);
        if (disc < 0) return count;
        double sd = Math.sqrt(disc);
        double uLo = (-b - sd) / a2, uHi = (-b + sd) / a2;
        // Clamps the outer-circle interval to the segment, u in [0, 1].
        if (uLo < 0) uLo = 0;
        if (uHi > 1) uHi = 1;
        if (!(uHi > uLo)) return count;
        // With rLo <= 0 there is no inner hole to cut out.
        double discIn = rLo > 0 ? b * b - a2 * (cq - rLo * rLo) : -1;
        if (discIn > 0) {
            double sdIn = Math.sqrt(discIn);
            double iLo = (-b - sdIn) / a2, iHi = (-b + sdIn) / a2;
            if (iLo > uLo && iHi < uHi) { // inner ring splits the shadow into 2
                count = emit(fx, fy, dx, dy, uLo, iLo, type, t, out, count, capacity);
                return emit(fx, fy, dx, dy, iHi, uHi, type, t, out, count, capacity);
            }
            if (iLo <= uLo && iHi >= uHi) return count; // inner entirely covers it
            // The inner circle covers one end of the interval, so that end is trimmed.
            if (iLo <= uLo) { if (iHi > uLo) uLo = iHi; } else if (iLo < uHi) uHi = iLo;
            if (!(uHi > uLo)) return count;
        }
        return emit(fx, fy, dx, dy, uLo, uHi, type, t, out, count, capacity);
    }

    private static int emit(double fx, double fy, double dx, double dy,
                            double uLo, double uHi, int type, long t, double[] out, int count, int capacity) {
        // Arcs beyond capacity are dropped silently.
        if (count >= capacity || !(uHi > uLo)) return count;
        double a1 = Math.atan2(fx + uLo * dx, fy + uLo * dy);
        double a2 = Math.atan2(fx + uHi * dx, fy + uHi * dy);
        // The sign of the cross product orders the two ends so the arc runs from wa0 toward
        // increasing angle.
        boolean ccw = fy * dx - fx * dy > 0;
        double wa0 = ccw ? a1 : a2;
        double wa1 = ccw ? a2 : a1;
        // atan2 returns values in (-pi, pi], so wa0 ends up in [0, 2pi). w is kept in [0, 2pi), so
        // out[idx + 1] may exceed 2pi.
        if (wa0 < 0) wa0 += 2 * Math.PI;
        double w = wa1 - wa0;
        while (w < 0) w += 2 * Math.PI;
        while (w >= 2 * Math.PI) w -= 2 * Math.PI;
        // Written this way so a NaN width is rejected too.
        if (!(w >= MIN_WIDTH)) return count;
        int idx = count * STRIDE;
        out[idx] = wa0; out[idx + 1] = wa0 + w; out[idx + 2] = type; out[idx + 3] = t;
        return count + 1;
    }

    // ---- shield() : best shield angle opportunity in a compact arc ----

    /** Shared scratch for shadows() output. */
    private static final double[] TMP = new double[4 * 256];
    /**
     * Shared scratch, so shield() calls must not overlap. shield() also rewrites the type fields
     * while merging.
     */
    private static final int TMP_MAX = 256;

    /**
     * Narrowest free shadow arc (rad) that counts as a shield opportunity.
     */
    public static final double MIN_SHIELD_WIDTH = 1e-9;

    /**
     * Finds the widest CERTAIN shadow of the bullet in the shooter's wave and
     * widens it by every other shadow overlapping it, directly or through
     * another merged shadow.
     *
     * @param out array with space for ≥ 7 doubles, receives:
     *            {@code out[0]=centerAngle, out[1]=halfWidth, out[2]=turn,
     *            out[3]=F0, out[4]=F1, out[5]=W0, out[6]=W1}
     *            where F0..F1 is the free arc and W0..W1 the widened arc.
     * @return true if a free shadow at least MIN_SHIELD_WIDTH wide exists
     */
    public static boolean shield(double bulletX, double bulletY, double heading, double rate,
                                 long bulletTurn, long bulletEnd, double shooterX, double shooterY,
                                 double power, long fireTurn, double[] out) {
        // turnMax has no bound here, so the walk is limited only by the wall and by MAX_TURNS.
        int n = shadows(shooterX, shooterY, power, fireTurn,
                bulletX, bulletY, heading, rate, bulletTurn, bulletEnd,
                fireTurn + 1, Long.MAX_VALUE, TMP, TMP_MAX);
        int freeIdx = -1;
        double freeW = 0;
        for (int k = 0; k < n; k++) {
            // Only CERTAIN arcs are candidates. emit() guarantees end >= start, so the width is
            // end - start.
            if (TMP[k * STRIDE + 2] != CERTAIN) continue;
            double cw = TMP[k * STRIDE + 1] - TMP[k * STRIDE];
            if (cw > freeW) {
                freeW = cw;
                freeIdx = k;
            }
        }
        // No free shadow, or only ones narrower than MIN_SHIELD_WIDTH: no opportunity.
        if (freeIdx < 0 || freeW < MIN_SHIELD_WIDTH) return false;

        double F0 = TMP[freeIdx * STRIDE], F1 = TMP[freeIdx * STRIDE + 1];
        double R0 = F0, R1 = F1;

        boolean changed = true;
        while (changed) {
            changed = false;
            for (int k = 0; k < n; k++) {
                // Merged arcs are marked NONE so each one widens the range at most once. The outer
                // loop repeats because a widened range can reach arcs skipped earlier.
                if (k == freeIdx || TMP[k * STRIDE + 2] == NONE) continue;
                double k0 = TMP[k * STRIDE], k1 = TMP[k * STRIDE + 1];
                // Shifts the arc by whole turns so it lies within pi of the range before the
                // overlap test.
                while (k0 > R1 + Math.PI) {k0 -= 2 * Math.PI; k1 -= 2 * Math.PI;}
                while (k1 < R0 - Math.PI) {k0 += 2 * Math.PI; k1 += 2 * Math.PI;}
                if (k0 > R1 + MIN_SHIELD_WIDTH || k1 < R0 - MIN_SHIELD_WIDTH) continue;
                if (k0 < R0) R0 = k0;
                if (k1 > R1) R1 = k1;
                TMP[k * STRIDE + 2] = NONE; // merged; avoid re-checking the same shadow later
                changed = true;
            }
        }
        out[0] = 0.5 * (F0 + F1);
        out[1] = 0.5 * (F1 - F0);
        out[2] = TMP[freeIdx * STRIDE + 3];
        out[3] = F0;
        out[4] = F1;
        out[5] = R0;
        out[6] = R1;
        return true;
    }

    /**
     * Like shield(), but also requires the same free shadow turn when the bullet
     * heading is off by +-robotHalfAngle, and narrows the arcs to what all three
     * runs share.
     */
    public static boolean shieldRobust(double bulletX, double bulletY, double heading, double robotHalfAngle,
                                       double rate, long bulletTurn, long bulletEnd,
                                       double shooterX, double shooterY, double power, long fireTurn,
                                       double[] out) {
        if (!shield(bulletX, bulletY, heading, rate, bulletTurn, bulletEnd, shooterX, shooterY, power, fireTurn, out))
            return false;
        // A zero, negative or NaN half angle returns the plain shield() result.
        if (!(robotHalfAngle > 0)) return true;

        if (!shield(bulletX, bulletY, heading - robotHalfAngle, rate, bulletTurn, bulletEnd, shooterX, shooterY, power, fireTurn, OUT_MINUS))
            return false;
        if (!shield(bulletX, bulletY, heading + robotHalfAngle, rate, bulletTurn, bulletEnd, shooterX, shooterY, power, fireTurn, OUT_PLUS))
            return false;
        // All three runs must find their free shadow on the same turn.
        if (OUT_MINUS[2] != out[2] || OUT_PLUS[2] != out[2]) return false;

        double F0 = out[3], F1 = out[4], R0 = out[5], R1 = out[6];
        for (int k = 0; k < 2; k++) {
            double[] R = k == 0 ? OUT_MINUS : OUT_PLUS;
            // Shifts each side run's angles by whole turns so they line up with F0 before taking
            // the intersection.
            double shift = 0;
            while (R[3] + shift - F0 > Math.PI) shift -= 2 * Math.PI;
            while (R[3] + shift - F0 < -Math.PI) shift += 2 * Math.PI;
            F0 = Math.max(F0, R[3] + shift);
            F1 = Math.min(F1, R[4] + shift);
            R0 = Math.max(R0, R[5] + shift);
            R1 = Math.min(R1, R[6] + shift);
        }
        // The shared free arc must still be at least MIN_SHIELD_WIDTH wide.
        if (!(F1 - F0 >= MIN_SHIELD_WIDTH)) return false;
        out[0] = 0.5 * (F0 + F1);
        out[1] = 0.5 * (F1 - F0);
        out[3] = F0;
        out[4] = F1;
        // Keeps the widened arc containing the shared free arc.
        out[5] = Math.min(R0, F0);
        out[6] = Math.max(R1, F1);
        return true;
    }
    /**
     * Shared scratch for shieldRobust(). shield() fills 7 of the 8 slots.
     */
    private static final double[] OUT_MINUS = new double[8];
    private static final double[] OUT_PLUS = new double[8];

    // ---- robotTurn() : raster a bullet's segments against the robot box ----

    /**
     * Turn at which a bullet moving from (startX,startY) at nowTurn first
     * touches the 36x36 robot box centered on (enemyX,enemyY).
     *
     * @param nowTurn for returning an absolute turn number, same base as elsewhere
     * @return that turn, or NEVER if the bullet reaches a wall first or passes MAX_TURNS
     */
    public static long robotTurn(double startX, double startY, double heading, double rate,
                                 long nowTurn, double enemyX, double enemyY) {
        double dx = rate * Math.sin(heading), dy = rate * Math.cos(heading);
        double px = startX, py = startY;
        long t = nowTurn;
        for (int i = 0; i < MAX_TURNS; i++) {
            double cx = px + dx, cy = py + dy;
            t++;
            // The wall is tested first, so a bullet that reaches a wall and the robot on the same
            // turn returns NEVER.
            if (hitsWall(cx, cy)) return NEVER; // bullet dies on the wall first
            // Tests the segment swept this turn, from the previous point to the current one.
            if (hitsRobot(px, py, cx, cy, enemyX, enemyY)) return t;
            px = cx;
            py = cy;
        }
        return NEVER;
    }

    /** Outcode clipping of segment (cx,cy)-(nx,ny) against the robot box,
     *  whose corner is rounded to float. */
    private static boolean hitsRobot(double cx, double cy, double nx, double ny, double enemyX, double enemyY) {
        // 18 is half the 36-wide box.
        double minX = (float) (enemyX - 18), minY = (float) (enemyY - 18);
        double maxX = minX + 36,            maxY = minY + 36;

        int endCode = outcode(nx, ny, minX, minY, maxX, maxY);
        if (endCode == 0) return true;

        // The loop is capped at 8 clipping steps. Running out of steps counts as a hit.
        for (int i = 0; i < 8; i++) {
            int startCode = outcode(cx, cy, minX, minY, maxX, maxY);
            if (startCode == 0) return true;
            if ((startCode & endCode) != 0) return false;

            // The start is left or right of the box, so it is clipped to that vertical edge. nx !=
            // cx here, because otherwise both codes would share that bit and the test above would
            // already have returned false.
            if ((startCode & (1 | 4)) != 0) {
                double window = (startCode & 4) != 0 ? maxX : minX;
                cy += (window - cx) * (ny - cy) / (nx - cx);
                cx = window;
            } else {
                double window = (startCode & 8) != 0 ? maxY : minY;
                cx += (window - cy) * (nx - cx) / (ny - cy);
                cy = window;
            }
        }
        return true;
    }

    /**
     * Bits: 1 is left of minX, 4 is right of maxX, 2 is below minY, 8 is above maxY. Points on an
     * edge count as inside.
     */
    private static int outcode(double px, double py, double minX, double minY,
                            double maxX, double maxY) {
        int code = 0;
        if (px < minX) {
            code |= 1;
        } else { 
            if (px > maxX) code |= 4;
        }
        if (py < minY) {
            code |= 2;
        } else { 
            if (py > maxY) code |= 8;
        }
        return code;
    }
}
