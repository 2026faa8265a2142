/*
 * Each test builds its subject fresh and compares exact or near-exact values against an
 * independent reference: robocode.Rules, hand-worked interval weights, or a brute-force sort of
 * squared distances. The KnnTree tests use a seeded Random, so any failing query replays
 * identically.
 */
package xk.hydra.core;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import robocode.Rules;

import static org.junit.Assert.*;

/** Phys against robocode.Rules, Ranges' weighted sweep and KnnTree against brute force. */
public class CoreTest {

    @Test
    public void physMatchesRobocodeRules() {
        // p advances by 0.1 in floating point and so carries rounding error; the zero tolerance
        // still demands bit-equal results from Phys on those inexact powers.
        for (double p = 0.1; p <= 3.0; p += 0.1) {
            assertEquals(Rules.getBulletDamage(p), Phys.bulletDamage(p), 0);
            assertEquals(Rules.getBulletHitBonus(p), Phys.hitBonus(p), 0);
            assertEquals(Rules.getGunHeat(p), Phys.gunHeat(p), 0);
            assertEquals(Rules.getBulletSpeed(p), Phys.bulletSpeed(p), 0);
        }
        for (double v = -8; v <= 8; v += 0.5) {
            assertEquals(Rules.getWallHitDamage(v), Phys.wallDamage(v), 0);
            // Only the turn rate gets a tiny tolerance; every other check here is exact.
            assertEquals(Rules.getTurnRateRadians(v), Phys.maxTurnRate(v), 1e-15);
        }
        // Braking by 2 per tick from 8 travels 6 + 4 + 2 + 0 = 12; from 2.5 it travels 0.5, then
        // 0.
        assertEquals(12, Phys.stopDistance(8), 0);
        assertEquals(0.5, Phys.stopDistance(2.5), 0);
    }

    @Test
    public void rangesBestPointWithNegativeWeight() {
        Ranges r = new Ranges();
        r.add(5, 6, 9);          // stale vote, cleared
        r.clear();
        r.add(0, 2, 1);
        r.add(1, 3, 1);
        r.add(1, 1.6, -0.5);     // penalty splits the overlap [1, 2]
        // Summed weights: 1 on [0, 1), 1.5 on [1, 1.6], 2 on (1.6, 2], 1 on (2, 3]; the best
        // weight 2 lies on (1.6, 2], whose midpoint is 1.8.
        assertEquals(1.8, r.bestPoint(), 1e-12);
        assertEquals(2, r.bestWeight(), 1e-12);
        assertEquals(1.5, r.weightAt(1.2), 1e-12);
        assertEquals(2, r.weightAt(2), 1e-12);   // closed endpoints
        assertEquals(0, r.weightAt(3.5), 0);
    }

    @Test
    public void knnMatchesBruteForce() {
        Random rng = new Random(7);
        int dims = 5, n = 600;
        double[][] pts = new double[n][dims];
        KnnTree tree = new KnnTree(dims);
        for (int i = 0; i < n; i++) {
            // Every tenth point is all 0.5, giving 60 identical points that the tree must keep
            // apart by id.
            for (int d = 0; d < dims; d++) pts[i][d] = i % 10 == 0 ? 0.5 : rng.nextDouble(); // some duplicates
            tree.add(pts[i], i);
        }
        assertEquals(n, tree.size());
        int[] ids = new int[40];
        double[] dist = new double[40];
        for (int q = 0; q < 50; q++) {
            double[] query = new double[dims];
            for (int d = 0; d < dims; d++) query[d] = rng.nextDouble();
            // k cycles through 1 to 40; odd queries set minId to 450, restricting candidates to
            // the last 150 ids.
            int k = 1 + q % 40, minId = (q & 1) == 0 ? 0 : 450;
            double[] brute = new double[n - minId];
            for (int i = minId; i < n; i++) {
                double s = 0;
                for (int d = 0; d < dims; d++) s += (pts[i][d] - query[d]) * (pts[i][d] - query[d]);
                brute[i - minId] = s;
            }
            Arrays.sort(brute);
            int got = tree.nearest(query, k, minId, ids, dist);
            assertEquals(Math.min(k, brute.length), got);
            for (int i = 0; i < got; i++) {
                // Distances are squared Euclidean and must come back in ascending order, matching
                // the sorted brute-force list exactly.
                assertEquals(brute[i], dist[i], 0);           // nearest first
                assertTrue(ids[i] >= minId);
                double s = 0;
                for (int d = 0; d < dims; d++) s += (pts[ids[i]][d] - query[d]) * (pts[ids[i]][d] - query[d]);
                assertEquals(s, dist[i], 0);
            }
        }
    }

    @Test
    public void knnSplitsAFullBucketWhoseMeanRoundsBelowItsPoints() {
        KnnTree tree = new KnnTree(1);
        // Thirty-two identical points whose mean rounds just below v are followed by a 33rd at
        // 0.9; the query from 1 must still reach id 32.
        double v = 0.13436424411240122; // 32 copies sum to a mean just below v
        for (int i = 0; i < 32; i++) tree.add(new double[] {v}, i);
        tree.add(new double[] {0.9}, 32);
        int[] ids = new int[1];
        double[] dist = new double[1];
        assertEquals(1, tree.nearest(new double[] {1}, 1, 0, ids, dist));
        assertEquals(32, ids[0]);
    }
}
