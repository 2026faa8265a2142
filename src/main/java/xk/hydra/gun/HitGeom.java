/*
 * Computes the range of bearings from an origin at which a bullet can touch one 36-pixel enemy box
 * while its travelled distance lies between a minimum and a maximum. It then removes the bearings
 * whose point at a given radius would come within bullet radius of a field wall. hull must run
 * first: it sets the lo, hi and inside fields relative to a reference bearing, and clipWall reads
 * and rewrites them using the same reference. Bearings follow atan2(dx, dy), so zero points along
 * +y and x grows with the sine.
 */
package xk.hydra.gun;

/**
 * Mutable scratch for bullet-vs-box geometry. Computes the bearing interval,
 * relative to a reference angle, in which a bullet at a distance between a
 * minimum and maximum can intersect one enemy box, and optionally clips that
 * interval against the field walls.
 */
public final class HitGeom {

    public static final double HALF = 18.0;
    public static final double SIZE = 36.0;
    public static final double BULLET_RADIUS = 3.0;

    public double lo;
    public double hi;
    public boolean inside;

    /**
     * Rounded to float precision; a centre of 100 gives 82.
     */
    public static double boxLo(double centre) {
        return (float) (centre - HALF);
    }

    /**
     * True when a bullet-radius circle around (x, y) touches or crosses any edge of [0, fieldW] by
     * [0, fieldH].
     */
    public static boolean nearWall(double x, double y, double fieldW, double fieldH) {
        return x - BULLET_RADIUS <= 0
                || y - BULLET_RADIUS <= 0
                || x + BULLET_RADIUS >= fieldW
                || y + BULLET_RADIUS >= fieldH;
    }

    /**
     * Bit 1 is left of the box, 4 right, 2 below, 8 above; 0 means inside or on the border.
     */
    private static int outcode(double x, double y, double lx, double ly) {
        int c = 0;
        if (x < lx) c |= 1;
        else if (x > lx + SIZE) c |= 4;
        if (y < ly) c |= 2;
        else if (y > ly + SIZE) c |= 8;
        return c;
    }

    /** Cohen-Sutherland segment-vs-static-AABB test. */
    public static boolean segmentHitsBox(double x1, double y1, double x2, double y2,
                                         double lx, double ly) {
        // Only the first endpoint is ever moved, so an inside second endpoint is an immediate hit.
        int oc2 = outcode(x2, y2, lx, ly);
        if (oc2 == 0) return true;
        int oc1;
        while ((oc1 = outcode(x1, y1, lx, ly)) != 0) {
            // Both endpoints lie beyond the same edge, so the segment cannot reach the box.
            if ((oc1 & oc2) != 0) return false;
            double edge;
            // Mask 5 selects the left and right bits. The divisor is nonzero because the second
            // endpoint is not past the same edge.
            if ((oc1 & 5) != 0) {
                edge = lx + ((oc1 & 4) != 0 ? SIZE : 0);
                y1 += (edge - x1) * (y2 - y1) / (x2 - x1);
                x1 = edge;
            } else {
                edge = ly + ((oc1 & 8) != 0 ? SIZE : 0);
                x1 += (edge - y1) * (x2 - x1) / (y2 - y1);
                y1 = edge;
            }
        }
        return true;
    }

    /**
     * Fills lo/hi with the bearing range, relative to reference, covering the part of the
     * box centred on (tx, ty) that lies between minDist and maxDist from (ox, oy).
     * Returns false if no part of the box lies in that ring.
     */
    public boolean hull(double ox, double oy, double minDist, double maxDist,
                        double tx, double ty, double reference) {
        double lx = boxLo(tx), ly = boxLo(ty), hx = lx + SIZE, hy = ly + SIZE;
        inside = false;
        // nx and ny are the per-axis gaps to the nearest box point; fx and fy are the offsets to
        // the farthest corner.
        double nx = ox < lx ? lx - ox : ox > hx ? ox - hx : 0;
        double ny = oy < ly ? ly - oy : oy > hy ? oy - hy : 0;
        double fx = Math.max(Math.abs(lx - ox), Math.abs(hx - ox));
        double fy = Math.max(Math.abs(ly - oy), Math.abs(hy - oy));
        double min2 = minDist * minDist;
        double max2 = maxDist * maxDist;
        if (nx * nx + ny * ny > max2 || fx * fx + fy * fy < min2) return false;
        // An origin inside or on the box takes every bearing, and clipWall then leaves the
        // interval untouched.
        if (nx == 0 && ny == 0) {
            inside = true;
            lo = -Math.PI;
            hi = Math.PI;
            return true;
        }

        // Angles are measured from the bearing of the box centre, which keeps them away from the
        // ±π wrap. Each rotated atan2 yields a point's bearing minus centre.
        double centre = Math.atan2(tx - ox, ty - oy);
        double slo = Math.sin(centre), clo = Math.cos(centre);
        double best0 = Double.POSITIVE_INFINITY;
        double best1 = Double.NEGATIVE_INFINITY;
        for (int c = 0; c < 4; c++) {
            double dx = ((c & 1) == 0 ? lx : hx) - ox;
            double dy = ((c & 2) == 0 ? ly : hy) - oy;
            double d2 = dx * dx + dy * dy;
            if (d2 < min2 || d2 > max2) continue;
            double a = Math.atan2(dx * clo - dy * slo, dx * slo + dy * clo);
            if (a < best0) best0 = a;
            if (a > best1) best1 = a;
        }

        // Adds the points where each ring circle crosses a box edge. For a vertical edge at offset
        // fixed, dy = ±sqrt(r² − fixed²), kept only if it lies on that edge. A zero minimum radius
        // is skipped.
        for (int r = 0; r < 2; r++) {
            double rr = (r == 0) ? min2 : max2;
            if (rr <= 0) continue;
            for (int side = 0; side < 2; side++) {
                double fixed = (side == 0 ? lx : hx) - ox;
                double v2 = rr - fixed * fixed;
                if (v2 >= 0) {
                    double yy = Math.sqrt(v2);
                    if (oy + yy >= ly && oy + yy <= hy) {
                        double a = Math.atan2(fixed * clo - yy * slo, fixed * slo + yy * clo);
                        if (a < best0) best0 = a;
                        if (a > best1) best1 = a;
                    }
                    if (oy - yy >= ly && oy - yy <= hy) {
                        double a = Math.atan2(fixed * clo + yy * slo, fixed * slo - yy * clo);
                        if (a < best0) best0 = a;
                        if (a > best1) best1 = a;
                    }
                }
                fixed = (side == 0 ? ly : hy) - oy;
                v2 = rr - fixed * fixed;
                if (v2 >= 0) {
                    double xx = Math.sqrt(v2);
                    if (ox + xx >= lx && ox + xx <= hx) {
                        double a = Math.atan2(xx * clo - fixed * slo, xx * slo + fixed * clo);
                        if (a < best0) best0 = a;
                        if (a > best1) best1 = a;
                    }
                    if (ox - xx >= lx && ox - xx <= hx) {
                        double a = Math.atan2(-xx * clo - fixed * slo, -xx * slo + fixed * clo);
                        if (a < best0) best0 = a;
                        if (a > best1) best1 = a;
                    }
                }
            }
        }
        // No corner or crossing was found.
        if (best0 > best1) return false;
        // Java % keeps the sign, so the next step wraps the value into [−π, π); −4 becomes about
        // 2.283.
        double rel = (centre - reference) % (2 * Math.PI);
        rel = (rel >= 0) ? (rel < Math.PI ? rel : rel - 2 * Math.PI)
                : (rel >= -Math.PI ? rel : rel + 2 * Math.PI);
        lo = rel + best0;
        hi = rel + best1;
        return true;
    }

