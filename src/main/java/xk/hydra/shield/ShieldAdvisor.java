package xk.hydra.shield;

import xk.hydra.core.Phys;

/**
 * Tracks shield outcomes against the enemy's gun and decides whether
 * shielding is still worth it, per round and for the match.
 */
public final class ShieldAdvisor {
    public int stanceShots, enemyShots, attempts, intercepts, fails, hitsTaken, stanceHits;
    public double energySpent;            // total spent shooting at bullets
    public double damageAvoided;
    public double damageTaken;
    public double enemyPowerSum;
    public double minEnemyPower = 3.0;
    public int revealed, simpleMatches, hopeless;

    private double surferHitRate = ShieldConfig.DEFAULT_SURFER_HIT_RATE;
    private boolean gaveUp;
    private int gaveUpReason;           // reason codes below

    // Evidence channel: discounted stance hit rate. Fallback shots and hits
    // feed the surfer comparison but not the stance estimate.
    public double dShots, dHits;

    public int fallbackShots, fallbackHits;

    private double plainShots, plainHits;
    private double openingPowerSum;     // enemy power over the first EV_POWER_SHOTS shots

    double lastRevealErr = Double.NaN;   // revealed firing error against our model

    double lastRevealErrPlain = Double.NaN;


    // Forensic trace, one char per outcome, recorded only when ShieldConfig.TRACE.
    // Char vocabulary: N hit with no revealed error yet · A-E hit, by the plain
    // model's revealed error (A <=.001, B <=.002, C <=.004, D <=.02, E more),
    // lowercase when our own model's error was <=.002 · I intercepted ·
    // F failed miss · | round off · R rammed.

    public final char[] trace = new char[ShieldConfig.TRACE_LEN];

    public int traceN;
    private void trace(char c) {
        if (ShieldConfig.TRACE && traceN < trace.length) trace[traceN++] = c;
    }

    private char hitChar() {
        double e = lastRevealErrPlain, a = lastRevealErr;
        if (e != e) return 'N';
        char c = e <= 0.001 ? 'A' : e <= 0.002 ? 'B' : e <= 0.004 ? 'C'
            : e <= 0.02 ? 'D' : 'E';
        if (a <= 0.002 && e > 0.002) c = Character.toLowerCase(c);
        return c;
    }

    // This round's intercept and hit targets (estHits 0 disables the check).
    private int estIcpt, estHits;

    /** Sets this round's targets and clears the round counters. */
    public void establish(int icpt, int hits) {
        estIcpt = icpt; estHits = hits;
        roundIcpt = roundHits = roundDrift = 0;
    }

    private int roundIcpt, roundHits, roundDrift;  // intercepts/hits/drift hits since establish()

    public int trialBad;
    public int normalShots, normalDestroyed;

    public void setSurferHitRate(double r) {
        if (r >= 0 && r <= 1) surferHitRate = r;
    }
    public double surferHitRate() { return surferHitRate; }

    /** A live enemy bullet. */
    void onEnemyShot(double power, boolean stance) {
        enemyShots++;
        enemyPowerSum += power;
        if (enemyShots <= ShieldConfig.EV_POWER_SHOTS) openingPowerSum += power;
        if (power >= 0.1 && power < minEnemyPower) minEnemyPower = power;
        if (stance) {
            stanceShots++;
            dShots = ShieldConfig.EV_DECAY * dShots + 1;
            dHits *= ShieldConfig.EV_DECAY;
        } else fallbackShots++;
        update();
    }

    void onAttempt(double power) { attempts++; energySpent += power; }

    void onIntercept(double power) {
        intercepts++;
        roundIcpt++;
        trace('I');
        damageAvoided += Phys.bulletDamage(power);
        if (ShieldConfig.EVIDENCE && intercepts == 1) {
            // First intercept: start the stance estimate fresh.
            dHits = 0;
            dShots = 0;
        }
    }

    void onFail() { fails++; update(); }

    void onHopeless() { hopeless++; }

    /** A trial shield missed: counts as trial evidence before the first intercept. */
    void onFailedMiss() {
        trace('F');
        if (ShieldConfig.EVIDENCE && !gaveUp && !roundOff && intercepts == 0) trialEvidence();
    }

    private void trialEvidence() {
        // Enough bad trial outcomes end the round as unpredictable.
        if (++trialBad >= ShieldConfig.EV_TRIAL_BAD) off(UNPREDICTABLE);
    }

    // Normal-fire accounting. Shielder: the enemy destroys at least half of
    // our normal shots.
    void onNormalShot() { normalShots++; }

