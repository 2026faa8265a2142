package xk.hydra.shield;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.Event;

import xk.hydra.Brain;
import xk.hydra.core.PState;
import xk.hydra.core.Phys;
import xk.hydra.core.U;
import xk.hydra.gun.GunCommand;
import xk.hydra.gun.GunConfig;
import xk.hydra.gun.Gunner;
import xk.hydra.state.World;

/**
 * Gunner that fires the shield shots planned by {@link ShieldCore} to intercept enemy bullets,
 * and hands normal shots to a fallback {@link Gunner} when no shield shot is due.
 */
public final class ShieldGunner implements Gunner {

    private final ShieldCore core;
    private final Gunner fallback;

    /** Whether a shield shot has been fired this round. */
    private boolean everFired;

    public ShieldGunner(ShieldCore core, Gunner fallback) {
        this.core = core;
        this.fallback = fallback;
    }

    public ShieldCore core() {
        return core;
    }

    public Gunner fallback() {
        return fallback;
    }

    // ------------------------------------------------------------------------------------------
    //  Gunner hooks.
    // ------------------------------------------------------------------------------------------

    @Override
    public void roundStart(Brain brain) {
        core.roundStart(brain);
        fallback.roundStart(brain);
        everFired = false;
        for (int i = 0; i < SHOT_RING; i++) normalBullets[i] = null;
    }

    @Override
    public void update(Brain brain) {
        fallback.update(brain);
    }

    @Override
    public void aim(Brain brain, PState myNext, GunCommand cmd) {
        long t0 = System.nanoTime();
        // fallbackAim adds to this with +=, so it has to start at zero each tick before doAim
        // runs.
        fallbackNs = 0;
        try {
            doAim(brain, myNext, cmd);
        } finally {
            long ns = System.nanoTime() - t0 - fallbackNs; // exclusive: fallback time is metered separately
            core.gunNs += ns;
            if (ns > core.gunNsMax) core.gunNsMax = ns;
            core.tickTime(ns + core.lastMoveNs); // gun plus the last recorded movement time
            // Cleared so the same movement time is not added into the next tick's total again.
            core.lastMoveNs = 0;
        }
    }

    /** Power candidates and EV weights swapped into {@link GunConfig} while the fallback judges a
     *  normal-stance shot. */
    private static final double[] RELEASE_CANDIDATES = {0.1, 0.5, 1.0, 1.5, 2.0, 2.5, 3.0};
    private double[] savedCandidates;
    private double savedAlpha, savedBeta, savedGamma, savedCost;

    /**
     * Writes static GunConfig fields that every gun reads, so each call with true must be followed
     * by one with false; a second true before the restore would save the release values and lose
     * the originals.
     */
    private void releasePower(boolean on) {
        if (on) {
            savedCandidates = GunConfig.POWER_CANDIDATES;
            savedAlpha = GunConfig.EV_ALPHA;
            savedBeta = GunConfig.EV_BETA;
            savedGamma = GunConfig.EV_GAMMA;
            savedCost = GunConfig.EV_ENERGY_COST;
            GunConfig.POWER_CANDIDATES = RELEASE_CANDIDATES;
            GunConfig.EV_ALPHA = 0.5;
            GunConfig.EV_BETA = 0.03;
            GunConfig.EV_GAMMA = 0.2;
            GunConfig.EV_ENERGY_COST = 0.3;
        } else {
            GunConfig.POWER_CANDIDATES = savedCandidates;
            GunConfig.EV_ALPHA = savedAlpha;
            GunConfig.EV_BETA = savedBeta;
            GunConfig.EV_GAMMA = savedGamma;
            GunConfig.EV_ENERGY_COST = savedCost;
        }
    }

    /** The fallback's aim, with its time metered separately (subtracted from the gun's own). */
    private void fallbackAim(Brain brain, PState myNext, GunCommand cmd) {
        long s = System.nanoTime();
        fallback.aim(brain, myNext, cmd);
        fallbackNs += System.nanoTime() - s;
    }

    private long fallbackNs;

