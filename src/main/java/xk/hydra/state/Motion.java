/*
 * Holds a movement snapshot as public fields.
 */
package xk.hydra.state;

public final class Motion {
    public long time;
    public double latVel, advVel;
    public int dir;
    public int accel;
    public int sinceDirChange;
    public int sinceDecel;
    public int sinceStop;
    public double moved8, moved16, moved32;

    /**
     * Overwrites every field with the other instance's values, so a held snapshot can be refilled
     * in place rather than replaced.
     */
    public void copy(Motion o) {
        time = o.time; latVel = o.latVel; advVel = o.advVel; dir = o.dir;
        accel = o.accel; sinceDirChange = o.sinceDirChange; sinceDecel = o.sinceDecel;
        sinceStop = o.sinceStop; moved8 = o.moved8; moved16 = o.moved16; moved32 = o.moved32;
    }
}
