/*
 * Runs the robot as a thin shell around a Brain kept in a static field, so one brain can outlive a
 * single robot object. Event callbacks only queue events into the brain, while run() drives it
 * once per turn and then calls execute(). Each call into the brain is wrapped so that a thrown
 * error is reported to it with a distinct code.
 */
package xk.hydra;

import robocode.AdvancedRobot;
import robocode.BattleEndedEvent;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.DeathEvent;
import robocode.Event;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.WinEvent;

/** Thin AdvancedRobot shell: buffers received events for Brain, which does the per-tick work in run(). */
public class Hydra extends AdvancedRobot {
    static Brain brain;

    /** Returns the shared brain, replacing it when missing or stale. */
    protected static Brain brain() {
        // Within this class only run() calls this variant, so a stale brain is swapped out only
        // when a round starts.
        if (brain == null || brain.stale) {
            brain = new Brain();
        }
        return brain;
    }

    /** True only for the plain Hydra class, not for subclasses that don't override this. */
    protected boolean shipped() { return getClass() == Hydra.class; }

    /**
     * Unlike brain(), ignores the stale flag, so event handlers keep feeding the existing brain
     * instead of replacing it partway through a round.
     */
    private static Brain current() {
        if (brain == null) brain = new Brain();
        return brain;
    }

    @Override public void run() {
        Brain b = brain();
        try {
            // Gun and radar turn independently of the body, and the radar independently of the
            // gun, so body turns do not skew aim or scan commands.
            setAdjustGunForRobotTurn(true);
            setAdjustRadarForGunTurn(true);
            setAdjustRadarForRobotTurn(true);
            b.roundStart(this);
        } catch (Throwable t) { b.error(0, t); }  // never let setup die silently
        while (true) {
            // A tick that throws is logged with code 9 and followed by rawFallback, and then
            // execute() ends the turn as usual.
            try { b.tick(this); } catch (Throwable t) { b.error(9, t); b.rawFallback(this); }
            execute();
        }
    }

    private void buffer(Event e) {
        Brain b = current();
        try { b.addEvent(e); } catch (Throwable t) { b.error(1, t); }
    }

    private void end(int kind) {
        Brain b = current();
        try { b.roundEnd(this, kind); } catch (Throwable t) { b.error(8, t); }
    }

    @Override public void onScannedRobot(ScannedRobotEvent e) { buffer(e); }
    @Override public void onHitByBullet(HitByBulletEvent e) { buffer(e); }
    @Override public void onBulletHit(BulletHitEvent e) { buffer(e); }
    @Override public void onBulletHitBullet(BulletHitBulletEvent e) { buffer(e); }
    @Override public void onBulletMissed(BulletMissedEvent e) { buffer(e); }
    @Override public void onHitWall(HitWallEvent e) { buffer(e); }
    @Override public void onHitRobot(HitRobotEvent e) { buffer(e); }
    @Override public void onRobotDeath(RobotDeathEvent e) { buffer(e); }
    @Override public void onSkippedTurn(SkippedTurnEvent e) { buffer(e); }

    /**
     * Robocode also delivers onRoundEnded after a win or a death, so roundEnd can run twice in one
     * round, with the calls told apart by kind.
     */
    @Override public void onWin(WinEvent e) { end(0); }
    @Override public void onDeath(DeathEvent e) { end(1); }
    @Override public void onRoundEnded(RoundEndedEvent e) { end(2); }

    @Override public void onBattleEnded(BattleEndedEvent e) {
        Brain b = current();
        try { b.battleEnd(this); } catch (Throwable t) { b.error(11, t); }
    }
}
