package xk.hydra.shield;

import xk.hydra.Brain;
import xk.hydra.core.Field;
import xk.hydra.core.MoveSim;
import xk.hydra.core.PState;
import xk.hydra.core.Phys;
import xk.hydra.core.U;
import xk.hydra.move.MoveCommand;
import xk.hydra.move.Mover;
import xk.hydra.state.EnemyWave;
import xk.hydra.state.World;

/**
 * Shield wrapper around another mover.
 *
 * While the advisor says to shield (or the config forces it), the robot
 * stands still and only makes small shifts, checked by simulation, relative
 * to tracked enemy waves, using the {@link ShieldCore} machinery. When no
 * shield is wanted, or the enemy is too close, every move call is forwarded
 * to the wrapped fallback mover.
 */
public final class ShieldMover implements Mover {

    private final ShieldCore core;
    private final Mover fallback;
    private final PState sim = new PState();

    private boolean shifting;
    private boolean retreating;
    private boolean homeSet;
    private boolean inward;
    private double homeX, homeY;

    // standstill excursion: step out one tick, sit, step back home
    private boolean excPending;     // step-out due
    private boolean excOut;         // stepped out; returning next tick
    private ShieldTarget excTarget;
    private int excId;
    private double excX, excY;
    private double excM;

    public ShieldMover(ShieldCore core, Mover fallback) {
        this.core = core;
        this.fallback = fallback;
    }

    public ShieldCore core() { return core; }

    public Mover fallback() { return fallback; }

    /**
     * Clears all per-round shift, retreat, home and excursion state.
     */
    public void roundStart(Brain b) {
        core.roundStart(b);
        fallback.roundStart(b);
        shifting = false;
        retreating = false;
        homeSet = false;
        inward = false;
        excPending = excOut = false;
        core.excActive = false;
        excTarget = null;
    }

    public void move(Brain b, MoveCommand cmd) {
        long t0 = System.nanoTime();
        // Timing is kept in finally, so a throwing move is still counted.
        try {
            doMove(b, cmd);
        } finally {
            long dt = System.nanoTime() - t0;
            core.moveNs += dt;
            core.lastMoveNs = dt;
            if (dt > core.moveNsMax) core.moveNsMax = dt;
        }
    }

