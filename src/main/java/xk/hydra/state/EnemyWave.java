package xk.hydra.state;

public final class EnemyWave extends Wave {

    /** Lifecycle kinds, see {@link #kindName()}. */
    public static final int REAL = 0;
    public static final int HYPOTHESIS = 1;
    public static final int PREDICTED = 2;
    public static final int MAX_SHADOWS = 32;

    public int id;
    /** Lifecycle kind — see {@link #REAL} / {@link #HYPOTHESIS} / {@link #PREDICTED}. */
    public int kind;
    public long detectTime;
    public double weight = 1.0;
    public int group;
    public int member;
    public boolean active;
    public boolean confirmed;
    public double hitAngle;
    public int hitSource;
    public double powerTol;
    public boolean originReal;
    public int revision;
    public long passTime;
    /**
     * Package-private, unlike the other fields.
     */
    long nextK;
    /** Up to MAX_SHADOWS intervals [shadowLo, shadowHi] with their weights;
     *  shadowCount are in use. */
    public final double[] shadowLo = new double[MAX_SHADOWS];
    public final double[] shadowHi = new double[MAX_SHADOWS];
    public final double[] shadowWeight = new double[MAX_SHADOWS];
    /**
     * Only the first shadowCount entries of the three shadow arrays are in use. The count must not
     * exceed MAX_SHADOWS.
     */
    public int shadowCount;
    public Object moverData;
    public boolean stance;

    /** Short lifecycle label ("real" / "hyp" / "pred"). */
    public String kindName() {
        // Values other than 0 and 1 fall through to "pred".
        return kind == REAL ? "real" : kind == HYPOTHESIS ? "hyp" : "pred";
    }
}
