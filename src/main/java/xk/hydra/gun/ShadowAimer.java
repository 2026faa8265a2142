package xk.hydra.gun;

import xk.hydra.core.Phys;
import xk.hydra.core.U;
import xk.hydra.move.ShadowPlan;

/** The shadow aimer: refines the gun's aim angle among nearby candidate angles
 *  whose hit probability stays within SHADOW_TOL of the base angle's. Each
 *  candidate is scored as hit probability plus SHADOW_W times the shadow it
 *  would remove from the movement plan's waves; the best strictly better
 *  candidate wins, otherwise the base angle is kept. */
public final class ShadowAimer {

    // round accumulators
    public int ticks, noPlan, noProb, cands, changed, reach;
    public double giveUpSum, removedSum, baseSum, peakSum;
    public long nsSum, nsMax;
    /** result of the last choose() call */
    public boolean lastChanged; public double lastPeak, lastHitProb, lastRemoved, lastBase; public int lastCands;
    public void roundStart(){ ticks=0; noPlan=0; noProb=0; cands=0; changed=0; reach=0; giveUpSum=0; removedSum=0; baseSum=0; peakSum=0; nsSum=0; nsMax=0; }

    /** Returns the refined aim angle (exactly baseAngle unless it changed). */
    public double choose(AimContext c, VirtualGun base, double baseAngle, double gunH) {
        long t0 = System.nanoTime();
        try { return decide(c, base, baseAngle, gunH); }
        finally { long dt = System.nanoTime() - t0; nsSum += dt; if (dt > nsMax) nsMax = dt; }
    }

    private double decide(AimContext c, VirtualGun base, double baseAngle, double gunH) {
        lastChanged=false; lastCands=0; lastPeak=0; lastHitProb=0; lastRemoved=0; lastBase=0;
        ShadowPlan plan = (c.surfer!=null) ? c.surfer.plan : null;
        if (plan == null || !plan.valid(c.aimTime)) { noPlan++; return baseAngle; } // no plan: keep base angle
        double pBase = base.hitProb(c, baseAngle);
        if (!(pBase > 0)) { noProb++; return baseAngle; }                          // no raw-prob source yet: noop
        ticks++; lastPeak = pBase; peakSum += pBase;

        double cvx = c.ev*Math.sin(c.eh), cvy = c.ev*Math.cos(c.eh);
        boolean enemyAlive = c.world==null || c.world.enemyAlive;
        boolean second = GunConfig.SHADOW_SECOND;
        int planMode = GunConfig.SHADOW_PLAN_MODE;
        double w = GunConfig.SHADOW_W;

        // A candidate is only taken when STRICTLY better than the base angle;
        // ties and losses keep the base angle bit-for-bit.
        double br = plan.removed(c.originX, c.originY, baseAngle, c.speed, c.fireTime, c.aimTime,
            c.ex, c.ey, cvx, cvy, enemyAlive, second, planMode);
        lastBase = br; baseSum += br;
        double bestComb = pBase + w*br, bestAngle = baseAngle, bestP = pBase, bestR = br;
        // Candidate spacing: SHADOW_STEP × the target's angular half-width.
        double step = GunConfig.SHADOW_STEP * Math.atan2(18.0, c.dist > 1.0 ? c.dist : 1.0);
        int maxSide = (GunConfig.SHADOW_MAX_CANDS-1)/2;
        double tol = 1.0 - GunConfig.SHADOW_TOL, turnLimit = Phys.GUN_TURN - 1e-6;
        int candN = 0;
        // alternate sides: -1,+1,-2,+2 … — near angles are tried first
        for (int k=1;k<=maxSide;k++) for (int side=-1;side<=1;side+=2) {
            double ang = baseAngle + side*k*step;
            double p = base.hitProb(c, ang);
            if (!(p >= tol*pBase)) continue;                            // candidate must keep enough of the base prob
            if (Math.abs(U.normRel(ang - gunH)) > turnLimit) { reach++; continue; } // unreachable this tick
            candN++; double r = plan.removed(c.originX, c.originY, ang, c.speed, c.fireTime, c.aimTime,
                c.ex, c.ey, cvx, cvy, enemyAlive, second, planMode);
            double cc = p + w*r;
            if (cc > bestComb + 1e-9) { bestComb = cc; bestAngle = ang; bestP = p; bestR = r; }
        }
        cands += candN; lastCands = candN; lastHitProb = bestP; lastRemoved = bestR; removedSum += bestR;
        if (bestAngle != baseAngle) { changed++; lastChanged=true; giveUpSum += (pBase - bestP); }
        return bestAngle;
    }
}