    void onNormalShotDestroyed() {
        normalDestroyed++;
        if (ShieldConfig.EVIDENCE && !gaveUp && normalDestroyed >= ShieldConfig.EV_SHIELDER_SHOTS
            && 2 * normalDestroyed >= normalShots) {
            give(SHIELDER);
            offs++;
        }
    }

    /** @param stance the hit came while shielding; other hits feed the
     *                surfer comparison. */
    void onHitTaken(double power, boolean stance) {
        hitsTaken++;
        damageTaken += Phys.bulletDamage(power);
        if (stance) {
            stanceHits++;
            if (roundIcpt > 0) roundHits++;
            trace(hitChar());
            // Weight the hit by its damage relative to the enemy's average
            // opening power, capped at one hit.
            double refPower = enemyShots > 0
                ? openingPowerSum / Math.min(enemyShots, ShieldConfig.EV_POWER_SHOTS) : power;
            dHits += Math.min(1, Phys.bulletDamage(power) / Math.max(1e-9, Phys.bulletDamage(refPower)));
            if (ShieldConfig.EVIDENCE && !gaveUp && !roundOff && intercepts == 0) {
                if (lastRevealErr > ShieldConfig.OUTLIER_TOL) off(UNPREDICTABLE);
                else if (stanceHits >= ShieldConfig.EV_TRIAL_HITS) off(NEGATIVE_EV);
                else if (lastRevealErr >= ShieldConfig.EV_TRIAL_ERR) trialEvidence();
            }
            // Established round: hits reached the target before the
            // intercepts did, or revealed errors keep exceeding tolerance.
            if (ShieldConfig.EVIDENCE && !gaveUp && !roundOff) {
                if (estHits > 0 && roundIcpt < estIcpt && roundHits >= estHits) {
                    off(NOT_ESTABLISHED);
                } else if (ShieldConfig.DRIFT_HITS > 0 && intercepts >= ShieldConfig.EV_RETRY_MIN_INTERCEPTS
                    && lastRevealErr > ShieldConfig.OUTLIER_TOL && ++roundDrift >= ShieldConfig.DRIFT_HITS) {
                    off(DRIFT);
                }
            }
        } else fallbackHits++;
        update();
    }

    void onRevealed(boolean simpleModel) {
        revealed++;
        if (simpleModel) simpleMatches++;
        update();
    }

    public double avgEnemyPower() { return enemyShots > 0 ? enemyPowerSum / enemyShots : 2.0; }

    public double minEnemyPower() { return minEnemyPower; }
    public double interceptRate() { return attempts > 0 ? (double) intercepts / attempts : 0; }
    public double shieldRate() { return stanceShots > 0 ? (double) intercepts / stanceShots : 0; }
    public double hitRate() { return stanceShots > 0 ? (double) stanceHits / stanceShots : 0; }
    public double simpleShare() { return revealed > 0 ? (double) simpleMatches / revealed : 1; }

    private double costPerShot() {
        double c = stanceShots > 0 ? energySpent / stanceShots : ShieldConfig.POWERS[0];
        return c + ShieldConfig.OPPORTUNITY_COST;
    }

    public double valuePerHit() {
        double p = avgEnemyPower();
        return Phys.bulletDamage(p) + Phys.hitBonus(p);
    }

    public double evAbsolute() { return shieldRate() * valuePerHit() - costPerShot(); }

    /** Value per stance shot of taking fewer hits than a surfer would,
     *  net of the shield's cost. */
    public double evVsSurfer() {
        return (surferHitRate - hitRate()) * valuePerHit() - costPerShot();
    }

    public boolean gaveUp() { return gaveUp; }
    public int gaveUpReason() { return gaveUpReason; }

    /** Plain surfer shots and hits used by {@link #surferRate()}. */
    public void setSurferStats(double shots, double hits) {
        if (shots >= 0 && hits >= 0) {
            plainShots = shots;
            plainHits = hits;
        }
    }

    public double surferRate() {
        return (plainHits + fallbackHits + ShieldConfig.EV_PRIOR_SURF * ShieldConfig.EV_PRIOR_SURF_N)
            / (plainShots + fallbackShots + ShieldConfig.EV_PRIOR_SURF_N);
    }

    public double stanceRate() {
        return (dHits + ShieldConfig.EV_PRIOR_SHIELD * ShieldConfig.EV_PRIOR_SHIELD_N)
            / (dShots + ShieldConfig.EV_PRIOR_SHIELD_N);
    }

    public boolean roundOff() { return roundOff; }
    public int roundOffReason() { return roundOffReason; }

    // Shielding may be retried once enough intercepts have come in.
    public boolean canRetry() {
        return !gaveUp && intercepts >= ShieldConfig.EV_RETRY_MIN_INTERCEPTS
            && intercepts >= ShieldConfig.EV_RETRY_MIN_SHARE * stanceShots
            && surferRate() >= ShieldConfig.EV_RETRY_MIN_SURF;
    }

