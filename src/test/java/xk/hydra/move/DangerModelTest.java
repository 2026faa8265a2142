/*
 * Builds one fixed EnemyWave and checks DangerModel's guess-factor binning and the DangerProfile
 * it fills: the masses sum to 1, the prior without visits peaks head-on, and a single visit
 * concentrates mass near its guess factor. Each test makes a new DangerModel and turns
 * computeVisits on before calling profile.
 */
package xk.hydra.move;

import static org.junit.Assert.*;

import org.junit.Test;

import xk.hydra.state.EnemyWave;

public class DangerModelTest {

    /**
     * Every wave has the same situation: distance 400, lateral velocity 0 and all features 0.5, so
     * two profiles of it differ only by the visits added between them.
     */
    private static EnemyWave wave() {
        EnemyWave w = new EnemyWave();
        w.init(400, 100, 10, 2.0);
        w.situation.dist = 400;
        w.situation.latVel = 0;
        for (int i = 0; i < w.situation.f.length; i++) w.situation.f[i] = 0.5;
        return w;
    }

    @Test
    public void binClampsAtTheEdgesAndCentresZero() {
        // Guess factors clamp to [-1, 1] and map across n bins with 0 in the middle: with 127
        // bins, -1 maps to 0, 0 to 63 and 1 to 126; with 100 bins, 0 maps to 50.
        assertEquals(0, DangerModel.bin(-1, 127));
        assertEquals(0, DangerModel.bin(-3, 127));
        assertEquals(126, DangerModel.bin(1, 127));
        assertEquals(126, DangerModel.bin(5, 127));
        assertEquals(63, DangerModel.bin(0, 127));
        assertEquals(50, DangerModel.bin(0.0, 100));
    }

    @Test
    public void visitRaisesDangerAtItsGfOnly() {
        DangerModel m = new DangerModel();
        m.computeVisits = true;
        EnemyWave w = wave();
        DangerProfile before = new DangerProfile(), after = new DangerProfile();
        m.profile(w, before);
        m.addVisit(w, 0.4, 0.5);
        m.profile(w, after);
        assertTrue(after.hasVisits);
        // After the visit, the mass in [0.4, 0.5] must exceed five times the prior's, while [-0.6,
        // -0.2] drops below 1%.
        assertTrue(DangerProfile.mass(after.vb, after.n, 0.4, 0.5) > 5 * DangerProfile.mass(before.vb, before.n, 0.4, 0.5));
        assertTrue(DangerProfile.mass(after.vb, after.n, -0.6, -0.2) < 0.01);
        // The profile stays normalised: all of its mass across [-1, 1] sums to 1.
        assertEquals(1, DangerProfile.mass(after.vb, after.n, -1, 1), 1e-9);
    }

    @Test
    public void profileWithoutVisitsIsTheHeadOnPrior() {
        DangerModel m = new DangerModel();
        m.computeVisits = true;
        DangerProfile p = new DangerProfile();
        m.profile(wave(), p);
        assertTrue(p.valid);
        assertFalse(p.hasVisits);
        assertEquals(MoveConfig.GF_BINS, p.n);
        assertEquals(1, p.mass(-1, 1), 1e-9);
        // The hb bins are normalised to 1 as well.
        assertEquals(1, DangerProfile.mass(p.hb, p.n, -1, 1), 1e-9);
        // head-on (GF 0) is the most dangerous place, the edges the least
        assertTrue(p.mass(-0.05, 0.05) > 5 * p.mass(0.85, 0.95));
    }
}
