/*
 * Tracks one wave against a sampled path, one pose per tick, recording when the bullet first
 * reaches the robot and the angle range of touching bullets. Once the wave front is past the whole
 * robot, every later pose is skipped.
 */
package xk.hydra.move;

import xk.hydra.core.Field;
import xk.hydra.state.PreciseHit;
import xk.hydra.state.Wave;

/** Testable bullet passages accumulated over a sample path:
 *  first touch time, direct-angle hull envelope, scan count and pass
 *  shortcut. */
final class PathHull
{
	private static final double HALF_DIAG = 25.46;

	private final PreciseHit hit=new PreciseHit();

	boolean touched;
	boolean passed;
	double lo, hi;
	int tested;
	long firstTouch=Long.MAX_VALUE;

	void reset()
	{
		touched=false;
		passed=false;
		lo=0;
		hi=0;
		tested=0;
		firstTouch=Long.MAX_VALUE;
	}

	void copy(PathHull other)
	{
		touched=other.touched;
		passed=other.passed;
		lo=other.lo;
		hi=other.hi;
		tested=other.tested;
		firstTouch=other.firstTouch;
	}

	/** @return true if this pose touched the wave. */
	boolean accumulate(Wave w, long t, double gx, double gy)
	{
		// Poses before firing or after passing are not counted in tested.
		if (passed || t<w.fireTime) return false;
		tested++;
		double tra=(t-w.fireTime)*w.speed;
		double dx=gx-w.originX;
		double dy=gy-w.originY;
		double d2=dx*dx+dy*dy;
		// Beyond this tick's outer radius plus HALF_DIAG, the bullet cannot reach the robot yet.
		double outer=tra+w.speed+HALF_DIAG;
		if (d2>outer*outer) return false;
		if (tra>HALF_DIAG)
		{
			double inner=tra-HALF_DIAG;
			if (d2<inner*inner)
			{
				// The inner radius already exceeds the robot's reach, so the wave has passed.
				passed=true;
				return false;
			}
		}

		hit.wall=Field.wallDistance(gx, gy)-18 <= w.speed+3+1e-6;
		if (hit.test(w.originX, w.originY, tra, tra+w.speed, gx, gy, w.directAngle))
		{
			// hit.lo and hi are offsets from directAngle, and the hull is their union over all
			// touching poses.
			double a0=w.directAngle+hit.lo;
			double a1=w.directAngle+hit.hi;
			if (!touched)
			{
				touched=true;
				firstTouch=t;
				lo=a0;
				hi=a1;
			}
			else
			{
				if (a0<lo) lo=a0;
				if (a1>hi) hi=a1;
			}
			return true;
		}
		if (hit.passed) passed=true;
		return false;
	}
}
