package xk.hydra.meta;

import robocode.Bullet;
import robocode.Event;

import xk.hydra.Brain;
import xk.hydra.core.PState;
import xk.hydra.core.Phys;
import xk.hydra.core.U;
import xk.hydra.gun.GunCommand;
import xk.hydra.gun.GunConfig;
import xk.hydra.gun.GunManager;
import xk.hydra.gun.Gunner;
import xk.hydra.state.World;

/**
 * Cyclic aiming wrapper. Delegates every decision to an inner gun manager.
 * A phase offset is added to the lead AFTER the inner aim, by re-leading off
 * the inner's exposed aimAngle. The phase rotates per shot in blocks of
 * CYCLE_SHOTS (plus random jitter) over phases {0, +gf, -gf}.
 */
public final class AimCycleGunner implements Gunner {
    private static final double ALIGN = 1e-9;
    private static final int LAWS = 3;

    private final GunManager inner;
    private boolean enabled;

    private int law;           // 0 = neutral, 1 = +gf, 2 = -gf
    private int shotsInLaw;
    private int lawShots = MetaConfig.CYCLE_SHOTS; // drawn per law from the brain's random
    private double lastOffset;
    private double lastAim;
    private long lastTime = -1000;

    public final int[] lawShotsFired = new int[LAWS];
    public int cycleShots, roundCycleShots;

    public AimCycleGunner(GunManager inner) {
        this.inner = inner;
    }

    public GunManager inner() {
        return inner;
    }

    public void setEnabled(boolean on) {
        enabled = on;
    }

    public boolean enabled() {
        return enabled;
    }

    /** Current law: 0 neutral, 1 +gf, 2 -gf. */
    public int law() {
        return law;
    }

    /** Phase per law index: neutral, +gf, -gf. */
    static double lawGf(int law) {
        return law == 0 ? 0.0 : (law == 1 ? MetaConfig.CYCLE_GF : -MetaConfig.CYCLE_GF);
    }

    @Override
    public void roundStart(Brain b) {
        inner.roundStart(b);
        lastTime = -1000;
        lastOffset = 0;
        roundCycleShots = 0;
        if (b.world.round == 0) {
            law = 0;
            shotsInLaw = 0;
            lawShots = nextLawShots(b);
            cycleShots = 0;
            for (int i = 0; i < LAWS; i++) {
                lawShotsFired[i] = 0;
            }
        }
    }

    private int nextLawShots(Brain b) {
        int n = MetaConfig.CYCLE_SHOTS;
        if (MetaConfig.CYCLE_SHOTS_JITTER > 0 && b.random != null) {
            n += b.random.nextInt(MetaConfig.CYCLE_SHOTS_JITTER + 1);
        }
        return n < 1 ? 1 : n;
    }

    @Override
    public void update(Brain b) {
        inner.update(b);
    }

    @Override
    public void aim(Brain b, PState s, GunCommand out) {
        World w = b.world;
        long t = w.time;
        // When the gun sits on last tick's phased aim, widen the inner gun's
        // alignment tolerance for this tick so the phased shot counts as aligned.
        boolean relaxed = false;
        double saved = GunConfig.ALIGN_EPS;
        if (lastTime == t - 1 && lastOffset != 0
                && Math.abs(U.normRel(w.gunHeading - (lastAim + lastOffset))) <= ALIGN) {
            GunConfig.ALIGN_EPS = Math.abs(lastOffset) + ALIGN;
            relaxed = true;
        }
        try {
            inner.aim(b, s, out);
        } finally {
            if (relaxed) {
                GunConfig.ALIGN_EPS = saved;
            }
        }
        lastOffset = 0;
        lastTime = t;
        if (!enabled || !w.enemyKnown || !w.enemyAlive || w.dead || w.ee <= 0 || !w.scannedNow
                || !b.myNextValid) {
            return;
        }
        double pk = w.gunHeading + out.gunTurn;
        if (Math.abs(U.normRel(pk - inner.aimAngle)) > ALIGN || inner.aimPower < 0.1) {
            return; // inner not locked
        }
        double gf = lawGf(law);
        if (gf == 0) {
            return; // neutral: the inner shot stands untouched
        }
        double dir = w.enemyMotion.dir != 0 ? w.enemyMotion.dir : 1;
        double mea = gf * dir * Phys.mea(Phys.bulletSpeed(inner.aimPower));
        out.gunTurn = U.normRel(pk + mea - w.gunHeading);
        lastAim = inner.aimAngle; // final pk is lastAim + mea; ALIGN keeps the
        lastOffset = mea;         // next-tick override unambiguous
    }

    @Override
    public void onBulletFired(Brain b, Bullet bullet, double power) {
        inner.onBulletFired(b, bullet, power);
        shotFired(b);
    }

    void shotFired(Brain b) {
        if (!enabled) {
            return;
        }
        cycleShots++;
        roundCycleShots++;
        if (law >= 0 && law < LAWS) {
            lawShotsFired[law]++;
        }
        if (++shotsInLaw >= lawShots) {
            shotsInLaw = 0;
            law = (law + 1) % LAWS;
            lawShots = nextLawShots(b);
        }
    }

    @Override
    public void onBulletEvent(Brain b, Event e) {
        inner.onBulletEvent(b, e);
    }

    @Override
    public void roundEnd(Brain b) {
        inner.roundEnd(b);
    }
}