    /** Rammed: stop shielding for this round. */
    public void rammed() {
        if (!gaveUp && !roundOff) {
            trace('R');
            roundOff = true;
            roundOffReason = RAMMER;
            offs++;
        }
    }

    /** Ends a round off; {@code clearEvidence} also restarts the stance estimate. */
    public void resume(boolean clearEvidence) {
        roundOff = false;
        roundOffReason = NONE;
        if (clearEvidence) {
            dHits = 0;
            dShots = 0;
        }
    }

    private boolean roundOff;
    private int roundOffReason;   // reason codes below
    public int offs;

    public static final int NONE = 0, NOT_SIMPLE = 1, FAIL_RATE = 2, LOW_POWER = 3;
    public static final int NEGATIVE_EV = 4, UNPREDICTABLE = 5, NO_INTERCEPT = 6, SHIELDER = 7;
    public static final int RAMMER = 8;                  // rammed this round
    public static final int NOT_ESTABLISHED = 9;          // round hits reached the target before its intercepts
    public static final int DRIFT = 10;                   // revealed errors keep exceeding tolerance
    private void off(int reason) {
        trace('|');
        roundOff = true;
        roundOffReason = reason;
        offs++;
        // Without enough intercepts the round off becomes a permanent give-up.
        if (intercepts < ShieldConfig.EV_RETRY_MIN_INTERCEPTS)
            give(reason == UNPREDICTABLE ? UNPREDICTABLE : NO_INTERCEPT);
    }

    public boolean shouldShield() {
        if (gaveUp) return false;
        if (ShieldConfig.EVIDENCE) return !roundOff;
        if (enemyShots >= 3 && avgEnemyPower() < ShieldConfig.MIN_POWER) return false;
        if (revealed >= ShieldConfig.MIN_REVEALED && simpleShare() < ShieldConfig.MIN_SIMPLE_SHARE) return false;
        if (stanceShots >= 2 * ShieldConfig.MIN_SAMPLES && evVsSurfer() <= ShieldConfig.EV_THRESHOLD) return false;
        return true;
    }

    private void update() {
        if (gaveUp) return;
        if (ShieldConfig.EVIDENCE) {
            if (enemyShots == ShieldConfig.EV_POWER_SHOTS
                && openingPowerSum < ShieldConfig.MIN_POWER * enemyShots) {
                give(LOW_POWER);                   // power is measured over the opening shots
            } else if (!roundOff && intercepts > 0
                && stanceRate() > ShieldConfig.EV_FACTOR * surferRate()) {
                off(NEGATIVE_EV);
            }
            return;
        }
        if (revealed >= ShieldConfig.MIN_REVEALED && simpleShare() < ShieldConfig.MIN_SIMPLE_SHARE) {
            give(NOT_SIMPLE);
        } else if (stanceShots >= ShieldConfig.MIN_SAMPLES
            && stanceHits > ShieldConfig.GIVE_UP_FAIL_RATE * stanceShots) {
            give(FAIL_RATE);
        } else if (enemyShots >= 8 && avgEnemyPower() < ShieldConfig.MIN_POWER) {
            give(LOW_POWER);
        } else if (stanceShots >= 4 * ShieldConfig.MIN_SAMPLES && evVsSurfer() < -0.5) {
            // More evidence, lower bar: a margin of -0.5 damage/shot over
            // 4*MIN_SAMPLES stance shots.
            give(NEGATIVE_EV);
        }
    }

    private void give(int reason) {
        gaveUp = true;
        gaveUpReason = reason;
        if (ShieldConfig.EVIDENCE) {
            // Giving up also ends the round, keeping an earlier round-off reason.
            roundOff = true;
            if (roundOffReason == NONE) roundOffReason = reason;
        }
    }

    public void reset() {
        stanceHits = 0;
        hitsTaken = 0;
        fails = 0;
        intercepts = 0;
        attempts = 0;
        enemyShots = 0;
        stanceShots = 0;
        enemyPowerSum = 0;
        damageTaken = damageAvoided = 0;
        energySpent = 0;
        minEnemyPower = 3.0;
        hopeless = 0;
        simpleMatches = 0;
        revealed = 0;
        gaveUp = false;
        gaveUpReason = NONE;
        dHits = dShots = 0;
        openingPowerSum = 0;
        fallbackHits = fallbackShots = 0;
        plainHits = plainShots = 0;
        lastRevealErr = lastRevealErrPlain = Double.NaN;
        traceN = 0;
        roundOff = false;
        roundOffReason = NONE;
        offs = 0;
        normalDestroyed = normalShots = 0;
        trialBad = 0;
    }
}