    /**
     * Removes the angle band [a, b] (shifted by whole turns to lie near the interval) from
     * [start, end], keeping the larger remaining side. Returns false if nothing remains.
     */
    private boolean subtract(double start, double end, double a, double b) {
        // Shifts [a, b] by the whole number of turns that brings its midpoint nearest to that of
        // [start, end]. For start 0, end 1, a 6, b 7: k is −2π, the band becomes about [−0.283,
        // 0.717], and [0.717, 1] is kept.
        double k = Math.rint(((start + end) - (a + b)) / (4 * Math.PI)) * (2 * Math.PI);
        a += k; b += k;
        if (Math.max(start, a) > Math.min(end, b)) {
            resultStart = start; resultEnd = end;
            return true;
        }
        double leftGap = a - start;
        double rightGap = end - b;
        if (leftGap <= 0 && rightGap <= 0) return false;
        if (leftGap >= rightGap) {
            resultStart = start;
            resultEnd = a;
        } else {
            resultStart = b;
            resultEnd = end;
        }
        return true;
    }

    /**
     * Output of subtract, read by clipWall right after each successful call.
     */
    private double resultStart;
    private double resultEnd;

    public boolean clipWall(double ox, double oy, double radius,
                            double reference, double fieldW, double fieldH) {
        // A radius that is zero, negative or NaN leaves the interval as is.
        if (inside || !(radius > 0)) return true;
        double start = reference + lo;
        double end = reference + hi;
        double max = fieldW - BULLET_RADIUS;
        // At bearing θ, x = ox + radius·sinθ, so the right limit is passed where sinθ > v. Here v
        // ≥ 1 cuts nothing and v ≤ −1 makes the band a full turn. With ox 100, radius 200 and
        // fieldW 800, v is about 3.49.
        double v = (max - ox) / radius;
        if (v < 1) {
            double a = v <= -1 ? -Math.PI / 2 : Math.asin(v);
            if (!subtract(start, end, a, Math.PI - a)) return false;
            start = resultStart; end = resultEnd;
        }
        double min = BULLET_RADIUS;
        // With ox 100 and radius 200, v is −0.485, so bearings from about 3.65 to 5.78 are
        // removed.
        v = (min - ox) / radius;
        if (v > -1) {
            double a = v >= 1 ? Math.PI / 2 : Math.asin(v);
            if (!subtract(start, end, Math.PI - a, 2 * Math.PI + a)) return false;
            start = resultStart; end = resultEnd;
        }
        max = fieldH - BULLET_RADIUS;
        // The top and bottom walls use y = oy + radius·cosθ, giving bands centred on 0 and on π.
        v = (max - oy) / radius;
        if (v < 1) {
            double a = v <= -1 ? Math.PI : Math.acos(v);
            if (!subtract(start, end, -a, a)) return false;
            start = resultStart; end = resultEnd;
        }
        min = BULLET_RADIUS;
        v = (min - oy) / radius;
        if (v > -1) {
            double a = v >= 1 ? 0 : Math.acos(v);
            if (!subtract(start, end, a, 2 * Math.PI - a)) return false;
            start = resultStart; end = resultEnd;
        }
        // A false return before this leaves lo and hi as hull set them.
        lo = start - reference;
        hi = end - reference;
        return true;
    }
}
