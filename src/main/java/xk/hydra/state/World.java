/*
 * Keeps one robot's battle state per round and per tick. update reads our status first, because
 * readEvents needs the new time, position, heading and previous energy. readEvents then tallies
 * the tick's events, runs the own energy ledger, and hands the newest matching scan to onScan, or
 * calls onNoScan when there is none. Both paths extend the enemy timeline up to the current tick,
 * recompute motion features and refresh the latest estimates. roundStart must run before the first
 * tick of each round. shotLost and revisePrediction redo the ledger later in the same tick, and
 * the situation methods read both timelines to describe a shot.
 */
package xk.hydra.state;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.Event;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;

import xk.hydra.core.BulletGeom;
import xk.hydra.core.Field;
import xk.hydra.core.Phys;
import xk.hydra.core.U;

/**
 * Single source of truth for this tick: our own status (read now), the enemy
 * timeline (gap-filled and extrapolated every tick), our own timeline,
 * this tick's events split into "mine" and "enemy's", and our own energy
 * drop ledger.
 */
public final class World {

	/**
	 * Used as scanAge while no enemy has been seen, so age comparisons treat it as very old.
	 */
	public static final int NEVER = 1_000_000;
	public static final double START_ENERGY = 100;
	/**
	 * readStatus puts these in place of the reported energy and gun heat at tick 0.
	 */
	public static final double START_GUN_HEAT = 3;

	// ---- round / self -------------------------------------------------
	public double fieldW = 800, fieldH = 600, coolingRate = 0.1;
	public int numRounds = 1;
	public int round;
	/**
	 * Makes battle constants load on the first call, and again whenever round 0 starts a new
	 * battle.
	 */
	private boolean battleInit;
	/**
	 * -1 means no tick read yet this round; code tests prevTime >= 0 to mean a previous tick
	 * exists.
	 */
	public long time = -1, prevTime = -1;
	/**
	 * Ticks skipped between consecutive reads, e.g. prevTime 10 and time 13 give 2.
	 */
	public int missedTurns;
	/** set when the last commanded shot did not show up this tick */
	public boolean lateCommand;
	/** complete live body state, read before this tick's commands take effect */
	public double x, y, h, v, energy;
	public double gunHeading, radarHeading, gunHeat;
	public double turnRemaining, distanceRemaining;
	public double gunTurnRemaining, radarTurnRemaining;
	/** our energy at the previous tick */
	public double prevEnergy;
	public int others;
	public boolean dead;

	// ---- timelines ----------------------------------------------------
	public final Timeline me = new Timeline();
	public final Timeline enemy = new Timeline();
	/** our own motion at the current tick */
	public final Motion myMotion = new Motion();
	public final Motion enemyMotion = new Motion();

	// ---- enemy scanning -----------------------------------------------
	public String enemyName;
	public boolean enemyKnown, enemyAlive = true;
	public long enemyDeathTime = -1;
	public boolean scannedNow;
	public long lastScanTime = -1;
	/**
	 * Ticks since the last accepted scan, e.g. time 20 with lastScanTime 17 gives 3.
	 */
	public int scanAge = NEVER;
	public int scans;

	// ---- latest estimates ----------------------------------------------
	public double ex, ey, eh, ev, ee;
	public double enemyDist, enemyBearing;

	// ---- this tick's events, split by side -------------------------------
	/** our bullets that hit the enemy */
	public double damageDealt, bonusToMe;
	/** bullets that hit US */
	public double damageTaken, bonusToEnemy;
	public int bulletHits, hitsTaken, bulletCollisions, bulletsMissed;
	public int ramCount;
	public boolean ramMyFault, ramEnemyFault, hitWall;
	public double wallDamage;
	public int skippedEvents;
	public boolean enemyDiedNow;
	/**
	 * Bullet hits overwrite this value in event order; a collision replaces it only with a lower
	 * energy.
	 */
	public boolean enemyEnergyEventValid;
	public double enemyEnergyEvent;

