package xk.hydra.gun;

import java.util.Random;

import xk.hydra.core.Field;
import xk.hydra.core.MoveSim;
import xk.hydra.core.PState;
import xk.hydra.core.U;
import xk.hydra.move.MoveConfig;
import xk.hydra.move.Steer;
import xk.hydra.move.Surfer;
import xk.hydra.state.EnemyWave;
import xk.hydra.state.World;

/**
 * Predicted own path over the coming ticks, produced by simulating the surfer's current
 * option step by step. Waves are only read (origin, fire time, speed); everything else
 * comes from the movement simulator.
 */
public final class SelfPath {

    /** Follows the surfer's current option. */
    public static final int MODE_SURF = 0;
    /** Keeps the current velocity without steering. */
    public static final int MODE_LINEAR = 1;
    /** Surfing with the enemy position taken from the mirror fit. */
    public static final int MODE_SURF_CLOSED = 2;
    /** Like MODE_SURF_CLOSED, with random legs once the first wave has passed. */
    public static final int MODE_LEGS = 3;

    public static final int MAX = 160;

    /** Predicted positions and the movement commands between them. */
    public final double[] x = new double[MAX];
    public final double[] y = new double[MAX];
    public final double[] cmdTurn = new double[MAX];
    public final double[] cmdDist = new double[MAX];
    public final double[] cmdVel = new double[MAX];
    /** Number of valid positions. */
    public int count;
    /** World time of the last computation. */
    public long time = Long.MIN_VALUE;
    public int mode = -1;
    /** Whether the last path was produced by following the surfer. */
    public boolean surfPlan;
    /** Number of steps of the last path taken while surfing the first wave. */
    public int planSteps;

    private final Steer steer = new Steer();
    private final PState s = new PState();

    // --- Enemy state used while computing a path. ----------
    private long now;
    private double ex;
    private double ey;
    private double evx;
    private double evy;
    private double eAdv;
    private MirrorFit fit;
    private World world;
    private boolean closed;
    private double cex;
    private double cey;

    // --- Random legs. ------------------------------------------
    private Random random;
    private boolean legs;
    private static final int MAX_LEGS = 24;
    private final int[] legDir = new int[MAX_LEGS];
    private final int[] legLen = new int[MAX_LEGS];
    private final double[] legCap = new double[MAX_LEGS];
    private boolean legsDrawn;

    /** Sets the mirror fit used for the closed modes. */
    public void setMirror(MirrorFit fit) {
        this.fit = fit;
    }

    /** Sets the random source for the legs; new legs are drawn on next use. */
    public void setRandom(Random random) {
        this.random = random;
        legsDrawn = false;
    }

    /** Draws a new set of random legs and invalidates the current path. */
    public void newLegs() {
        if (random == null) return;
        int lo = GunConfig.MIR_LEG_MIN;
        int hi = GunConfig.MIR_LEG_MAX;
        for (int i = 0; i < MAX_LEGS; i++) {
            legDir[i] = random.nextBoolean() ? 1 : -1;
            legLen[i] = lo + random.nextInt(hi > lo ? hi - lo + 1 : 1);
            legCap[i] = random.nextDouble() < GunConfig.MIR_LEG_STOP ? 0.0 : 8.0;
        }
        legsDrawn = true;
        time = Long.MIN_VALUE;
    }

    /**
     * Computes up to maxSteps positions starting at from; the previous path is reused when
     * it was computed at the same time, in the same mode and is long enough.
     */
    public void compute(World world, Surfer surf, PState from, int maxSteps, int mode) {
        if (time == world.time && this.mode == mode && count >= maxSteps) return;
        time = world.time;
        this.mode = mode;
        count = Math.min(maxSteps, MAX);
        if (count < 1) count = 1;
        surfPlan = false;
        planSteps = 0;
        Surfer surf2 = mode == MODE_LINEAR ? null : surf;
        closed = (mode == MODE_SURF_CLOSED || mode == MODE_LEGS)
                && fit != null && fit.bestType >= 0;
        legs = mode == MODE_LEGS && closed && random != null;
        this.world = world;
        if (surf2 == null || !surf2.firstStepValid
                || !(Math.abs(surf2.firstStep.x - from.x) < 1e-6)
                || !(Math.abs(surf2.firstStep.y - from.y) < 1e-6)
                || !world.enemyKnown) {
            straight(from, count);
            return;
        }
        surfPath(world, surf2, from, count);
    }

