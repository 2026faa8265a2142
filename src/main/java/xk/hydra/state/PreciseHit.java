package xk.hydra.state;

import xk.hydra.core.Field;

/**
 * which bullet headings from (fx, fy) hit the 36x36 box around a target while the
 * bullet travels between distance mind and maxd.
 *
 * the headings are split at every critical angle (box corners, where the two circles
 * cross the box edges, and where the far circle crosses the wall lines). each span is
 * tested at its middle, and the hitting spans are merged into intervals relative to base.
 */
public final class PreciseHit {
    /** half the robot's body box. */
    public static final double HALF = 18;
    public static final double SIZE = HALF * 2;
    public static final double BULLET_RADIUS = 3;
    /** most hit intervals kept per test. */
    public static final int MAX_INTERVALS = 16;

    /** low edge of the body box, rounded to float precision. */
    public static double boxLo(double center) { return (float) (center - HALF); }

    /** true when a circle of radius r around (fx, fy) lies past the farthest corner bound of the box around (tx, ty). */
    public static boolean beyond(double fx, double fy, double r, double tx, double ty) {
        // for tx - fx = 100 and ty - fy = 0, r must exceed sqrt(118² + 18²), about 119.4.
        final double dx = Math.abs(tx - fx) + HALF, dy = Math.abs(ty - fy) + HALF;
        return r * r > dx * dx + dy * dy;
    }

    private static final double TWO_PI = 2 * Math.PI;
    /**
     * at most 4 corners + 8 near-circle + 8 far-circle + 8 wall crossings = 28 candidates, which
     * fits in 32.
     */
    private static final int MAX_CAND = 32;

    /** round the box's low corner to float precision. */
    public boolean floatBox = true;
    /** spans whose far end lies within the bullet radius of a wall don't count as hits. */
    public boolean wall = true;

    // result of the last test
    public boolean hit;
    public double lo, hi;
    /** hit intervals, relative to base, in increasing order. */
    public final double[] ivLo = new double[MAX_INTERVALS], ivHi = new double[MAX_INTERVALS];
    public int n;
    /** the bullet is already past the whole box. */
    public boolean passed;
    /** the bullet doesn't reach the box yet. */
    public boolean ahead;

    private final double[] cand = new double[MAX_CAND];
    private int c;

    /** tests the bullet segment between distances mind and maxd against the box centred on (tx, ty). */
    public boolean test(double fx, double fy, double mind, double maxd, double tx, double ty, double base) {
        hit = false;
        n = 0;
        passed = ahead = false;
        lo = hi = 0;

        if (mind < 0) mind = 0;
        // an empty segment reports ahead, not passed.
        if (maxd < mind) { ahead = true; return false; }
        // with floatBox set this matches boxLo.
        final double bx = floatBox ? (float) (tx - HALF) : tx - HALF,
                     by = floatBox ? (float) (ty - HALF) : ty - HALF,
                     tx2 = bx + SIZE, ty2 = by + SIZE;

        // nearest point of the box is beyond the far radius
        final double nearX = Math.max(bx - fx, Math.max(0, fx - tx2));
        final double nearY = Math.max(by - fy, Math.max(0, fy - ty2));
        if (nearX * nearX + nearY * nearY > maxd * maxd) { ahead = true; return false; }
        // farthest corner of the box is inside the near radius
        final double farX = Math.max(Math.abs(bx - fx), Math.abs(tx2 - fx));
        final double farY = Math.max(Math.abs(by - fy), Math.abs(ty2 - fy));
        // strict compare, so a box whose far corner lies exactly on the near circle still counts.
        if (farX * farX + farY * farY < mind * mind) { passed = true; return false; }

        c = 0;
        // headings use atan2(x, y), so 0 points along +y and the angle turns toward +x, matching
        // sin for x and cos for y below.
        cand[c++] = Math.atan2(bx - fx, by - fy);
        cand[c++] = Math.atan2(bx - fx, ty2 - fy);
        cand[c++] = Math.atan2(tx2 - fx, by - fy);
        cand[c++] = Math.atan2(tx2 - fx, ty2 - fy);
        if (mind > 0) {
            circleX(fx, fy, mind, bx, by, ty2);
            circleX(fx, fy, mind, tx2, by, ty2);
            circleY(fx, fy, mind, by, bx, tx2);
            circleY(fx, fy, mind, ty2, bx, tx2);
        }
        if (maxd > 0) {
            circleX(fx, fy, maxd, bx, by, ty2);
            circleX(fx, fy, maxd, tx2, by, ty2);
            circleY(fx, fy, maxd, by, bx, tx2);
            circleY(fx, fy, maxd, ty2, bx, tx2);
            if (wall) {
                // the wide range accepts every crossing with the wall line.
                circleX(fx, fy, maxd, BULLET_RADIUS, -1e9, 1e9);
                circleX(fx, fy, maxd, Field.W - BULLET_RADIUS, -1e9, 1e9);
                circleY(fx, fy, maxd, BULLET_RADIUS, -1e9, 1e9);
                circleY(fx, fy, maxd, Field.H - BULLET_RADIUS, -1e9, 1e9);
            }
        }

        // make the candidates relative to base in [-PI, PI) and insertion-sort them
        for (int i = 0; i < c; i++) {
            // java's % keeps the sign of the dividend, so d lies in (-2PI, 2PI) and needs one fold
            // into [-PI, PI).
            double d = (cand[i] - base) % TWO_PI;
            if (d >= Math.PI) d -= TWO_PI;
            else if (d < -Math.PI) d += TWO_PI;
            cand[i] = d;
            int j = i - 1;
            while (j >= 0 && cand[j] > d) { cand[j + 1] = cand[j]; j--; }
            cand[j + 1] = d;
        }

        for (int i = 0; i < c; i++) {
            final double a = cand[i];
            // the last span wraps around to the first candidate plus 2PI, so an interval's upper
            // end can pass PI.
            final double b = i + 1 < c ? cand[i + 1] : cand[0] + TWO_PI;
            // duplicate candidates, such as a corner found both as a corner and as a circle
            // crossing, give empty spans that are skipped.
            if (b <= a) continue;
            // test the span at its middle heading
            final double ang = base + (a + b) / 2;
            final double s = Math.sin(ang), co = Math.cos(ang);
            final double ex = fx + maxd * s, ey = fy + maxd * co;
            // only the far end is checked against the walls.
            if (!wall || !nearWall(ex, ey)) {
                if (segmentHitsBox(fx + mind * s, fy + mind * co, ex, ey, bx, by)) {
                    // adjacent spans merge into one interval
                    if (n > 0 && a <= ivHi[n - 1]) ivHi[n - 1] = b;
                    else if (n < MAX_INTERVALS) { ivLo[n] = a; ivHi[n] = b; n++; }
                    // full: stretch the last interval
                    else ivHi[n - 1] = b;
                }
            }
        }
        // lo and hi cover the first to the last interval, including any gaps between them.
        if (n > 0) { hit = true; lo = ivLo[0]; hi = ivHi[n - 1]; }
        return hit;
    }