	// ---- our own status ledger ---------------------------------------------
	/** fire power counted in this tick's ledger, and fire power pending for the next tick */
	public double myFirePower, pendingFirePower;
	/**
	 * myDrop is prevEnergy minus energy; myUnexplained is what remains after firing, bullet damage
	 * and bonus, ram damage and wall damage are taken out.
	 */
	public double myDrop, myUnexplained;
	/**
	 * True only when a previous tick was read and no turns were missed, so the drop covers exactly
	 * one tick.
	 */
	public boolean ledgerValid;
	public boolean drain;

	/**
	 * Set through expectWall and used by only the next ownLedger call, which clears expectValid.
	 */
	private boolean expectValid, expectWall;
	private double expectWallDamage;

	public void roundStart(AdvancedRobot r) {
		round = r.getRoundNum();
		if (!battleInit || round == 0) {
			battleInit = true;
			fieldW = r.getBattleFieldWidth();
			fieldH = r.getBattleFieldHeight();
			Field.init(fieldW, fieldH);
			BulletGeom.setField(fieldW, fieldH);
			coolingRate = r.getGunCoolingRate();
			numRounds = r.getNumRounds();
			// Cleared so the first name scanned in the new battle becomes the tracked enemy.
			enemyName = null;
		}
		resetRound();
		// Seeds energy before the first readStatus; on that first tick prevEnergy takes the
		// reported value instead.
		energy = START_ENERGY;
	}

	public void resetRound() {
		time = -1; prevTime = -1; missedTurns = 0; lateCommand = false;
		dead = false;
		me.reset();
		enemy.reset();
		enemyKnown = false; enemyAlive = true; enemyDeathTime = -1;
		scannedNow = false; lastScanTime = -1; scanAge = NEVER; scans = 0;
		myNextValid = false;
		pendingFirePower = 0;
		myFirePower = 0;
		expectValid = false;
		ledgerValid = false; drain = false;
		resetTickEvents();
	}

	private void resetTickEvents() {
		damageDealt = bonusToMe = damageTaken = bonusToEnemy = 0;
		bulletHits = hitsTaken = bulletCollisions = bulletsMissed = 0;
		ramCount = 0; ramMyFault = false; ramEnemyFault = false; hitWall = false;
		wallDamage = 0; skippedEvents = 0; enemyDiedNow = false;
		enemyEnergyEventValid = false;
	}

	/**
	 * Expected wall hit and its damage for the next tick; the ledger uses it
	 * once and then clears it.
	 */
	public void expectWall(boolean valid, boolean wall, double damage) {
		expectValid = valid; expectWall = wall; expectWallDamage = damage;
	}

	/** Adds an own-motion sample for a tick after the last recorded one. */
	public void fillMe(long t, double x, double y, double h, double v) {
		// Only appends past the last recorded tick, and marks the sample as not observed (false
		// flag).
		if (t > me.last) me.put(t, x, y, h, v, energy, false);
	}

	/** Our expected state for the next tick; valid until the next readStatus. */
	public void setMyNext(long t, double x, double y, double h, double v) {
		// readStatus clears myNextValid, so this prediction is used only by situation calls made
		// in the same tick.
		myNextValid = true; myNextTime = t;
		myNextX = x; myNextY = y; myNextH = h; myNextV = v;
	}

	// ---- per tick ------------------------------------------------------

	/** Reads our status and this tick's events from the robot. */
	public void update(AdvancedRobot r, Event[] events, int n) {
		// Status has to be read before events, since the ledger and the scan conversion use the
		// new time, pose and prevEnergy.
		readStatus(r.getTime(), r.getX(), r.getY(), r.getHeadingRadians(), r.getVelocity(),
				r.getEnergy(), r.getGunHeadingRadians(), r.getRadarHeadingRadians(), r.getGunHeat());
		turnRemaining = r.getTurnRemainingRadians();
		distanceRemaining = r.getDistanceRemaining();
		gunTurnRemaining = r.getGunTurnRemainingRadians();
		radarTurnRemaining = r.getRadarTurnRemainingRadians();
		others = r.getOthers();
		readEvents(events, n);
	}

