package xk.hydra.core;

  /** Battlefield geometry helpers. All coordinates are in pixels, origin at bottom-left
 *  (Robocode convention: x to the right, y up). */
public final class Field {
    private Field() {}

    /** Field width/height; init() overwrites the defaults. */
    public static double W = 800, H = 600;

    public static void init(double w, double h) { W = w; H = h; }

    public static boolean inside(double x, double y, double margin) {
        return x >= margin && x <= W - margin && y >= margin && y <= H - margin;
    }

    public static double wallDistance(double x, double y) {
        return Math.min(Math.min(x, W - x), Math.min(y, H - y));
    }

    /** Distance from (x,y) to the arena wall (inset by {@code margin}) along {@code angle}
     *  (Robocode bearing); 0 if not positive and finite. */
    public static double rayToWall(double x, double y, double angle, double margin) {
        double sin = Math.sin(angle), cos = Math.cos(angle);
        double d = Double.POSITIVE_INFINITY;
        if (sin > 0) d = Math.min(d, (W - margin - x) / sin);
        else if (sin < 0) d = Math.min(d, (margin - x) / sin);
        if (cos > 0) d = Math.min(d, (H - margin - y) / cos);
        else if (cos < 0) d = Math.min(d, (margin - y) / cos);
        return d > 0 && d <= Double.MAX_VALUE ? d : 0;
    }

    /** Wall smoothing: turns heading h by the smallest amount in direction dir so
     *  that moving {@code move} stays within {@code margin} of the walls. */
    private static final double SMOOTH_EPS = 1e-6;
    private static final double SMOOTH_TOL = 1e-9;
    private static final double ORBIT_EPS = 0.001;

    public static double smooth(double x, double y, double h, int dir, double move, double margin) {
        if (inside(x + move * Math.sin(h), y + move * Math.cos(h), margin)) return h;
        double s = dir >= 0 ? 1 : -1;
        double lo = margin + SMOOTH_EPS, hi = margin + SMOOTH_TOL;
        double rr = move * move, best = Double.POSITIVE_INFINITY;
        for (int wall = 0; wall < 2; wall++) {           // vertical walls: x = lo / x = W-lo
            double dx = (wall == 0 ? lo : W - lo) - x, dy2 = rr - dx * dx;
            if (dy2 < 0 || x + dx < hi || x + dx > W - hi) continue;
            double dy = Math.sqrt(dy2);
            if (y + dy >= hi && y + dy <= H - hi) best = rot(h, s, dx, dy, best);
            if (y - dy >= hi && y - dy <= H - hi) best = rot(h, s, dx, -dy, best);
        }
        for (int wall = 0; wall < 2; wall++) {           // horizontal walls: y = lo / y = H-lo
            double dy = (wall == 0 ? lo : H - lo) - y, dx2 = rr - dy * dy;
            if (dx2 < 0 || y + dy < hi || y + dy > H - hi) continue;
            double dx = Math.sqrt(dx2);
            if (x + dx >= hi && x + dx <= W - hi) best = rot(h, s, dx, dy, best);
            if (x - dx >= hi && x - dx <= W - hi) best = rot(h, s, -dx, dy, best);
        }
        if (best == Double.POSITIVE_INFINITY) {          // no reachable point: steer to center
            double c = U.bearing(x, y, W / 2, H / 2);
            // NaN bearing: keep h if it is finite, else 0
            return c == c ? c : h - h == 0 ? h : 0;
        }
        return h + s * best;
    }

    private static double rot(double h, double s, double dx, double dy, double best) {
        double r = U.normAbs(s * (Math.atan2(dx, dy) - h));
        return r < best ? r : best;
    }

    /** Smallest angle, measured from the bearing to the target (clamped into the
     *  18 px wall band) in direction dir, through which the target point could
     *  swing around (x, y) at its current distance before it touches a wall line
     *  of that band; {@code move} if none is closer or the target is at (x, y). */
    public static double orbitWallDistance(double x, double y, double tx, double ty,
                                           int dir, double move) {
        final double x2 = W - 18, y2 = H - 18;
        final double cx = U.clamp(tx, 18, x2), cy = U.clamp(ty, 18, y2);
        double relX = cx - x, relY = cy - y;
        double dist = Math.sqrt(relX * relX + relY * relY);
        if (!(dist > 1e-9)) return move;
        double base = Math.atan2(relX, relY);            // bearing to the target
        boolean pos = dir >= 0;
        double best = move;
        double term;
        term = (18 - ORBIT_EPS - x) / dist;
        if (term > -1 && term < 1) {
            double asn = Math.asin(term);
            double cw = pos ? U.normAbs(Math.PI - asn - base) : U.normAbs(base - asn);
            if (cw < best) best = cw;
        }
        term = (x2 + ORBIT_EPS - x) / dist;
        if (term > -1 && term < 1) {
            double asn = Math.asin(term);
            double cw = pos ? U.normAbs(asn - base) : U.normAbs(base - (Math.PI - asn));
            if (cw < best) best = cw;
        }
        term = (18 - ORBIT_EPS - y) / dist;
        if (term > -1 && term < 1) {
            double acs = Math.acos(term);
            double cw = pos ? U.normAbs(acs - base) : U.normAbs(base + acs);
            if (cw < best) best = cw;
        }
        term = (y2 + ORBIT_EPS - y) / dist;
        if (term > -1 && term < 1) {
            double acs = Math.acos(term);
            double cw = pos ? U.normAbs(-acs - base) : U.normAbs(base - acs);
            if (cw < best) best = cw;
        }
        return best;
    }

}
