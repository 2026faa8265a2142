package xk.hydra.gun;

import org.junit.Test;

import xk.hydra.core.Phys;
import xk.hydra.core.U;

import static org.junit.Assert.*;

/** AimContext's guess-factor angle, circular aim, move-log runs, the anti-surfer hit penalty,
 *  the gun selector's eligibility gate, and holding fire while the bullets in the air kill. */
public class GunModelsTest {

    @Test
    public void angleOfGfInvertsTheGuessFactor() {
        AimContext c = new AimContext();
        c.mea = Phys.mea(Phys.bulletSpeed(2.0));
        for (int dir = -1; dir <= 1; dir += 2) {
            c.dir = dir;
            // At 3.0 plus or minus the GF offset, angles wrap past PI, and normRel must undo that.
            c.directAngle = 3.0; // near PI: the angle wraps
            for (double gf = -1.0; gf <= 1.0; gf += 0.25) {
                double a = c.angleOfGf(gf);
                assertEquals(gf, c.dir * U.normRel(a - c.directAngle) / c.mea, 1e-12);
            }
        }
    }

    @Test
    public void circularGunHitsATargetTurningAtAConstantRate() {
        AimContext c = new AimContext();
        c.originX = 100; c.originY = 300;
        c.ex = 400; c.ey = 300; c.eh = 0; c.ev = 8; c.turnRate = Math.toRadians(6);
        c.speed = Phys.bulletSpeed(2.0);
        double angle = new CircularGun().aim(c);
        double linear = new LinearGun().aim(c);
        // fly the bullet against the circling target, one tick at a time
        double x = c.ex, y = c.ey, h = c.eh;
        boolean hit = false, linHit = false;
        for (int t = 1; t <= 100 && !hit; t++) {
            h += c.turnRate;
            x += c.ev * Math.sin(h);
            y += c.ev * Math.cos(h);
            double r = t * c.speed;
            // A hit is within 18 on both axes, the robot's 36x36 box.
            hit = Math.abs(c.originX + r * Math.sin(angle) - x) < 18 && Math.abs(c.originY + r * Math.cos(angle) - y) < 18;
            linHit |= Math.abs(c.originX + r * Math.sin(linear) - x) < 18 && Math.abs(c.originY + r * Math.cos(linear) - y) < 18;
        }
        assertTrue(hit);
        // Linear aim must miss, or the test would not show the turn.
        assertFalse(linHit); // the turn matters here
    }

    @Test
    public void moveLogStartsANewRunAtARoundChangeOrATimeGap() {
        EnemyMoveLog log = new EnemyMoveLog(20);
        double[] f = new double[20];
        long[] time = {10, 11, 12, 14, 15, 16, 17};
        int[] round = {0, 0, 0, 0, 0, 1, 1};
        // The first argument of add is read back as x, so x(6) is 6.
        for (int i = 0; i < time.length; i++) log.add(i, 0, 0, 8, round[i], time[i], f);
        assertEquals(log.run(0), log.run(2));
        // The 12 to 14 gap starts a run; 15 to 16 does too, because the round changes.
        assertTrue(log.run(3) > log.run(2));  // gap 12 -> 14
        assertEquals(log.run(3), log.run(4));
        assertTrue(log.run(5) > log.run(4));  // new round, even at the next tick
        assertEquals(log.run(5), log.run(6));
        assertEquals(6.0, log.x(6), 0);
    }

    @Test
    public void antiSurferGunLearnsRealWavesAndAvoidsItsLatestHit() {
        MyWaves pool = new MyWaves();
        AntiSurferGun as = new AntiSurferGun(pool, GunConfig.AS_WEIGHTS);
        as.shortWindow = 40; as.kShort = 8; as.shortWeight = 1;
        as.longWindow = 250; as.kLong = 30; as.ratio = 1; as.eps = 0.1; as.ageScale = 100;
        as.hitPenalty = 0.5; as.hitWidth = 0.1; as.hitWaves = 5; as.shotScale = 0.2;
        GunLog log = new GunLog(20);
        double[] f = new double[20];
        java.util.Arrays.fill(f, 0.5);
        for (int i = 0; i < 60; i++) {
            // 40 of the 60 real waves vote for 0.5 and 20 for -0.3.
            double gf = i % 3 == 2 ? -0.3 : 0.5;                 // real waves: 0.5 twice as often as -0.3
            as.learn(log, log.add(f, gf - 0.05, gf + 0.05, true, 0, 10 * i));
            // 180 virtual waves at -0.8 outnumber the real ones; learning them would move the peak
            // there.
            for (int j = 0; j < 3; j++)                           // virtual waves, all at -0.8: not learned
                as.learn(log, log.add(f, -0.85, -0.75, false, 0, 10 * i + j));
        }
        AimContext c = new AimContext();
        c.mea = Phys.mea(Phys.bulletSpeed(2.0));
        System.arraycopy(f, 0, c.features, 0, 20);
        assertEquals(0.5, as.aim(c) / c.mea, 0.05); // directAngle 0, dir 1: the angle is gf * mea

        MyWave hit = new MyWave();  // my last real bullet hit at GF 0.5
        hit.start(1, 0, 0, 0, 2.0);
        // The real angle is 0.5 * mea from direct, so the hit lands at GF 0.5.
        hit.setReal(null, 0, 0, 0.5 * hit.mea, 2.0);
        hit.realState = MyWave.HIT;
        as.onRealWave(hit);
        // The penalty of 0.5 times the total over [0.4, 0.6] outweighs 0.5's lead, so -0.3 wins.
        assertEquals(-0.3, as.aim(c) / c.mea, 0.05);
    }

    @Test
    public void selectorSkipsAGatedFirstGunBeforeItHasWaves() {
        VirtualGuns guns = new VirtualGuns();
        int circ = guns.register(new CircularGun());
        int ho = guns.register(new HeadOnGun());
        GunSelector sel = new GunSelector(guns);
        assertEquals(circ, sel.select(300, 0));  // no waves yet: the first gun
        // With the first gun gated, the selector falls to head-on.
        sel.setEligible(circ, false);
        assertEquals(ho, sel.select(300, 0));
    }

    @Test
    public void powerHoldsFireWhileTheBulletsInTheAirKill() {
        PowerSelector p = new PowerSelector();
        // enemy at 10 energy, a good hit rate: 40 damage in the air kills it, none in the air doesn't
        assertEquals(0.0, p.select(400, 100, 10, 0.1, 0.9, 100, 40, 0), 0);
        assertTrue(p.select(400, 100, 10, 0.1, 0.9, 100, 0, 0) >= 0.1);
    }
}