    private void doMove(Brain b, MoveCommand cmd) {
        World w = b.world;
        long now = w.time;
        // With no enemy known, the robot stands still.
        if (!w.enemyKnown) {
            core.mode = 2;
            cmd.set(0.0, 0.0, 0.0);
            return;
        }

        // FORCE_ALWAYS shields unconditionally. FORCE shields until the advisor gives up,
        // otherwise the advisor decides.
        boolean shield = ShieldConfig.FORCE_ALWAYS
            ? true
            : (ShieldConfig.FORCE ? !core.advisor.gaveUp()
                                  : core.advisor.shouldShield());
        if (!shield) {
            core.mode = 0;
            core.fallbackRound = true;
            core.restKnown = false;
            shifting = false;
            homeSet = false;
            excPending = excOut = false;
            core.excActive = false;
            fallback.move(b, cmd);
            return;
        }

        // retreat hysteresis: hand over to the fallback when the enemy is
        // near (or its bullets arrive too fast), take back when it is far
        if (w.enemyAlive) {
            double engage = ShieldConfig.STILL ? ShieldConfig.STILL_NEAR
                                               : ShieldConfig.NEAR;
            double far = ShieldConfig.STILL ? ShieldConfig.STILL_FAR
                                            : ShieldConfig.FAR;
            boolean near = w.enemyDist < engage;
            boolean goFar = w.enemyDist > far;
            // Flight time, for example: distance 300 at bullet speed 15 is 20 ticks. Leaving
            // retreat needs more than RETREAT_FLIGHT + RETREAT_FLIGHT_HYST.
            if (ShieldConfig.RETREAT_FLIGHT > 0) {
                // bullet flight time at the enemy's average power
                double fly = w.enemyDist / Phys.bulletSpeed(
                    core.advisor.avgEnemyPower());
                near |= fly < ShieldConfig.RETREAT_FLIGHT;
                goFar &= fly > ShieldConfig.RETREAT_FLIGHT
                    + ShieldConfig.RETREAT_FLIGHT_HYST;
            }
            // Enter on near, leave only on far; between the two thresholds the current state
            // holds.
            if (!retreating && near) {
                retreating = true;
            } else if (retreating && goFar) {
                retreating = false;
            }
        } else {
            retreating = false;
        }
        // Retreat drops all shield state, so taking back control starts from a fresh rest and
        // home.
        if (retreating) {
            core.mode = 1;
            core.restKnown = false;
            shifting = false;
            homeSet = false;
            excPending = excOut = false;
            core.excActive = false;
            fallback.move(b, cmd);
            return;
        }
        core.mode = 2;

        // inward migration: before the enemy has fired, walk away from the
        // walls to the inner margin
        if (ShieldConfig.STANCE_INWARD && w.enemyAlive
            && core.lastEnemyFire < 0
            && !excPending && !excOut && !shifting) {
            if (inwardWalk(b, w, now, cmd)) return;
        }

        // A cancelled excursion returns false and falls through to the normal stance logic in the
        // same tick.
        if (ShieldConfig.STILL && (excOut || excPending)
            && excursion(b, w, now, cmd)) {
            return;
        }

        boolean atRest = Math.abs(w.v) < 1e-9
            && Math.abs(w.distanceRemaining) < 1e-9;

        // a shift in progress keeps moving until it completes
        if (shifting) {
            if (!atRest) {
                // Re-issues the remaining distance, so the zero command below does not stop the
                // shift early.
                cmd.set(0.0, w.distanceRemaining, 8.0);
                return;
            }
            shifting = false;
        }
        // Any leftover motion outside a shift is braked, and the published rest spot is withdrawn
        // until we stop.
        if (!atRest) {
            core.restKnown = false;
            cmd.set(0.0, 0.0, 0.0);
            return;
        }
        core.restKnown = true;
        core.restX = w.x;
        core.restY = w.y;
        core.restTick = now;

        if (!homeSet) {
            homeSet = true;
            homeX = w.x;
            homeY = w.y;
        }

        // The counter is reset, so another hold needs LOOP_SHOTS new unanswered shots after this
        // one ends.
        if (core.unanswered >= ShieldConfig.LOOP_SHOTS && now >= core.holdUntil
            && w.enemyAlive) {
            // too many unanswered shots: hold for a while
            core.holdUntil = now + ShieldConfig.HOLD_TICKS;
            core.unanswered = 0;
            core.rHolds++;
        }
        if (core.holdBody) {
            cmd.set(0.0, 0.0, 0.0);
            return;
        }

        if (ShieldConfig.STILL) {
            still(b, w, now, cmd);
            return;
        }

        // dodge a dangerous wave first
        if (now >= core.holdUntil) {
            ShieldTarget danger = core.pickDanger(w.x, w.y, now);
            if (danger != null) {
                // The wave is marked whether or not a shift is found.
                danger.ignored = true;
                double m = chooseShift(b, w, danger, ShieldConfig.DODGE_LAT, false);
                if (m != 0.0) {
                    core.rDodges++;
                    start(b, w, m, cmd);
                    return;
                }
            }
        }

        ShieldTarget t = core.pickTarget(w.x, w.y, now);
        core.target = t;
        if (t == null) {
            align(w, cmd);
            return;
        }

        double cur = t.lateral(w.x, w.y);
        double want = core.wantOffset(t, t.along(w.x, w.y));
        // Hysteresis: with want 20, a shift starts only when |cur| is below 12.
        if (Math.abs(cur) < 0.6 * want) {
            boolean alignOk = Math.abs(Math.sin(t.heading - w.h))
                > ShieldConfig.ALIGN_MIN_C;
            if (alignOk) {
                double m = chooseShift(b, w, t, want, true);
                if (m != 0.0) {
                    start(b, w, m, cmd);
                    return;
                }
                if (Math.abs(cur) < ShieldConfig.MIN_FIRE_OFFSET) {
                    // on the wave line with no way off: give the target up
                    t.hopeless = true;
                    core.rHopeless++;
                    core.advisor.onHopeless();
                }
            }
        }
        align(w, cmd);
    }

