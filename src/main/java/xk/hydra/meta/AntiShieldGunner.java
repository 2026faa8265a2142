package xk.hydra.meta;

import robocode.Bullet;
import robocode.Event;

import xk.hydra.Brain;
import xk.hydra.Config;
import xk.hydra.core.PState;
import xk.hydra.core.Phys;
import xk.hydra.core.U;
import xk.hydra.gun.GunCommand;
import xk.hydra.gun.Gunner;
import xk.hydra.state.World;

/**
 * Firing wrapper for the anti-shield policy. The inner gun aims first; while
 * the policy applies, this wrapper takes over fire power, adds aim jitter and
 * fires a pending shot the tick after it was aimed, once the gun is lined up.
 */
public final class AntiShieldGunner implements Gunner {
    /**
     * The gun must match the planned angle almost exactly before the pending shot fires.
     */
    private static final double ALIGN_EPS = 1e-9;
    private static final int PRE_AIM_TICKS = 2;

    private final AntiShield policy;
    private final Gunner inner;

    // Pending intent: the aim+power decided for the upcoming fire slot.
    private boolean pendValid;
    private long pendTime;
    private double pendAngle, pendPower;
    private boolean pendSafe;
    private int delayLeft;

    /** Run totals for tuning digests. */
    public int shots, roundShots, roundHeld;
    private boolean registered;
    private StringBuilder line;

    public AntiShieldGunner(AntiShield policy, Gunner inner) {
        this.policy = policy;
        this.inner = inner;
    }

    public AntiShield policy() {
        return policy;
    }

    public Gunner inner() {
        return inner;
    }

    @Override
    public void roundStart(Brain b) {
        inner.roundStart(b);
        policy.roundStart(b.world);
        pendValid = false;
        delayLeft = 0;
        roundShots = 0;
        roundHeld = 0;
        if (b.world.round == 0) {
            shots = 0;
        }
    }

    @Override
    public void update(Brain b) {
        inner.update(b);
        policy.update(b);
    }

    @Override
    public void aim(Brain b, PState s, GunCommand out) {
        inner.aim(b, s, out);
        World w = b.world;
        // The inner gun's firePower stays as it set it; only the pending intent is dropped.
        if (!policy.applies() || !w.enemyKnown || !w.enemyAlive || w.dead || w.ee <= 0) {
            // Not applying: drop any pending intent.
            pendValid = false;
            return;
        }
        long t = w.time;
        boolean fired = false;

        // Emit the pending shot the turn the gun is lined up with it.
        if (pendValid && pendTime == t - 1 && w.gunHeat == 0 && pendPower >= 0.1
                && Math.abs(U.normRel(w.gunHeading - pendAngle)) <= ALIGN_EPS
                && w.energy - pendPower >= AntiShieldConfig.ENERGY_RESERVE - 1e-12) {
            // A held tick still clears the intent below, so the shot is re-planned with fresh aim.
            if (delayLeft > 0) {
                delayLeft--; // randomized hold
            } else {
                fired = true;
            }
        }
        // An intent is tried on one tick only; whether fired or not, it is replaced below.
        pendValid = false;
        // Overrides the inner gun's power whenever the policy applies.
        out.firePower = fired ? pendPower : 0;
        if (fired) {
            shots++;
            roundShots++;
            policy.countShot(pendSafe, pendPower);
            delayLeft = policy.nextDelay(b.random);
        }

        if (!w.scannedNow || !b.myNextValid) {
            return;
        }
        // Plan a new shot only when gun heat after this turn's cooling is
        // within two turns of cooling.
        double heatNow = fired
                ? Math.max(0, Phys.gunHeat(pendPower) - w.coolingRate)
                : Math.max(0, w.gunHeat - w.coolingRate);
        // With PRE_AIM_TICKS 2, planning starts only when at most two cooling steps of heat
        // remain.
        if (heatNow > PRE_AIM_TICKS * w.coolingRate + ALIGN_EPS) {
            return;
        }

        double dist = U.dist(s.x, s.y, w.ex, w.ey);
        int turnsAway = b.ledger.gunHeat.ticksUntilReady(w.coolingRate);
        double p = policy.power(w, dist, turnsAway, b.random);
        // Must follow power(): holdFire reads the lastSafe that power() just set.
        if (policy.holdFire(w, t)) {
            policy.countHold();
            roundHeld++;
            return;
        }
        if (p < 0.1) {
            return;
        }
        // Aim the shot with jitter around the inner gun's heading.
        double angle = U.normAbs(w.gunHeading + out.gunTurn + policy.aimOffset(dist, b.random));
        out.gunTurn = U.normRel(angle - w.gunHeading);
        pendValid = true;
        pendTime = t;
        pendAngle = angle;
        pendPower = p;
        pendSafe = policy.lastSafe;
    }

    @Override
    public void onBulletFired(Brain b, Bullet bullet, double power) {
        inner.onBulletFired(b, bullet, power);
    }

    @Override
    public void onBulletEvent(Brain b, Event e) {
        inner.onBulletEvent(b, e);
    }

    @Override
    public void roundEnd(Brain b) {
        inner.roundEnd(b);
        if (Config.PRINT_METRICS && b.robot != null) {
            // Created once and reused each round.
            if (line == null) {
                line = new StringBuilder(160);
            }
            StringBuilder s = line;
            s.setLength(0);
            s.append("@@ asShots=").append(roundShots).append(" asHeld=").append(roundHeld)
                    .append(" asActiveRounds=").append(policy.active() ? 1 : 0)
                    .append(" asArmed=").append(policy.armed() ? 1 : 0);
            b.robot.out.println(s);
        }
    }
}
