package xk.hydra.meta;

import java.util.Arrays;

/**
 * Named numeric accumulators addressed by int id, summed over the battle, plus
 * the round count and the enemy's shot and hit totals.
 */
public final class Metrics {

    /** Rounds started this battle. */
    public int rounds;
    /** Enemy bullets that hit us this battle. */
    public int totalEnemyHits;
    /** Enemy shots detected this battle. */
    public int totalEnemyShots;

    private String[] names = new String[128];
    private double[] values = new double[128];
    private int count;

    /** Id of the accumulator for {@code name}; a name registered again keeps its id. */
    public int register(String name) {
        for (int i = 0; i < count; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        if (count == names.length) {
            names = Arrays.copyOf(names, 2 * count);
            values = Arrays.copyOf(values, 2 * count);
        }
        names[count] = name;
        return count++;
    }

    public void add(int id, double v) {
        values[id] += v;
    }

    public double get(int id) {
        return values[id];
    }

    public void roundStart() {
        rounds++;
    }

    /** One line "rounds=… enemyShots=… enemyHits=… name=value …" for an "@@ " metrics line; whole values print without a fraction. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64 + 24 * count);
        sb.append("rounds=").append(rounds)
                .append(" enemyShots=").append(totalEnemyShots)
                .append(" enemyHits=").append(totalEnemyHits);
        for (int i = 0; i < count; i++) {
            double v = values[i];
            sb.append(' ').append(names[i]).append('=');
            if (v == Math.rint(v) && Math.abs(v) < 1e15) {
                sb.append((long) v);
            } else {
                sb.append(v);
            }
        }
        return sb.toString();
    }
}