	public void readStatus(long t, double x, double y, double h, double v, double energy,
			double gunHeading, double radarHeading, double gunHeat) {
		// At tick 0 the start values replace whatever the robot reports.
		if (t == 0) {
			energy = START_ENERGY;
			gunHeat = START_GUN_HEAT;
		}
		prevTime = time;
		// On the first tick of a round prevEnergy equals the current energy, so myDrop starts at
		// 0.
		prevEnergy = prevTime >= 0 ? this.energy : energy;
		time = t;
		// On the first tick every tick since 0 counts as missed; a clock that does not advance
		// would give a negative value, which is clamped to 0.
		missedTurns = (int) (prevTime >= 0 ? (time - prevTime - 1) : time);
		if (missedTurns < 0) missedTurns = 0;
		lateCommand = false;

		this.x = x; this.y = y; this.h = h; this.v = v; this.energy = energy;
		this.gunHeading = gunHeading; this.radarHeading = radarHeading; this.gunHeat = gunHeat;
		myNextValid = false;

		// record the current tick and fill any gap since the last recorded one
		long oldLast = me.last;
		me.put(time, x, y, h, v, energy, true);
		// Fills the skipped ticks between the old last sample and now when they are more than one
		// tick apart.
		if (oldLast >= 0 && time - oldLast > 1) me.interpolate(oldLast, time);
		// Fire power stored as pending last tick becomes this tick's ledger entry.
		myFirePower = pendingFirePower; pendingFirePower = 0;
	}

	public void readEvents(Event[] events, int n) {
		resetTickEvents();
		ScannedRobotEvent newest = null;
		for (int i = 0; i < n; i++) {
			Event e = events[i];
			if (e instanceof ScannedRobotEvent) {
				ScannedRobotEvent s = (ScannedRobotEvent) e;
				// The first scanned name is locked in; scans of other names are ignored, and of
				// matching scans only the latest time is kept.
				if (enemyName == null) enemyName = s.getName();
				if (enemyName.equals(s.getName())
						&& (newest == null || s.getTime() > newest.getTime()))
					newest = s;
			} else if (e instanceof BulletHitEvent) {
				BulletHitEvent b = (BulletHitEvent) e;
				double p = b.getBullet().getPower();
				damageDealt += Phys.bulletDamage(p);
				bonusToMe += Phys.hitBonus(p);
				bulletHits++;
				// Enemy energy after our hit, used as an outside energy reading.
				enemyEnergyEventValid = true;
				enemyEnergyEvent = b.getEnergy();
			} else if (e instanceof HitByBulletEvent) {
				HitByBulletEvent b = (HitByBulletEvent) e;
				double p = b.getPower();
				damageTaken += Phys.bulletDamage(p);
				bonusToEnemy += Phys.hitBonus(p);
				hitsTaken++;
			} else if (e instanceof BulletHitBulletEvent) {
				bulletCollisions++;
			} else if (e instanceof BulletMissedEvent) {
				bulletsMissed++;
			} else if (e instanceof HitRobotEvent) {
				HitRobotEvent h = (HitRobotEvent) e;
				ramCount++;
				if (h.isMyFault()) ramMyFault = true; else ramEnemyFault = true;
				// Keeps the lowest energy any ram reports unless a bullet hit set it first.
				if (!enemyEnergyEventValid || h.getEnergy() < enemyEnergyEvent) {
					enemyEnergyEventValid = true;
					enemyEnergyEvent = h.getEnergy();
				}
			} else if (e instanceof HitWallEvent) {
				hitWall = true;
			} else if (e instanceof RobotDeathEvent) {
				// Any robot death event marks the enemy dead; the name is not checked.
				enemyAlive = false;
				enemyDiedNow = true;
				enemyDeathTime = time;
			} else if (e instanceof SkippedTurnEvent) {
				skippedEvents++;
			}
		}
		// Runs after the loop because it needs every damage, bonus, ram and wall tally from this
		// tick.
		ownLedger();

		// Accepts only a scan newer than the last accepted one and not later than the current
		// tick.
		if (newest != null && newest.getTime() > lastScanTime && newest.getTime() <= time) {
			long st = newest.getTime();
			// our position then: current from readStatus, past from the timeline
			double mx = st == time ? x : me.x(st);
			double my = st == time ? y : me.y(st);
			double mh = st == time ? h : me.h(st);
			// Absolute bearing is the relative bearing plus our heading at scan time; x uses sin
			// and y uses cos, e.g. heading 0, bearing π/2 and distance 100 put the enemy at
			// (mx+100, my).
			double ab = newest.getBearingRadians() + mh;
			onScan(st, mx + newest.getDistance() * Math.sin(ab),
					my + newest.getDistance() * Math.cos(ab),
					newest.getHeadingRadians(), newest.getVelocity(), newest.getEnergy());
		} else onNoScan();
	}