    private void doAim(Brain brain, PState myNext, GunCommand cmd) {
        World w = brain.world;
        long t = w.time;
        cmd.set(0, 0);    // reset the command every tick
        core.gunTick(t);
        core.holdBody = false;

        if (!w.enemyKnown) return;

        if (core.mode == 0) {
            // Mode 0: no shield plans, the fallback gun handles everything.
            core.planValid = false;
            fallbackAim(brain, myNext, cmd);
            return;
        }
        if (core.mode == 1) {
            // Mode 1: no shield plans; the fallback gun only at close range.
            core.planValid = false;
            if (w.enemyAlive && w.enemyDist < ShieldConfig.CLOSE_GUN) {
                fallbackAim(brain, myNext, cmd);
            } else {
                track(w, myNext, cmd);                               // otherwise just keep the gun on the enemy
            }
            return;
        }

        boolean mine = false;
        if (core.planValid && core.planTf == t) {
            // ---- The committed plan's shot, fired only if its conditions still hold this tick. ----
            ShieldTarget pt = core.planTarget;
            // The shot fires only if the robot is within 1e-6 of the planned spot, the gun is
            // within planHalf of planAngle, and the shot leaves at least ENERGY_RESERVE. With
            // STILL set, the speed check is skipped.
            mine = pt != null && pt.active && !pt.done && !pt.engaged
                    && w.gunHeat == 0 && !w.dead
                    && (ShieldConfig.STILL || Math.abs(w.v) < 1e-9)
                    && Math.abs(w.x - core.planSx) < 1e-6 && Math.abs(w.y - core.planSy) < 1e-6
                    && Math.abs(U.normRel(w.gunHeading - core.planAngle)) <= core.planHalf
                    && w.energy - core.planPower >= ShieldConfig.ENERGY_RESERVE;
            if (mine) {
                cmd.firePower = core.planPower;
                core.firing = pt;
                core.firingPower = core.planPower;
                core.firingTurn = core.planTurn;
            } else if (ShieldConfig.DEBUG && brain.robot != null) {
                // Debug: why the planned shot did not fire.
                brain.robot.out.println("SH no-fire t=" + t + " heat=" + w.gunHeat + " v=" + w.v
                        + " dx=" + (w.x - core.planSx) + " dy=" + (w.y - core.planSy)
                        + " gunErr=" + U.normRel(w.gunHeading - core.planAngle)
                        + " half=" + core.planHalf
                        + " target=" + (pt != null ? "ft" + pt.fireTime + " active=" + pt.active
                                + " done=" + pt.done + " engaged=" + pt.engaged : "null"));
            }
            // The plan is used up whether or not it fired, so the block below can plan again in
            // the same tick.
            core.planValid = false;
        }

        ShieldTarget target = core.target;

        // ---- Plan (or re-plan) a shot at the current target. ----
        if (!mine && target != null && target.active && !target.done && !target.engaged && !target.hopeless && core.restKnown) {
            // Earliest tick the gun can fire, no earlier than the planned rest tick.
            long tHeat = Math.max(t + 1, t + ShieldCore.readyIn(w.gunHeat, w.coolingRate));
            if (core.restTick > tHeat) tHeat = core.restTick;
            // The existing plan is kept only for the same target and the same rest spot, with a
            // fire tick not before tHeat. Any change forces a full re-plan.
            boolean replan = !(core.planValid && core.planTarget == target
                    && core.planSx == core.restX && core.planSy == core.restY
                    && core.planTf >= tHeat);
            if (replan) {
                // A failed plan marks the target hopeless only while the core is not scanning.
                if (!core.plan(target, core.restX, core.restY, t, tHeat, w.gunHeading, w.energy) && !core.scanning) {
                    hopeless(target);
                }
            }
            // refine a next-tick plan from the known next position
            if (core.planValid && core.planTf == t + 1 && brain.myNextValid) {
                // First try to finalize the existing plan at the known next position, and fall
                // back to a full plan from that position for tick t + 1.
                if (!core.finalizePlan(myNext.x, myNext.y)
                        && !core.plan(target, myNext.x, myNext.y, t, t + 1, w.gunHeading, w.energy) && !core.scanning) {
                    hopeless(target);
                }
            }
            if (core.planValid) {
                cmd.gunTurn = U.normRel(core.planAngle - w.gunHeading);
                // Hold the body still when the planned shot is at most two ticks away.
                core.holdBody = core.planTf <= t + 2;
                // Returns with no fire power, so the fallback gun never runs while a shield plan
                // is pending.
                return;
            }
        }

        // ---- The planned shot fires this tick: just keep the gun on the enemy. ----
        if (mine) {
            track(w, myNext, cmd);
            return;
        }

        // ---- No shield shot: possibly allow a normal shot through the fallback gun. ----
        int allow = allowNormal(brain, w, t);
        if (allow > 0) {
            if (ShieldConfig.NORMAL_POWER_RELEASE) {
                // Widen the fallback's power choices for this shot only.
                releasePower(true);
                // The finally puts the saved GunConfig values back even if the fallback throws, so
                // the wider power set never leaks into later ticks.
                try { fallbackAim(brain, myNext, cmd); } finally { releasePower(false); }
            } else {
                fallbackAim(brain, myNext, cmd);
            }
            // Drop the shot if its gun heat would outlast the allowed window.
            if (cmd.firePower > 0 && ShieldCore.readyIn(Phys.gunHeat(cmd.firePower), w.coolingRate) > allow) {
                cmd.firePower = 0;
                core.rNormalBlocked++;
            }
        } else {
            track(w, myNext, cmd);
        }
    }