    /** Keeps the current velocity and heading. */
    private void straight(PState from, int count) {
        s.copy(from);
        x[0] = s.x;
        y[0] = s.y;
        double v = s.v;
        for (int i = 1; i < count; i++) {
            cmdTurn[i - 1] = 0;
            if (v == 0.0) {
                cmdDist[i - 1] = 0;
                cmdVel[i - 1] = 0;
                x[i] = s.x;
                y[i] = s.y;
                continue;
            }
            cmdDist[i - 1] = v > 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
            cmdVel[i - 1] = Math.abs(v);
            MoveSim.step(s, 0.0, cmdDist[i - 1], cmdVel[i - 1]);
            x[i] = s.x;
            y[i] = s.y;
        }
    }

    /** Follows the surfer's option until its wave has passed, then continues orbiting. */
    private void surfPath(World world, Surfer surf, PState from, int count) {
        surfPlan = true;
        now = world.time;
        ex = world.ex;
        ey = world.ey;
        if (world.enemyAlive) {
            evx = world.ev * Math.sin(world.eh);
            evy = world.ev * Math.cos(world.eh);
            eAdv = world.enemyMotion.advVel;
        } else {
            evx = evy = eAdv = 0.0;
        }
        int opt = surf.lastOption;
        EnemyWave w1 = surf.surf1;
        EnemyWave w2 = surf.surf2;
        int dir = surf.dir;
        double cap = 8.0;
        // options 0/2 drive forward, 1/3 backward, 2/3 slowly, 4 stops, 5+ alternate by parity
        if (opt == 0 || opt == 2) {
            dir = 1;
        } else if (opt == 1 || opt == 3) {
            dir = -1;
        } else if (opt >= 5) {
            dir = (opt - 5) % 2 == 0 ? 1 : -1;
        }
        if (opt == 2 || opt == 3) {
            cap = MoveConfig.SLOW_VEL;
        } else if (opt == 4) {
            cap = 0.0;
        }
        if (dir == 0) dir = 1;
        // phase 0: surfing the first wave, 1: the second wave, 2: no wave left
        EnemyWave cur = (opt < 0 || w1 == null || !w1.active) ? null : w1;
        int phase = cur != null ? 0 : 2;
        boolean surfing = cur != null;
        s.copy(from);
        x[0] = s.x;
        y[0] = s.y;
        long tickTime = now + 1;
        int legLeft = 0;
        int legIdx = -1;
        if (legs && !legsDrawn) {
            newLegs();
            time = world.time;
        }
        for (int i = 1; i < count; i++) {
            if (legs && phase > 0) {
                if (legLeft <= 0 && legIdx + 1 < MAX_LEGS) {
                    dir = legDir[++legIdx];
                    legLeft = legLen[legIdx];
                    cap = legCap[legIdx];
                }
                legLeft--;
            }
            if (cur != null && passed(cur, tickTime, s.x, s.y)) {
                if (phase == 0) {
                    surfing = false;
                    cap = 8.0;
                    if (w2 != null && w2.active && w2 != w1) {
                        cur = w2;
                        phase = 1;
                    } else phase = 2;
                } else phase = 2;
            }
            double ox;
            double oy;
            if (cur != null && (phase == 0 || (phase < 2 && !legs))) {
                ox = cur.originX;
                oy = cur.originY;
            } else if (cur != null && !legs) {
                ox = cur.originX;
                oy = cur.originY;
            } else if (closed) {
                enemyAt(tickTime, i);
                ox = cex;
                oy = cey;
            } else {
                ox = clampX(ex + (tickTime - now) * evx);
                oy = clampY(ey + (tickTime - now) * evy);
            }
            if (closed) enemyAt(tickTime, i);
            double tangent = travelAngle(s.x, s.y, tickTime, dir, ox, oy);
            steer.plan(s, tangent, cap);
            cmdTurn[i - 1] = steer.turn;
            cmdDist[i - 1] = steer.dist;
            cmdVel[i - 1] = steer.maxVel;
            MoveSim.step(s, steer.turn, steer.dist, steer.maxVel);
            tickTime++;
            if (surfing) planSteps++;
            x[i] = s.x;
            y[i] = s.y;
        }
    }