	// ---- firing state ------------------------------------------------------

	/** set by setMyNext, cleared at the next tick */
	public boolean myNextValid;
	public long myNextTime;
	public double myNextX, myNextY, myNextH, myNextV;

	/** The last commanded shot did not appear as a bullet in this tick's state. */
	public void shotLost() {
		lateCommand = true;
		myFirePower = 0;
		// Takes the shot out of the ledger and recomputes the residual with the wall damage
		// already found.
		myUnexplained = myDrop - (-bonusToMe + damageTaken + Rules.ROBOT_HIT_DAMAGE * ramCount) - wallDamage;
		drain = drainSeen();
	}

	public void revisePrediction(boolean clear, double predictedDrop) {
		// Acts only on a wall hit within a one-tick interval.
		if (!hitWall || missedTurns != 0) return;
		double onPredicted = myFirePower - bonusToMe + damageTaken + Rules.ROBOT_HIT_DAMAGE * ramCount;
		// With clear set, the predicted drop is used as is; otherwise wall damage is inferred from
		// the residual, clamped between 0 and the damage at full speed.
		if (clear) wallDamage = predictedDrop;
		else wallDamage = ledgerValid ? U.clamp(myDrop - onPredicted, 0,
				Phys.wallDamage(Rules.MAX_VELOCITY)) : 0;
		myUnexplained = myDrop - onPredicted - wallDamage;
		drain = drainSeen();
	}

	private boolean drainSeen() {
		if (!ledgerValid) return false;
		// A residual of exactly one 0.1 drain step, within 1e-6, counts as drain.
		if (Math.abs(myUnexplained - 0.1) < 1e-6) return true;
		// at zero energy, accept an unexplained drop of one to two drain steps
		return energy == 0 && prevEnergy > 0
				&& myUnexplained >= 0.099999
				&& myUnexplained < 0.200001;
	}

	private void ownLedger() {
		ledgerValid = prevTime >= 0 && missedTurns == 0;
		myDrop = prevEnergy - energy;
		double firedAndReceived = myFirePower - bonusToMe + damageTaken + Rules.ROBOT_HIT_DAMAGE * ramCount;
		if (hitWall) {
			// A predicted wall hit is preferred; inference from the residual is used only when the
			// ledger interval is exactly one tick.
			if (expectValid && expectWall && missedTurns == 0) wallDamage = expectWallDamage;
			else if (ledgerValid) wallDamage = U.clamp(
					myDrop - firedAndReceived, 0, Phys.wallDamage(Rules.MAX_VELOCITY));
		}
		myUnexplained = myDrop - firedAndReceived - wallDamage;
		drain = drainSeen();
		// The expectation is consumed whether or not a wall was hit.
		expectValid = false;
	}

	// ---- on scan -------------------------------------------------------

