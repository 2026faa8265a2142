package xk.hydra.gun;

import xk.hydra.core.Phys;

/**
 * Bullet power selection. Powers are chosen by expected value over GunConfig.POWER_CANDIDATES,
 * with point-blank, cold-start and fixed-power overrides, and then limited by the power
 * needed to kill, by low own energy and by the energy reserve.
 */
public final class PowerSelector {

    // ---- Hit probability model ------------------------
    public double realShots;
    public double realHits;
    private double xSum;
    private double xCount;

    // ---- Damage taken ------------------------------------------
    private double damageTaken;
    private double ticks;

    // ---- Diagnostics ---------------
    /** The last estimated hit rate. */
    public double lastRate;
    /** Expected value of the last choice; 0 unless the choice was made by expected value. */
    public double lastEv;
    /** Power needed to kill at the last selection. */
    public double lastKillPower;
    /** Whether the last selection used the cold-start heuristic. */
    public boolean lastCold;
    /** REASON_* code of the rule that decided the last power. */
    public int lastReason;
    /** The last power before the kill, low-energy and reserve limits. */
    public double lastBase;

    public static final int REASON_EV = 0;
    public static final int REASON_POINT_BLANK = 1;
    public static final int REASON_COLD = 2;
    public static final int REASON_KILL = 3;
    public static final int REASON_LOW_ENERGY = 4;
    public static final int REASON_RESERVE = 5;
    public static final int REASON_DISABLED = 6;
    public static final int REASON_FIXED = 7;
    public static final int REASONS = 8;

    public static final String[] REASON_NAMES =
            {"ev", "pb", "cold", "kill", "low", "res", "dis", "fix"};

    /** Ticks until the gun has cooled down after a shot of the given power (at most 1000). */
    public static int fireInterval(double power, double coolingRate) {
        // A zero, negative or NaN cooling rate means the gun never cools.
        if (!(coolingRate > 0)) return Integer.MAX_VALUE;
        double heat = Phys.gunHeat(power);
        int t = 0;
        // The 1000-tick cap bounds the loop when the cooling rate is tiny.
        while (heat > 0 && t < 1000) {
            heat -= coolingRate;
            t++;
        }
        return t;
    }

    /** Smallest power whose bullet damage covers the given enemy energy. */
    public static double killPower(double enemyEnergy) {
        // This inverts damage 4p for power up to 1 and 6p - 2 above it. Example: energy 10 gives
        // power 2, since 6 * 2 - 2 = 10; energy 4 gives 1.
        return enemyEnergy <= 4.0 ? enemyEnergy / 4.0 : (enemyEnergy + 2.0) / 6.0;
    }

    /**
     * Angular half-width of a bot at the given distance, relative to the maximum escape
     * angle of a bullet of the given power.
     */
    public static double coverage(double reqDist, double power) {
        // The distance is floored at 36, so the numerator term never exceeds atan(0.5).
        return Math.atan(18.0 / (reqDist < 36.0 ? 36.0 : reqDist)) / Phys.mea(Phys.bulletSpeed(power));
    }

    /** Records a resolved real shot. */
    public void onRealResolved(boolean bookedHit, double reqDist, double power) {
        realShots++;
        if (bookedHit) realHits++;
        // Real and virtual shots share one running average of coverage.
        xSum += coverage(reqDist, power);
        xCount++;
    }

    /** Records the coverage of a scored virtual shot. */
    public void onVirtualScored(double reqDist, double power) {
        xSum += coverage(reqDist, power);
        xCount++;
    }

    public void onTick(double myDamageThisTick) {
        ticks++;
        damageTaken += myDamageThisTick;
    }

    /**
     * Hit rate estimate: real hits, shrunk toward a prior that blends the given local rate
     * (weighted by localN) with GunConfig.POWER_PRIOR_RATE.
     */
    public double hitRate(double localRate, double localN) {
        // Example: localN 10 gives blend 0.5, an equal mix of localRate and POWER_PRIOR_RATE.
        double blend = localN / (localN + 10.0);
        double globalRate = blend * localRate + (1.0 - blend) * GunConfig.POWER_PRIOR_RATE;
        double shots = realShots + GunConfig.POWER_PRIOR_N;
        // With no real shots this returns globalRate; real results dominate as realShots grows
        // past POWER_PRIOR_N.
        return (realHits + GunConfig.POWER_PRIOR_N * globalRate) / shots;
    }

    /**
     * P(hit) for a distance and power, scaling the rate by geometry in proportion to how
     * predictable the enemy appears:
     *         {@code base * (1 - predictable + predictable * coverage / avgCoverage)},
     * limited to [0, 0.98].
     */
    public double hitProbability(double rate, double reqDist, double power) {
        double spread = GunConfig.POWER_RATE_PREDICTABLE - GunConfig.POWER_RATE_RANDOM;
        // The geometry weight is 0 at POWER_RATE_PREDICTABLE and 1 at POWER_RATE_RANDOM. A
        // non-positive spread disables geometry scaling.
        double rawPredictability = spread > 0 ? (GunConfig.POWER_RATE_PREDICTABLE - rate) / spread : 0.0;
        double predictability = rawPredictability < 0.0 ? 0.0 : (rawPredictability > 1.0 ? 1.0 : rawPredictability);
        // Before any samples, the coverage of power 2 at distance 400 serves as the average.
        double avgCov = xCount > 0 ? xSum / xCount : coverage(400.0, 2.0);
        double p = rate * (1.0 - predictability
                + predictability * coverage(reqDist, power) / avgCov);
        return p < 0.0 ? 0.0 : (p > 0.98 ? 0.98 : p);
    }

