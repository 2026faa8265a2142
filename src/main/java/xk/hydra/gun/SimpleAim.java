package xk.hydra.gun;

/** Predicts where a target moving with a constant turn rate (optionally braking)
 *  will be when a bullet from the source reaches it, stopping it at the walls. */
public final class SimpleAim {
    public double x, y; public int steps;   // last result

    private static final double WALL_EPS = 1e-6; // tolerance before a step counts as crossing a wall
    public static final int MAX_STEPS = 120;

    /** Per step: heading += omega if a turn applies; speed stepped 2/tick toward 0
     *  while {@code hasStop}; the velocity is rebuilt only when heading or speed
     *  changed. Position is clamped to the 18 px wall box; on wall contact the
     *  target stops. @return bearing from (ex,ey) to the predicted position;
     *  fields: x,y predicted position, steps ticks traced. */
    public double predict(double ex, double ey, double x, double y, double h, double v, double omega,
                          boolean hasStop, double bv, double fieldW, double fieldH) {
        double minX = 18.0, minY = 18.0;
        double maxX = fieldW - 18.0, maxY = fieldH - 18.0;
        // Starting inside the box means any out-of-box step comes from this step's velocity, so
        // the divisors in the wall test are nonzero.
        x = clamp(x, minX, maxX); y = clamp(y, minY, maxY);
        // Heading 0 points along +y and grows clockwise; the atan2(dx, dy) at the return uses the
        // same convention.
        double vx = v*Math.sin(h), vy = v*Math.cos(h); int t = 1;
        for (; t <= MAX_STEPS; t++) {
            boolean dirty = false; // heading or speed changed this step
            // Turning only happens while moving, so a stopped or wall-pinned target keeps its
            // heading.
            if (omega != 0.0 && v != 0.0) { h += omega; dirty = true; }
            if (hasStop && v != 0.0) { // stopping rule: |v| -= 2 per tick, floored at 0
                // e.g. v = 7 brakes to 5, 3, 1, then 0 over four ticks.
                v = v > 0.0 ? Math.max(0.0, v - 2.0) : Math.min(0.0, v + 2.0);
                dirty = true;
            }
            if (dirty) { vx = v*Math.sin(h); vy = v*Math.cos(h); }
            double nx = x + vx, ny = y + vy;
            if (nx < minX - WALL_EPS || nx > maxX + WALL_EPS || ny < minY - WALL_EPS || ny > maxY + WALL_EPS) {
                double s = 1.0; // progress fraction of this step's motion before first wall contact
                if (nx < minX - WALL_EPS) s = Math.min(s, (minX - x)/vx); if (nx > maxX + WALL_EPS) s = Math.min(s, (maxX - x)/vx);
                if (ny < minY - WALL_EPS) s = Math.min(s, (minY - y)/vy); if (ny > maxY + WALL_EPS) s = Math.min(s, (maxY - y)/vy);
                if (!(s > 0.0)) s = 0.0; // boundary scrape: no progress before contact
                nx = x + s*vx; ny = y + s*vy; // the clamp below pins it inside the box
                // With v = 0 the turn and brake rules stop firing and velocity is never rebuilt,
                // so the target stays put for the remaining steps.
                vx = 0.0; vy = 0.0; v = 0.0; // wall: heading persists, speed stuck
            }
            x = clamp(nx, minX, maxX); y = clamp(ny, minY, maxY);
            double dx = x - ex, dy = y - ey, travel = t*bv;
            // Comparing squares avoids a square root; e.g. bv = 11 at t = 3 covers 33 px, enough
            // for a target 30 px away.
            if (travel*travel >= dx*dx + dy*dy) break; // bullet has covered the distance
        }
        this.x = x; this.y = y;
        // Without a break the loop exits with t = MAX_STEPS + 1, hence the cap.
        steps = Math.min(t, MAX_STEPS);
        return Math.atan2(x - ex, y - ey);
    }

    private static double clamp(double val, double lo, double hi) { return val < lo ? lo : (val > hi ? hi : val); }
}
