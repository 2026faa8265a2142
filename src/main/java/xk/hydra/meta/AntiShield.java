package xk.hydra.meta;

import java.util.Random;

import xk.hydra.Brain;
import xk.hydra.core.Phys;
import xk.hydra.move.MoveConfig;
import xk.hydra.state.World;

/**
 * Shield-aware fire policy. Driven by the fingerprint's recent shield rate and
 * camping stats: decides when the policy is active, picks flight-safe powers,
 * jitters the aim, spaces shots and may hold fire.
 */
public final class AntiShield {
    /**
     * Battle-wide counters below reset only at round 0; armed and the counters carry across
     * rounds.
     */
    private final Fingerprint fp;
    private int mode = AntiShieldConfig.AUTO;
    private boolean active;
    /** Latches once the fingerprint proves shields this battle; survives lulls. */
    private boolean armed;
    /** set per power() call: was the chosen power whole-window-safe? */
    public boolean lastSafe;

    public int activeTicks, activations;
    public int holdTicks;

    /** Shot counters by class. */
    public int safeShots, probeShots, normalShots;
    /** Preferred distance saved while the close distance is in force. */
    private double savedDistance = -1;
    private boolean distanceChanged;

    private double lastRoundStill = -1;

    public AntiShield(Fingerprint fp) {
        this.fp = fp;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int mode() {
        return mode;
    }

    public boolean active() {
        return active;
    }

    /** Has this battle proven the enemy's shields (sticky during lulls). */
    public boolean armed() {
        return armed;
    }

    public void roundStart(World w) {
        // Round 0 clears everything battle-wide; later rounds keep armed, so it can re-activate
        // the policy at once.
        if (w.round == 0) {
            armed = false;
            active = false;
            normalShots = probeShots = safeShots = 0;
            holdTicks = activations = activeTicks = 0;
        }
        // Remember how still the opponent stood in the previous round.
        if (w.round > 0) {
            lastRoundStill = fp.campRecent;
        }
        if (mode == AntiShieldConfig.FORCE_ON) {
            active = true;
        } else if (mode == AntiShieldConfig.FORCE_OFF) {
            active = false;
        } else {
            // Stay active across rounds only when armed and the opponent
            // stood still last round.
            active = armed && AntiShieldConfig.ARM_FOR_BATTLE
                    && lastRoundStill >= AntiShieldConfig.APPLY_STILL;
        }
        restoreDistance(); // preferred distance must not leak across rounds
    }

    /** Does the policy apply now: active and the opponent recently stands still. */
    public boolean applies() {
        // Active alone is not enough: the opponent must still be camping at the moment of the
        // call.
        return active && fp.campRecent >= AntiShieldConfig.APPLY_STILL;
    }

    /** Per-tick: arm or release from the fingerprint, then set the preferred distance. */
    public void update(Brain b) {
        World w = b.world;
        if (mode == AntiShieldConfig.FORCE_ON) {
            active = true;
        } else if (mode == AntiShieldConfig.FORCE_OFF) {
            active = false;
        } else if (!active) {
            // Once armed, re-activation uses ARMED_MIN_RESOLVED instead of TRIGGER_MIN_RESOLVED
            // resolved samples.
            int minRes = armed ? AntiShieldConfig.ARMED_MIN_RESOLVED
                    : AntiShieldConfig.TRIGGER_MIN_RESOLVED;
            if (fp.ownResolvedRecent() >= minRes
                    && fp.shieldRateRecent() >= AntiShieldConfig.TRIGGER_RATE
                    && fp.collisionCampShare() >= AntiShieldConfig.TRIGGER_STILL_SHARE) {
                active = true;
                armed = true;
                activations++;
                if (AntiShieldConfig.DEBUG && b.robot != null) {
                    b.robot.out.println("AS on t=" + w.time
                            + " rate=" + fp.shieldRateRecent() + " camp=" + fp.collisionCampShare());
                }
            }
        } else if (fp.ownResolvedRecent() >= Fingerprint.RESOLVED_WINDOW
                && fp.shieldRateRecent() <= AntiShieldConfig.RELEASE_RATE
                && fp.campRecent < AntiShieldConfig.RELEASE_MOVING) {
            // Release needs a full resolved window with a low shield rate and a moving opponent,
            // so a short lull does not switch the policy off.
            active = false;
            if (AntiShieldConfig.DEBUG && b.robot != null) {
                b.robot.out.println("AS off t=" + w.time
                        + " rate=" + fp.shieldRateRecent() + " camp=" + fp.campRecent);
            }
        }
        if (active) {
            activeTicks++;
        }
        // Close in on a camping opponent while active.
        boolean maySetDistance = active && AntiShieldConfig.CLOSE_DISTANCE > 0
                && fp.campRecent > 0.7 && w.enemyAlive;
        if (maySetDistance) {
            if (!distanceChanged) {
                // Save only on the first change; later ticks would otherwise save the close
                // distance over the real preference.
                savedDistance = MoveConfig.PREFERRED_DISTANCE;
                distanceChanged = true;
            }
            // This is a shared static; restoreDistance must run when the policy stops, and at
            // round start, to put it back.
            MoveConfig.PREFERRED_DISTANCE = AntiShieldConfig.CLOSE_DISTANCE;
        } else {
            restoreDistance();
        }
    }

    private void restoreDistance() {
        if (distanceChanged) {
            MoveConfig.PREFERRED_DISTANCE = savedDistance;
            distanceChanged = false;
        }
    }

    /**
     * Small bounded random aim offset within the target's 18 px half-width
     * minus a margin; self-limiting with range (atan(half/dist)), zero when
     * closer than 36 px.
     */
    public double aimOffset(double dist, Random r) {
        // Example: half 12 at 400 px gives atan(0.03), about 0.030 rad either side.
        double half = 18.0 - AntiShieldConfig.AIM_MARGIN_PX;
        if (half <= 0 || dist < 36.0) {
            return 0;
        }
        double spread = Math.atan(half / dist);
        return (2 * r.nextDouble() - 1) * spread;
    }

    /** Randomized hold (0..MAX turns) before firing. */
    public int nextDelay(Random r) {
        // The guard keeps nextInt from getting a bound below 1; nextInt(MAX + 1) covers 0..MAX
        // inclusive.
        return AntiShieldConfig.FIRE_DELAY_MAX > 0 ? r.nextInt(AntiShieldConfig.FIRE_DELAY_MAX + 1) : 0;
    }

    /** Ceil'd turns a bullet travels to cover `dist` less 18 px. */
    public static int flightTurns(double dist, double speed) {
        double t = dist - 18.0;
        // At least 1 turn even point-blank; e.g. 418 px at speed 11 gives ceil(400/11) = 37.
        return t <= 0 ? 1 : (int)Math.ceil(t / speed);
    }

    /**
     * Picks the strongest window-safe power; otherwise a probe power when the
     * shield rate is beaten, else full power. Capped by kill power and by low
     * own energy. Returns 0 when the energy reserve forbids the shot.
     */
    public double power(World w, double dist, int gunTurnsAway, Random r) {
        lastSafe = false;
        if (w.ee <= 0) {
            return 0.1; // opponent disabled: the cheapest valid shot
        }
        double pick = 0;
        // At least 3 turns of room, even when the gun is nearly cool.
        int room = Math.max(gunTurnsAway, 2) + 1;
        double[] win = AntiShieldConfig.WINDOW_POWERS;
        // The first entry that fits wins, so the array order sets the preference.
        for (int i = 0; i < win.length; i++) {
            int f = flightTurns(dist, Phys.bulletSpeed(win[i]));
            // One turn to fire, the flight and the heat margin must all fit in the room.
            if (1 + f + AntiShieldConfig.HEAT_SAFETY_TURNS <= room) {
                pick = win[i];
                lastSafe = true;
                break;
            }
        }
        if (!lastSafe) {
            if (fp.shieldRateRecent() >= AntiShieldConfig.BEATEN_RATE) {
                pick = AntiShieldConfig.PROBE_POWERS[r.nextInt(AntiShieldConfig.PROBE_POWERS.length)];
            } else {
                pick = 3.0;
            }
        }
        // Never pay more than needed to kill.
        double p = pick;
        double kill = killPower(w.ee);
        if (p > kill) {
            p = kill;
        }
        // Low own energy: cheaper shots.
        if (w.energy < AntiShieldConfig.LOW_ENERGY) {
            double cap = w.energy / AntiShieldConfig.LOW_ENERGY_DIV;
            if (p > cap) {
                p = cap;
            }
        }
        // Raised to the 0.1 floor after both caps, so a tiny energy cap still yields 0.1.
        if (p < 0.1) {
            p = 0.1;
        }
        // Keep an energy reserve.
        if (w.energy - p < AntiShieldConfig.ENERGY_RESERVE) {
            return 0;
        }
        return p;
    }

    /** Absolute power whose damage (4*p + 2*max(p-1,0)) kills ee. */
    public static double killPower(double ee) {
        // For p <= 1 the damage is 4p, so p = ee/4. Above that, 6p - 2 = ee. E.g. ee 10 gives 2.0
        // (8 + 2). Both branches give 1.0 at ee 4.
        return ee <= 4 ? ee / 4.0 : (ee + 2) / 6.0;
    }

    /**
     * Stand down when no window-safe shot exists, the shield rate is high,
     * we lead on energy and the opponent has been passive for a while.
     */
    public boolean holdFire(World w, long time) {
        // Reads lastSafe from the last power() call, so power() must run first.
        if (lastSafe || w.ee <= 0) {
            return false; // a whole-window-safe shot exists: never leave it unpulled
        }
        return fp.ownResolvedRecent() >= 8
                && fp.shieldRateRecent() >= AntiShieldConfig.HOLD_RATE
                && w.energy - w.ee >= AntiShieldConfig.HOLD_LEAD
                && fp.ticksSinceAggressive(time) > AntiShieldConfig.PASSIVE_TICKS;
    }

    /** Counts a shot as safe, probe (power <= 0.5) or normal. */
    void countShot(boolean safe, double power) {
        if (safe) {
            safeShots++;
        } else if (power <= 0.5) {
            probeShots++;
        } else {
            normalShots++;
        }
    }

    void countHold() {
        holdTicks++;
    }
}