    // standstill stance: optional dodge, otherwise a one-tick excursion for
    // targets that are too close to our line
    private void still(Brain b, World w, long now, MoveCommand cmd) {
        if (ShieldConfig.STILL_DODGE && now >= core.holdUntil) {
            ShieldTarget danger = core.pickDanger(w.x, w.y, now);
            if (danger != null) {
                danger.ignored = true;
                double m = chooseShift(b, w, danger, ShieldConfig.DODGE_LAT, false);
                if (m != 0.0) {
                    core.rDodges++;
                    homeSet = false;
                    start(b, w, m, cmd);
                    return;
                }
            }
        }

        // re-anchor home on the position we actually sit on
        if (homeSet
            && (Math.abs(w.x - homeX) > 1e-6
                || Math.abs(w.y - homeY) > 1e-6)) {
            homeX = w.x;
            homeY = w.y;
        }

        ShieldTarget t = core.pickTarget(w.x, w.y, now);
        core.target = t;
        // Each target gets at most one wiggle attempt.
        boolean got = t != null && !t.wiggled
            && (t.needWiggle
                || Math.abs(t.lateral(w.x, w.y)) < ShieldConfig.STILL_LAT);
        if (got) {
            t.wiggled = true;
            if (planExcursion(b, w, t, now)) {
                // the step-out goes out next tick
                cmd.set(0.0, 0.0, 0.0);
                return;
            }
            // A target that needs a wiggle but has no safe step is given up.
            if (t.needWiggle) {
                t.hopeless = true;
                core.rHopeless++;
                core.advisor.onHopeless();
            }
        }
        align(w, cmd);
    }