    /**
     * Enemy position from the mirror fit: our position bestLag ticks earlier, taken from our
     * history or from the path computed so far, reflected and offset.
     */
    private void enemyAt(long tick, int count) {
        long t = tick - fit.bestLag;
        double srcX;
        double srcY;
        if (t <= now) {
            if (world.me.has(t)) {
                srcX = world.me.x(t);
                srcY = world.me.y(t);
            } else {
                srcX = world.x;
                srcY = world.y;
            }
        } else {
            int j = (int) (t - now - 1);
            if (j >= count) {
                srcX = s.x;
                srcY = s.y;
            } else {
                srcX = x[j];
                srcY = y[j];
            }
        }
        cex = fit.clampX(MirrorFit.reflectX(fit.bestType, srcX, world.fieldW) + fit.offX,
                world.fieldW);
        cey = fit.clampY(MirrorFit.reflectY(fit.bestType, srcY, world.fieldH) + fit.offY,
                world.fieldH);
    }

    /** Whether the wave front has passed the point at the given tick. */
    private static boolean passed(EnemyWave w, long tick, double px, double py) {
        double r = (tick - w.fireTime) * w.speed - 25.46;
        if (r <= 0) return false;
        double dx = px - w.originX;
        double dy = py - w.originY;
        return dx * dx + dy * dy < r * r;
    }

    private static double clampX(double px) {
        return U.clamp(px, 18.0, Field.W - 18.0);
    }

    private static double clampY(double py) {
        return U.clamp(py, 18.0, Field.H - 18.0);
    }

    /**
     * Desired travel angle of a step: away from a ramming enemy, otherwise perpendicular to
     * the wave origin with distance control, smoothed near walls.
     */
    private double travelAngle(double fx, double fy, long tickTime, int dir,
            double ox, double oy) {
        long tt = tickTime - now;
        double tex = closed ? cex : clampX(ex + tt * evx);
        double tey = closed ? cey : clampY(ey + tt * evy);
        double dist = U.dist(fx, fy, tex, tey);
        boolean ram = dist < MoveConfig.ANTI_RAM_DISTANCE && eAdv > MoveConfig.ANTI_RAM_ADV_VEL;
        double angle;
        if (ram) {
            angle = U.bearing(tex, tey, fx, fy) + dir * MoveConfig.ANTI_RAM_ANGLE;
        } else {
            double tan = Math.PI / 2 - U.clamp(
                    (MoveConfig.PREFERRED_DISTANCE - dist) / MoveConfig.DISTANCE_GAIN_PX,
                    -MoveConfig.MAX_APPROACH_ANGLE,
                    MoveConfig.MAX_RETREAT_ANGLE
            );
            angle = U.bearing(ox, oy, fx, fy) + dir * tan;
        }
        if (Field.wallDistance(fx, fy) > MoveConfig.WALL_STICK + MoveConfig.WALL_MARGIN) return angle;
        return Field.smooth(fx, fy, angle, dir, MoveConfig.WALL_STICK, MoveConfig.WALL_MARGIN);
    }
}