	/** Enemy observation, stamped in the timeline of the tick it was sent. */
	public void onScan(long lt, double ex, double ey, double eh, double ev, double ee) {
		// First tick whose motion has to be recomputed: right after the previous scan, or the scan
		// tick itself for the first scan.
		long from = lastScanTime >= 0 ? lastScanTime + 1 : lt;

		enemy.put(lt, ex, ey, eh, ev, ee, true);
		// Fills the ticks between the previous scan and this one.
		if (lastScanTime >= 0 && lt - lastScanTime > 1) enemy.interpolate(lastScanTime, lt);
		// A scan older than now is carried forward to the current tick.
		for (long t = lt + 1; t <= time; t++) enemy.extrapolate(t);   // live physics
		lastScanTime = lt;
		enemyKnown = true;
		scannedNow = lt == time;
		scans++;

		// Motion is recomputed over the whole filled range because positions there have just
		// changed.
		for (long t = from; t <= time; t++) motionAt(t);

		// Traces each enemy sample from the first uncovered tick to the scan tick, including
		// interpolated ones.
		if (Trace.on()) for (long t = from; t <= lt; t++) {
			int i = enemy.idx(t);
			Trace.e(t, enemy.x[i], enemy.y[i], enemy.h[i], enemy.v[i], enemy.e[i], enemy.real[i]);
		}
		estimate();
	}

	public void onNoScan() {
		scannedNow = false;
		// A dead or unseen enemy is not extrapolated, so its timeline stays at the last sample.
		if (enemyKnown && enemyAlive)
			for (long t = enemy.last + 1; t <= time; t++) enemy.extrapolate(t);
		// Recomputes motion for each tick since the previous read; on the first tick only the
		// current one.
		for (long t = prevTime >= 0 ? prevTime + 1 : time; t <= time; t++) motionAt(t);
		estimate();
	}

	private void motionAt(long t) {
		if (me.has(t)) {
			// Our motion is taken relative to the enemy when one is known; otherwise the zero
			// origin is flagged as unused.
			if (enemyKnown) me.computeMotion(t, enemy.x(t), enemy.y(t), true);
			else me.computeMotion(t, 0, 0, false);
		}
		if (enemy.has(t)) enemy.computeMotion(t, me.x(t), me.y(t), true);
	}

	private void estimate() {
		scanAge = enemyKnown ? (int) (time - lastScanTime) : NEVER;
		me.motion(time, myMotion);
		if (!enemyKnown) return;
		int i = enemy.idx(time);
		ex = enemy.x[i]; ey = enemy.y[i]; eh = enemy.h[i];
		ev = enemy.v[i]; ee = enemy.e[i];
		enemyDist = U.dist(x, y, ex, ey);
		enemyBearing = U.bearing(x, y, ex, ey);
		enemy.motion(time, enemyMotion);
	}

	// ---- queries -------------------------------------------------------

	public boolean enemyScanned(long t) { return enemy.isReal(t); }

	public double distanceAt(long t) {
		return U.dist(me.x(t), me.y(t), enemy.x(t), enemy.y(t));
	}

	public double bearingToEnemyAt(long t) {
		return U.bearing(me.x(t), me.y(t), enemy.x(t), enemy.y(t));
	}

	public double bearingToMeAt(long t) {
		return U.bearing(enemy.x(t), enemy.y(t), me.x(t), me.y(t));
	}

	public static boolean sameBullet(Bullet a, Bullet b) {
		// Equality through Bullet.equals; a null first argument gives false.
		return a != null && a.equals(b);
	}