    /** is the relative angle inside one of the hit intervals. */
    public boolean contains(double a) {
        for (int i = 0; i < n; i++)
            if ((a >= ivLo[i] && a <= ivHi[i]) || (a + TWO_PI >= ivLo[i] && a + TWO_PI <= ivHi[i])) return true;
        return false;
    }

    /** the point is within the bullet radius of a wall. */
    public static boolean nearWall(double x, double y) {
        return x - BULLET_RADIUS <= 0 || y - BULLET_RADIUS <= 0
            || x + BULLET_RADIUS >= Field.W || y + BULLET_RADIUS >= Field.H;
    }

    /** where the line x = X meets a circle of r around (fx, fy), inside [ylo, yhi] */
    private void circleX(double fx, double fy, double r, double X, double ylo, double yhi) {
        final double dx = X - fx, h2 = r * r - dx * dx;
        if (h2 < 0) return;
        final double dy = Math.sqrt(h2);
        if (fy + dy >= ylo && fy + dy <= yhi) cand[c++] = Math.atan2(dx, dy);
        if (fy - dy >= ylo && fy - dy <= yhi) cand[c++] = Math.atan2(dx, -dy);
    }

    /** where the line y = Y meets a circle of r around (fx, fy), inside [xlo, xhi] */
    private void circleY(double fx, double fy, double r, double Y, double xlo, double xhi) {
        final double dy = Y - fy, h2 = r * r - dy * dy;
        if (h2 < 0) return;
        final double dx = Math.sqrt(h2);
        if (fx + dx >= xlo && fx + dx <= xhi) cand[c++] = Math.atan2(dx, dy);
        if (fx - dx >= xlo && fx - dx <= xhi) cand[c++] = Math.atan2(-dx, dy);
    }

    private static int outcode(double x, double y, double bx, double by) {
        int o = 0;
        // bits 1 and 4 mark left and right of the box, and 2 and 8 mark below and above in y.
        if (x < bx) o |= 1; else if (x > bx + SIZE) o |= 4;
        if (y < by) o |= 2; else if (y > by + SIZE) o |= 8;
        return o;
    }

    /** Cohen-Sutherland clip of segment a-b against the box with low corner (left, top). */
    public static boolean segmentHitsBox(double ax, double ay, double bx, double by,
                                         double left, double top) {
        int ob = outcode(bx, by, left, top);
        if (ob == 0) return true;
        int oa;
        while ((oa = outcode(ax, ay, left, top)) != 0) {
            if ((oa & ob) != 0) return false;
            // mask 5 holds the x bits. oa and ob share no bit here, so bx - ax is never zero.
            if ((oa & 5) != 0) {
                final double gx = left + ((oa & 4) != 0 ? SIZE : 0);
                ay += (gx - ax) * (by - ay) / (bx - ax);
                ax = gx;
            } else {
                final double gy = top + ((oa & 8) != 0 ? SIZE : 0);
                // oa has only y bits here and ob lacks that bit, so by - ay is never zero.
                ax += (gy - ay) * (bx - ax) / (by - ay);
                ay = gy;
            }
        }
        return true;
    }
}