    public double ev(double power, double rate, double reqDist, double coolingRate) {
        double t = fireInterval(power, coolingRate);
        // Average damage taken per tick, charged for every tick spent cooling.
        double threat = ticks > 0 ? damageTaken / ticks : 0.0;
        double p = hitProbability(rate, reqDist, power);
        return p * (Phys.bulletDamage(power) + GunConfig.EV_ALPHA * Phys.hitBonus(power))
                - GunConfig.EV_ENERGY_COST * power
                - GunConfig.EV_BETA * t
                - GunConfig.EV_GAMMA * threat * t;
    }

    /** Heuristic power used before enough real shots have been resolved. */
    public static double coldStart(double reqDist, double energy, double enemyEnergy,
            double rate) {
        if (enemyEnergy < 4.0) {
            return Math.min(1.0, killPower(enemyEnergy));
        }
        if (reqDist < 180.0 && energy > enemyEnergy + 15.0) return 2.5;
        if (reqDist < 400.0 && rate > 0.32) return 2.0;
        if (reqDist > 600.0 || rate < 0.18) return 0.5;
        return 1.4;
    }

    /**
     * Chooses the bullet power; returns 0 when no shot should be fired.
     *
     * @param reqDist      enemy distance
     * @param energy       our own energy
     * @param enemyEnergy  enemy energy
     * @param coolingRate  gun cooling rate per tick
     * @param priorRate    virtual gun hit rate used as prior
     * @param priorN       weight of that prior
     */
    public double select(double reqDist, double energy, double enemyEnergy,
                         double coolingRate, double priorRate, double priorN, double totalDamage,
                         double reserve) {
        lastCold = false;
        lastEv = 0.0;
        lastKillPower = 0.0;
        if (enemyEnergy <= 0) {
            // enemy is disabled: minimal power is enough
            lastRate = 1.0;
            lastReason = REASON_DISABLED;
            lastBase = 0.1;
            // Power 0.1 is fired only if it leaves at least 0.01 energy.
            return energy - 0.1 >= 0.01 ? 0.1 : 0.0;
        }
        double rate = hitRate(priorRate, priorN);
        lastRate = rate;
        double power;
        // Precedence: fixed power, then point blank, then cold start, then expected value.
        if (GunConfig.POWER_FIXED > 0) {
            power = GunConfig.POWER_FIXED;
            lastReason = REASON_FIXED;
        } else if (reqDist < GunConfig.POINT_BLANK_DISTANCE) {
            power = 3.0;
            lastReason = REASON_POINT_BLANK;
        } else if (realShots < GunConfig.POWER_COLD_SHOTS) {
            lastCold = true;
            power = coldStart(reqDist, energy, enemyEnergy, rate);
            lastReason = REASON_COLD;
        } else {
            double best = GunConfig.POWER_CANDIDATES[0];
            double bestEv = Double.NEGATIVE_INFINITY;
            for (double pc : GunConfig.POWER_CANDIDATES) {
                double e = ev(pc, rate, reqDist, coolingRate);
                // Strict comparison keeps the earlier candidate on ties.
                if (e > bestEv) {
                    bestEv = e;
                    best = pc;
                }
            }
            power = best;
            lastEv = bestEv;
            lastReason = REASON_EV;
        }
        // no more power than needed to kill
        double killP = enemyEnergy - reserve;
        if (rate >= GunConfig.KILL_AIR_MIN_RATE) {
            killP -= GunConfig.KILL_AIR_SHARE * (totalDamage - reserve);
        }
        lastBase = power;
        double killPw = killP > 0 ? killPower(killP) : 0.0;
        lastKillPower = killPw;
        if (!(killP > 0)) { lastReason = REASON_KILL; return 0.0; } // bullets already flying kill it
        if (power > killPw) {
            power = killPw;
            lastReason = REASON_KILL;
        }
        if (energy < GunConfig.LOW_ENERGY) {
            double cap = energy / GunConfig.LOW_ENERGY_DIV;
            if (power > cap) {
                power = cap;
                lastReason = REASON_LOW_ENERGY;
            }
        }
        // The clamp comes after the kill and low-energy limits, so power can exceed killPw when
        // killPw is below 0.1.
        if (power < 0.1) power = 0.1;
        if (power > 3.0) power = 3.0;

        // keep the energy reserve
        if (energy - power < GunConfig.ENERGY_RESERVE) {
            power = energy - GunConfig.ENERGY_RESERVE;
            lastReason = REASON_RESERVE;
            if (power < 0.1) return 0.0;
        }
        return power;
    }
}