	/**
	 * Situation for a bullet aimed at aimTime and fired from the shooter's
	 * position one tick later: the recorded position if there is one, else our
	 * own expected next position, else an extrapolation kept off the walls.
	 */
	public void situation(long aimTime, boolean aboutEnemy, double bulletPower, Situation out) {
		// In this overload the chosen timeline belongs to the shooter, and the bullet origin is
		// taken from it.
		Timeline target = aboutEnemy ? enemy : me;
		long bulletTime = aimTime + 1;
		// With no shooter samples the shot starts at our current position and is marked not real.
		if (target.isEmpty()) {
			situation(aimTime, aboutEnemy, bulletPower, x, y, out);
			out.real = false;
			return;
		}
		double originX, originY;
		if (target.has(bulletTime)) {
			int i = target.idx(bulletTime);
			originX = target.x[i];
			originY = target.y[i];
		} else if (!aboutEnemy && myNextValid && myNextTime == bulletTime) {
			originX = myNextX;
			originY = myNextY;
		} else {
			int i = target.idx(bulletTime);
			// Ticks past the last sample, for a straight-line step, e.g. last 50, bulletTime 52, v
			// 8, h 0 move y by +16 before clamping to [18, size-18].
			long ahead = bulletTime > target.last ? bulletTime - target.last : 0;
			// 18 keeps the robot's centre inside the field
			originX = U.clamp(target.x[i] + ahead * target.v[i] * Math.sin(target.h[i]), 18, fieldW - 18);
			originY = U.clamp(target.y[i] + ahead * target.v[i] * Math.cos(target.h[i]), 18, fieldH - 18);
		}
		situation(aimTime, aboutEnemy, bulletPower, originX, originY, out);
	}

	public void situation(long aimTime, boolean aboutEnemy, double bulletPower,
			double originX, double originY, Situation out) {
		// Here the timeline chosen is the side being shot at, the reverse of the first overload.
		Timeline target = aboutEnemy ? me : enemy;
		out.aimTime = aimTime;
		out.enemyShoots = aboutEnemy;
		out.originX = originX;
		out.originY = originY;
		out.power = bulletPower;
		out.bulletSpeed = Phys.bulletSpeed(bulletPower);
		out.mea = Phys.mea(out.bulletSpeed);

		// With no target samples every feature is a neutral value and the result is marked not
		// real.
		if (target.isEmpty()) {
			out.real = false;
			out.targetX = originX; out.targetY = originY;
			out.targetH = 0; out.targetV = 0;
			out.directAngle = 0; out.dir = 1; out.dist = 0; out.flight = 0;
			out.advVel = 0; out.latVel = 0;
			out.accel = 0; out.sinceStop = 0; out.sinceDecel = 0; out.sinceDir = 0;
			out.wallBack = 0; out.wallFwd = 0;
			out.moved32 = 0; out.moved16 = 0; out.moved8 = 0;
			out.normalise();
			return;
		}

		int i = target.idx(aimTime);
		double tx = target.x[i], ty = target.y[i], th = target.h[i], tv = target.v[i];
		out.real = target.isReal(aimTime);
		out.targetX = tx; out.targetY = ty; out.targetH = th; out.targetV = tv;
		out.dist = U.dist(originX, originY, tx, ty);
		// Flight time in ticks, e.g. distance 400 at speed 14 gives about 28.6.
		out.flight = out.dist / out.bulletSpeed;
		out.directAngle = U.bearing(originX, originY, tx, ty);
		// The component across the line of fire; its sign gives the orbit direction, and a zero
		// component falls back to the timeline's stored direction.
		double lat = tv * Math.sin(th - out.directAngle);
		out.latVel = Math.abs(lat);
		// Positive when the target moves toward the origin.
		out.advVel = -tv * Math.cos(th - out.directAngle);
		out.dir = lat > 0 ? 1 : (lat < 0 ? -1 : target.dir[i]);
		out.accel = target.accel[i];
		out.sinceDir = target.sinceDir[i];
		out.sinceDecel = target.sinceDecel[i];
		out.sinceStop = target.sinceStop[i];

		// Forward wall room is checked over 1.5 times the escape angle, and backward room over one
		// times the escape angle.
		out.wallFwd = Field.orbitWallDistance(originX, originY, tx, ty, out.dir,
				1.5 * out.mea);
		out.wallBack = Field.orbitWallDistance(originX, originY, tx, ty, -out.dir, out.mea);
		// Movement over windows of 8, 16 and 32 ticks ending at aimTime.
		out.moved8 = target.moved(aimTime, 8);
		out.moved16 = target.moved(aimTime, 16);
		out.moved32 = target.moved(aimTime, 32);
		out.normalise();
	}
}
