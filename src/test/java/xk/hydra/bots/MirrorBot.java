/*
 * Serves as a test opponent that moves to the point mirroring its enemy through the field's
 * centre. Each scan converts bearing and distance to the enemy's absolute position, then sets the
 * radar, body and gun turns and a shot in one pass; run only spins the radar and keeps executing.
 */
package xk.hydra.bots;

import robocode.AdvancedRobot;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/** Test robot: drives to the mirror image of its enemy's position about the field's centre, firing head-on. */
public class MirrorBot extends AdvancedRobot {
    @Override public void run() {
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        // An endless radar turn sweeps until the first scan; onScannedRobot then replaces it with
        // a narrow lock.
        setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
        while (true) execute();
    }

    @Override public void onScannedRobot(ScannedRobotEvent e) {
        double abs = getHeadingRadians() + e.getBearingRadians();
        double ex = getX() + e.getDistance() * Math.sin(abs), ey = getY() + e.getDistance() * Math.cos(abs);
        // Turning twice the radar's offset overshoots the enemy, so it stays inside the next
        // tick's sweep.
        setTurnRadarRightRadians(2 * Utils.normalRelativeAngle(abs - getRadarHeadingRadians()));
        // The mirror point is (width - ex, height - ey), and dx, dy run from us to it; with an
        // 800x600 field and the enemy at (100, 100) the target is (700, 500).
        double dx = getBattleFieldWidth() - ex - getX(), dy = getBattleFieldHeight() - ey - getY();
        double turn = Utils.normalRelativeAngle(Math.atan2(dx, dy) - getHeadingRadians()), d = Math.hypot(dx, dy);
        // A turn over a quarter circle becomes the opposite turn with a backwards drive, so the
        // body turns at most 90 degrees.
        if (Math.abs(turn) > Math.PI / 2) { turn = Utils.normalRelativeAngle(turn + Math.PI); d = -d; }
        setTurnRightRadians(turn);
        setAhead(d);
        setTurnGunRightRadians(Utils.normalRelativeAngle(abs - getGunHeadingRadians()));
        if (getGunHeat() == 0 && getEnergy() > 5) setFire(1);
    }
}