    private void hopeless(ShieldTarget st) {
        // While standing still, an exact target that has not yet been wiggled gets a wiggle
        // request instead of being given up.
        if (ShieldConfig.STILL && !st.wiggled && st.exact) {
            // Exact target while standing still: ask for a wiggle before giving up.
            st.needWiggle = true;
            core.scanning = false;
        } else {
            st.hopeless = true;
            core.rHopeless++;
            core.advisor.onHopeless();
        }
    }

    private static void track(World w, PState myNext, GunCommand cmd) {
        // With the enemy dead, the gun is held still.
        if (!w.enemyAlive) {
            cmd.gunTurn = 0;
            return;
        }
        cmd.gunTurn = U.normRel(U.bearing(myNext.x, myNext.y, w.ex, w.ey) - w.gunHeading);
    }

    // ------------------------------------------------------------------------------------------
    //  Normal shots.
    // ------------------------------------------------------------------------------------------

    /** Normal shots allowed this tick: 0 = none, n = the shot's gun heat must cool within n ticks
     *  (100 = effectively unrestricted). */
    private int allowNormal(Brain brain, World w, long t) {
        if (!w.enemyAlive) return 0;
        if (w.ee <= 0) return 100;                   // disabled enemy
        boolean idle = core.lastEnemyFire < 0;       // never seen the enemy fire
        // When idle, since is t - 30. That means unrestricted shots begin once t passes idleLimit
        // + 30.
        long since = idle ? t - 30 : t - core.lastEnemyFire;
        int idleLimit = ShieldConfig.NORMAL_WAIT_FIRST ? ShieldConfig.FORCE_TICKS : ShieldConfig.IDLE_TICKS;
        if (idle && since > idleLimit) return 100;
        if (!idle && since > ShieldConfig.FORCE_TICKS) return 100;

        // Until the rest spot is known, or while the shield still needs the gun from it, no normal
        // shot is allowed.
        if (!core.restKnown || core.gunNeeded(core.restX, core.restY, t)) return 0; // gun reserved for shield shots
        if (!core.interleaving() && since <= ShieldConfig.IDLE_TICKS) return 0;
        double vP = Phys.bulletSpeed(core.advisor.minEnemyPower());
        double eta = w.enemyDist / vP;
        int ready = brain.ledger.gunHeat.ticksUntilReady(w.coolingRate);
        if (ShieldConfig.STILL && ShieldConfig.STILL_EARLY) {
            // Example: with ready 9 the window is 11, just enough. With ready 8 it is 10, and no
            // shot is allowed.
            int window = ready + 2;
            return window >= 11 ? Math.min(window, ShieldConfig.NORMAL_SHOT_INTERVAL) : 0;
        }
        // Example: ready 5, eta 25 and SHIFT_TICKS 2 give 5 + 1 + 25 - 2 - 2 = 27. That is at
        // least 11, so the result is 27 capped at NORMAL_SHOT_INTERVAL, with fractions truncated.
        double slack = ready + 1 + eta - 2.0 - ShieldConfig.SHIFT_TICKS;
        return slack >= 11.0 ? (int) Math.min(slack, ShieldConfig.NORMAL_SHOT_INTERVAL) : 0;
    }