    // plans a one-tick step to the excursion offset from the target's line;
    // returns false when no safe step exists
    private boolean planExcursion(Brain b, World w, ShieldTarget t, long now) {
        double lat = t.lateral(w.x, w.y);
        double s = Math.sin(t.heading - w.h);
        if (Math.abs(s) < ShieldConfig.ALIGN_MIN_C) return false;
        double best = 0;
        double off = core.excursionOffset();
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            // Assumes a move of m along our heading changes the lateral offset by m * s. For
            // example, with off 10, lat 4 and s 0.5 the candidates are 12 and -28. Only steps of
            // at most 1 are kept, so one tick covers them.
            double m = (sgn * off - lat) / s;
            if (Math.abs(m) > 1.0) continue;
            if (best == 0.0 || Math.abs(m) < Math.abs(best)) {
                if (oneStep(b.cur, m)) best = m;
            }
        }
        // The sim holds the state of the last candidate tried, not necessarily the best one, so
        // the best step is simulated again to leave its end point in sim.x/sim.y before they are
        // copied. A step of exactly 0 counts as "no step found".
        if (best == 0.0 || !oneStep(b.cur, best)) return false;
        excPending = true;
        excOut = false;
        core.excActive = true;
        core.excHomeX = homeX;
        core.excHomeY = homeY;
        excTarget = t;
        excId = t.waveId;
        excM = best;
        excX = sim.x;
        excY = sim.y;
        core.restKnown = true;
        core.restX = excX;
        core.restY = excY;
        // The step-out is issued next tick and takes one tick, so the excursion spot is reached
        // two ticks from now.
        core.restTick = now + 2;
        if (ShieldConfig.DEBUG && b.robot != null) {
            b.robot.out.println("SH excursion t=" + now + " m=" + best
                + " to=(" + excX + "," + excY + ") wave ft=" + t.fireTime);
        }
        return true;
    }

    // returns false once the excursion is over (cancelled)
    private boolean excursion(Brain b, World w, long now, MoveCommand cmd) {
        if (excOut) {
            // one tick out: step home
            excOut = false;
            excPending = false;
            core.excActive = false;
            excTarget = null;
            shifting = true;
            // Negating excM undoes the step-out. Setting shifting makes the shift-in-progress
            // branch keep driving until we are at rest again.
            cmd.set(0.0, -excM, 8.0);
            core.restKnown = true;
            core.restX = homeX;
            core.restY = homeY;
            core.restTick = now + 1;
            return true;
        }
        ShieldTarget t = excTarget;
        boolean alive = t != null && t.active && t.waveId == excId
            && !t.done && !t.engaged && !t.hopeless;
        // Any drift from home, or any motion, cancels the excursion, because the planned step was
        // computed from the home position.
        boolean sane = alive && !(Math.abs(w.v) > 1e-9)
            && !(Math.abs(w.x - homeX) > 1e-6)
            && !(Math.abs(w.y - homeY) > 1e-6);
        if (!sane) {
            if (ShieldConfig.DEBUG && b.robot != null) {
                b.robot.out.println("SH excursion-cancel t=" + now
                    + " e=" + (t != null)
                    + " active=" + (t != null && t.active)
                    + " id=" + (t != null && t.waveId == excId)
                    + " done=" + (t != null && t.done)
                    + " engaged=" + (t != null && t.engaged)
                    + " hopeless=" + (t != null && t.hopeless)
                    + " v=" + w.v
                    + " dx=" + (w.x - homeX) + " dy=" + (w.y - homeY));
            }
            excPending = false;
            core.excActive = false;
            excTarget = null;
            return false;
        }
        // The core's plan must match this exact rest spot and fire on the tick the step lands.
        // Exact double equality works only because the same excX/excY values are published as the
        // rest spot.
        boolean planned = core.planValid && core.planTarget == t
            && core.planSx == excX && core.planSy == excY
            && core.planTf == now + 1;
        if (!planned) {
            // Waiting is allowed only while the core is still scanning, or while its plan for this
            // wave lies beyond next tick. Any other mismatch means no plan will come.
            if (!core.scanning && (!core.planValid || core.planTarget != t
                || core.planTf <= now + 1)) {
                // no usable plan for this wave: give the excursion up
                excPending = false;
                core.excActive = false;
                excTarget = null;
                core.restX = homeX;
                core.restY = homeY;
                core.restTick = now;
                if (!t.hopeless) {
                    t.hopeless = true;
                    core.rHopeless++;
                    core.advisor.onHopeless();
                }
                return false;
            }
            // wait at home, keeping the planned rest spot two ticks ahead
            core.restKnown = true;
            core.restX = excX;
            core.restY = excY;
            core.restTick = now + 2;
            cmd.set(0.0, 0.0, 0.0);
            return true;
        }
        excOut = true;
        core.rWiggles++;
        cmd.set(0.0, excM, 8.0);
        core.restTick = now + 1;
        if (ShieldConfig.DEBUG && b.robot != null) {
            b.robot.out.println("SH step-out t=" + now + " m=" + excM
                + " fire at " + core.planTf);
        }
        return true;
    }

    // walk to the nearest point inside the inward margin.
    // Returns false once there is nothing to do.
    private boolean inwardWalk(Brain b, World w, long now, MoveCommand cmd) {
        double pad = ShieldConfig.STANCE_INWARD_MARGIN;
        // Clamps into [pad, W - pad]. With pad 100, x = 40 gives tx = 100.
        double tx = Math.min(Math.max(w.x, pad), Field.W - pad);
        double ty = Math.min(Math.max(w.y, pad), Field.H - pad);
        double dx = tx - w.x, dy = ty - w.y;
        double dist = Math.sqrt(dx * dx + dy * dy);
        boolean atRest = Math.abs(w.v) < 1e-9
            && Math.abs(w.distanceRemaining) < 1e-9;

        // A walk starts only from rest and at least 0.5 away. Once started, it continues until
        // within 0.5 and at rest.
        if (!inward) {
            if (dist < 0.5 || !atRest) return false;
            inward = true;
            core.rInward++;
            if (ShieldConfig.DEBUG && b.robot != null) {
                b.robot.out.println("SH inward t=" + now + " from=(" + w.x
                    + "," + w.y + ") to=(" + tx + "," + ty + ") d=" + dist);
            }
        }

        core.restKnown = false;
        // re-anchor home once the walk settles
        homeSet = false;

        if (dist < 0.5) {
            if (atRest) {
                inward = false;
                return false;
            }
            cmd.set(0.0, 0.0, 0.0);
            return true;
        }

        // turn the shorter way, driving backwards if needed
        double rel = U.normRel(Math.atan2(dx, dy) - w.h);
        double d = dist;
        // A target behind us is reached by turning less and driving backwards. For example, rel
        // 150° becomes -30° with a negative distance.
        if (rel > Math.PI / 2) {
            rel -= Math.PI;
            d = -dist;
        } else if (rel < -Math.PI / 2) {
            rel += Math.PI;
            d = -dist;
        }
        cmd.set(rel, d, 8);
        return true;
    }

    // a one-tick move of the given distance, verified to stop inside the field
    private boolean oneStep(PState from, double m) {
        sim.copy(from);
        MoveSim.step(sim, 0.0, m, 8);
        // A one-tick step must also use up the whole distance, so the robot stops where sim ends.
        return !sim.hitWall && Math.abs(sim.distRem) < 1e-9
            && Field.inside(sim.x, sim.y, ShieldConfig.WALL_MARGIN);
    }

    private void start(Brain b, World w, double m, MoveCommand cmd) {
        shifting = true;
        cmd.set(0.0, m, 8.0);
        if (ShieldConfig.DEBUG && b.robot != null) {
            b.robot.out.println("SH shift t=" + w.time + " m=" + m
                + " rest=(" + core.restX + "," + core.restY
                + ") at " + core.restTick);
        }
    }

    // turn perpendicular to the enemy bearing
    private void align(World w, MoveCommand cmd) {
        if (!w.enemyAlive) {
            cmd.set(0.0, 0.0, 0.0);
            return;
        }
        // Either perpendicular works, so the turn is folded into ±90°.
        double rel = U.normRel(w.enemyBearing + Math.PI / 2 - w.h);
        if (rel > Math.PI / 2) {
            rel -= Math.PI;
        } else if (rel < -Math.PI / 2) {
            rel += Math.PI;
        }
        // Tiny residual turns are dropped.
        if (Math.abs(rel) < 1e-4) rel = 0.0;
        cmd.set(rel, 0.0, 0.0);
    }

    // ---- shift selection ------------------------------------------------

    // of the two shifts that reach the desired lateral offset, the cheapest
    // one that stops safely and whose path the core reports clear; when
    // homing, distance from home adds to the cost. Returns 0 if none.
    private double chooseShift(Brain b, World w, ShieldTarget t,
                               double desired, boolean homing) {
        double lat = t.lateral(w.x, w.y);
        double s = Math.sin(t.heading - w.h);
        // With s near 0, moving along our heading barely changes the lateral offset. The needed
        // distance would blow up, and the 120 cap would reject it anyway.
        if (Math.abs(s) < 0.05) return 0.0;

        double best = 0;
        double bestCost = Double.MAX_VALUE;
        double cx = 0, cy = 0;
        int bt = 0;
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            double m = (sgn * desired - lat) / s;
            if (Math.abs(m) > 120.0) continue;
            int steps = simulate(b.cur, m);
            if (steps < 0) continue;
            // Here sim holds the rest state left by simulate(). The path is checked from our
            // position to that spot, arriving at the tick we stop.
            if (!core.clear(w.x, w.y, sim.x, sim.y, w.time + steps, t)) {
                continue;
            }
            double cost = Math.abs(m);
            // For example, a 30-unit shift that lands 40 from home costs 30 + 0.75 * 40 = 60.
            if (homing) cost += 0.75 * U.dist(sim.x, sim.y, homeX, homeY);
            if (cost < bestCost) {
                bestCost = cost;
                best = m;
                // The rest point is copied now because the next candidate overwrites sim.
                cx = sim.x;
                cy = sim.y;
                bt = steps;
            }
        }
        // publish where and when the chosen shift comes to rest
        if (best != 0.0) {
            core.restKnown = true;
            core.restX = cx;
            core.restY = cy;
            core.restTick = w.time + bt;
        }
        return best;
    }

    // a bounded simulation of the move, returning the tick count until we come
    // to rest, or -1 if the shift does not bring us to a wall-safe stop
    private int simulate(PState from, double m) {
        sim.copy(from);
        MoveSim.step(sim, 0.0, m, 8);
        int steps = 1;
        // Keeps stepping with the remaining turn and distance until stopped. It fails on a wall
        // hit or after 60 ticks.
        while (!(Math.abs(sim.v) < 1e-9 && Math.abs(sim.distRem) < 1e-9)) {
            if (sim.hitWall || steps >= 60) return -1;
            MoveSim.step(sim, sim.turnRem, sim.distRem, 8);
            steps++;
        }
        if (sim.hitWall
            || !Field.inside(sim.x, sim.y, ShieldConfig.WALL_MARGIN)) {
            return -1;
        }
        return steps;
    }

    // ---- wave delegation ----------------------------------------------

    public void onEnemyWave(EnemyWave w) {
        // The stance is set before forwarding, so both the core and the fallback see it.
        w.stance = core.standing();
        core.onEnemyWave(w);
        fallback.onEnemyWave(w);
    }

    public void onEnemyWaveHit(EnemyWave w, double hitAngle, int source) {
        core.onEnemyWaveHit(w, hitAngle, source);
        fallback.onEnemyWaveHit(w, hitAngle, source);
    }

    public void onEnemyWavePassed(EnemyWave w) {
        core.onEnemyWavePassed(w);
        fallback.onEnemyWavePassed(w);
    }

    public void onEnemyWaveRemoved(EnemyWave w) {
        core.onEnemyWaveRemoved(w);
        fallback.onEnemyWaveRemoved(w);
    }
}