    // ------------------------------------------------------------------------------------------
    //  Bullet-event attribution.
    // ------------------------------------------------------------------------------------------

    /** Recent normal-stance bullets, to notice when one is destroyed in a bullet collision. */
    private static final int SHOT_RING = 8;
    private final Bullet[] normalBullets = new Bullet[SHOT_RING];
    private int normalPos;

    @Override
    public void onBulletFired(Brain brain, Bullet bullet, double power) {
        // Set by doAim only when the planned shot fires. The first bullet reported afterwards is
        // taken as the shield shot, and clearing this field keeps a second bullet from being
        // attributed to it.
        ShieldTarget engaged = core.firing;
        if (engaged != null) {
            core.firing = null;
            engaged.engaged = true;
            engaged.bullet = bullet;
            engaged.expectTurn = core.firingTurn;
            engaged.tries++;
            core.rTries++;
            core.unanswered = 0; // a shot left the gun: reset the unanswered counter
            core.advisor.onAttempt(power);
            everFired = true;
            if (ShieldConfig.DEBUG && brain.robot != null) {
                brain.robot.out.println("SH fire t=" + brain.world.time + " at wave ft=" + engaged.fireTime
                        + " p=" + power + " h=" + bullet.getHeadingRadians()
                        + " from=(" + brain.world.x + "," + brain.world.y + ")"
                        + " expect=" + engaged.expectTurn);
            }
            return;
        }
        core.rNormal++;
        // In mode 0, normal shots are not reported to the advisor or kept in the ring.
        if (core.mode != 0) {
            core.rStanceNormal++;
            core.rStanceNormalPower += power;
            core.advisor.onNormalShot();
            // Once SHOT_RING shots are stored, the oldest entry is overwritten.
            normalBullets[normalPos] = bullet;
            normalPos = (normalPos + 1) % SHOT_RING;
        }
        fallback.onBulletFired(brain, bullet, power);
    }

    @Override
    public void onBulletEvent(Brain brain, Event event) {
        Bullet b = null;
        int kind = 0;
        if (event instanceof BulletHitBulletEvent) {
            b = ((BulletHitBulletEvent) event).getBullet();
            kind = 1;
        } else if (event instanceof BulletMissedEvent) {
            b = ((BulletMissedEvent) event).getBullet();
            kind = 2;
        } else if (event instanceof BulletHitEvent) {
            b = ((BulletHitEvent) event).getBullet();
            kind = 3;
        }

        ShieldTarget st = core.findEngaged(b);
        // Only bullet collisions are checked against the ring. Misses and hits by normal bullets
        // are not reported to the advisor.
        if (st == null && kind == 1 && b != null) {
            // A normal-stance bullet was destroyed in a bullet collision.
            for (int i = 0; i < SHOT_RING; i++) {
                if (normalBullets[i] != null && normalBullets[i].equals(b)) {
                    normalBullets[i] = null;
                    core.advisor.onNormalShotDestroyed();
                    break;
                }
            }
        }
        if (st != null) {
            if (kind == 1) {
                st.engaged = false; // intercepted: the target is done
                st.bullet = null;
                st.done = true;
                core.rHits++;
                core.advisor.onIntercept(st.power);
            } else {
                // A shield bullet that missed or hit a robot did not intercept, so it counts as a
                // failed attempt.
                core.fail(st);
            }
        }
        // The fallback receives every bullet event, including those for shield bullets.
        fallback.onBulletEvent(brain, event);
    }

    // ------------------------------------------------------------------------------------------
    //  Round end.
    // ------------------------------------------------------------------------------------------

    @Override
    public void roundEnd(Brain brain) {
        fallback.roundEnd(brain);
        core.roundEnd(brain);
    }
}
