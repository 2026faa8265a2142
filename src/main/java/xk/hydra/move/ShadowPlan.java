/*
 * Estimates how much danger on up to two enemy waves would be removed by the shadows of a body
 * moving in a straight line from x, y with a given heading and speed. Each planner tick, commit
 * stores the position, waves, profiles, best option and per-option totals, and setFirst, setSecond
 * and disable fill the per-option hull arrays. removed works only when that commit matches the
 * queried tick. It finds when the body's path stops via predictEnd and gets shadow pieces from
 * BulletGeom into the shared tmp buffer. removedFrom then turns those pieces into profile mass
 * that the wave's existing shadows do not already cover.
 */
package xk.hydra.move;

import xk.hydra.core.BulletGeom;
import xk.hydra.core.Field;
import xk.hydra.core.Phys;
import xk.hydra.core.U;
import xk.hydra.state.EnemyWave;

/** Active-wave bullet-shadow prediction cache for the own planner.
 *
 *  For a candidate future pose, estimates how much of the danger on up to
 *  two enemy waves would be removed by bullet shadows. */
public final class ShadowPlan
{
	/**
	 * Per-option arrays are indexed by the same option numbers as Surfer.
	 */
	public static final int N=Surfer.N_OPT;

	private static final int TMP_MAX=256;
	/**
	 * Upper bound on the ticks predictEnd steps before giving up with no end time.
	 */
	private static final int MAX_FLIGHT=128;

	/**
	 * A value of -1 marks the cache as empty, and valid() rejects it.
	 */
	public long time=-1;
	public EnemyWave w1,w2;
	public DangerProfile p1,p2;
	public int best=-1;
	public final boolean[] touched1=new boolean[N];
	public final boolean[] touched2=new boolean[N];
	public final double[] lo1=new double[N], hi1=new double[N];
	public final double[] lo2=new double[N], hi2=new double[N];
	public final long[] first1=new long[N], first2=new long[N];
	public final double[] total=new double[N];
	public double scale1,scale2;
	public double x,y;

	public double lastRemoved1,lastRemoved2;
	public double lastBase1,lastBase2;
	public long lastEnd;
	public int lastPieces;
	public int calls;
	public int geomCalls;

	/**
	 * Four doubles per shadow piece: start angle, end angle, kind, and the time the piece becomes
	 * valid.
	 */
	private final double[] tmp=new double[4*TMP_MAX];
	private final double[] rem1=new double[N];
	private final double[] rem2=new double[N];

	void invalidate()
	{
		time=-1;
	}

	void setFirst(int idx, PathHull h)
	{
		touched1[idx]=h.touched;
		lo1[idx]=h.lo;
		hi1[idx]=h.hi;
		first1[idx]=h.firstTouch;
	}

	void setSecond(int idx, PathHull h)
	{
		touched2[idx]=h.touched;
		lo2[idx]=h.lo;
		hi2[idx]=h.hi;
		first2[idx]=h.firstTouch;
	}

	void disable(int idx)
	{
		touched1[idx]=false;
		touched2[idx]=false;
	}

	void commit(long time, double x, double y,
		EnemyWave w1, DangerProfile p1,
		EnemyWave w2, DangerProfile p2,
		int best, double[] total)
	{
		this.time=time;
		this.x=x;
		this.y=y;
		this.w1=w1;
		this.p1=p1;
		this.w2=w2;
		// The second profile is dropped when there is no second wave, so it never pairs with a
		// stale wave.
		this.p2=w2!=null ? p2 : null;
		this.best=best;
		System.arraycopy(total, 0, this.total, 0, N);
		this.scale1=scale(w1, x, y, time);
		this.scale2=w2==null ? 0 : scale(w2, x, y, time);
		// Clears second-wave flags left by an earlier commit, since setSecond is not called
		// without a second wave.
		if (w2==null)
		{
			for (int i=0; i<N; i++)
				touched2[i]=false;
		}
	}

	/**
	 * Damage is discounted by time to reach: weight*damage*K/(K+tti). With tti=0 the scale is
	 * weight*damage, and with tti=K it is half that. A negative tti is clamped to 0.
	 */
	static double scale(EnemyWave w, double x, double y, long now)
	{
		double tti=w.ticksToReach(x, y, now);
		if (tti<0) tti=0;
		return w.weight*Phys.bulletDamage(w.power)*MoveConfig.TTI_SCALE/(MoveConfig.TTI_SCALE+tti);
	}

	public boolean valid(long now)
	{
		return time>=0 && time==now && w1!=null && p1!=null && p1.valid && best>=0 && best<N;
	}

	public double removed(double x, double y, double heading, double speed, long fromTime, long predictUntil,
		double preX, double preY, double preVx, double preVy, boolean predict, boolean includeSecond, int planMode)
	{
		lastRemoved1=0;
		lastRemoved2=0;
		lastBase1=0;
		lastBase2=0;
		lastPieces=0;
		lastEnd=Long.MAX_VALUE;
		// The cache must have been committed for predictUntil, not just for some earlier tick.
		if (!valid(predictUntil)) return 0;
		calls++;

		long end=predictEnd(x, y, heading, speed, fromTime, predictUntil, preX, preY, preVx, preVy, predict);
		lastEnd=end;
		// Mode 1 computes the removal for every finite option so that the best option can change.
		// Other modes compute it only for the cached best option.
		boolean precompute=planMode==1;
		int nPieces=pieces(w1, x, y, heading, speed, fromTime, end);
		lastPieces+=nPieces;
		if (precompute)
		{
			for (int i=0; i<N; i++)
				rem1[i]=touched1[i] && total[i]<Double.POSITIVE_INFINITY
					? removedFrom(w1, p1, nPieces, lo1[i], hi1[i], first1[i]) : 0;
		}
		if (touched1[best])
		{
			lastBase1=p1.danger(w1, lo1[best], hi1[best], first1[best]);
			lastRemoved1=precompute
				? rem1[best]
				: removedFrom(w1, p1, nPieces, lo1[best], hi1[best], first1[best]);
		}

		boolean hasSecond=includeSecond && w2!=null && p2!=null && p2.valid;
		if (hasSecond)
		{
			int nPieces2=pieces(w2, x, y, heading, speed, fromTime, end);
			lastPieces+=nPieces2;
			if (precompute)
			{
				for (int i=0; i<N; i++)
					rem2[i]=touched2[i] && total[i]<Double.POSITIVE_INFINITY
						? removedFrom(w2, p2, nPieces2, lo2[i], hi2[i], first2[i]) : 0;
			}
			if (touched2[best])
			{
				lastBase2=p2.danger(w2, lo2[best], hi2[best], first2[best]);
				lastRemoved2=precompute
					? rem2[best]
					: removedFrom(w2, p2, nPieces2, lo2[best], hi2[best], first2[best]);
			}
		}

		// Without precompute, the result is the weighted removal on the cached best option alone.
		if (!precompute) return w1.weight*lastRemoved1+(hasSecond ? w2.weight*lastRemoved2 : 0);
		if (!(scale1>0)) return 0;

		double minTotal=Double.POSITIVE_INFINITY;
		double bestRestricted=Double.POSITIVE_INFINITY;
		for (int i=0; i<N; i++)
		{
			double tot=total[i];
			if (tot==Double.POSITIVE_INFINITY) continue;
			if (tot<minTotal) minTotal=tot;
			// Example: totals {5,3}, scale1=2, rem1={2,0} give restricted {1,3}. minTotal is 3,
			// bestRestricted is 1, and the result is (3-1)/2=1.
			double restricted=tot-scale1*rem1[i]-(hasSecond ? scale2*rem2[i] : 0);
			if (restricted<0) restricted=0;
			if (restricted<bestRestricted) bestRestricted=restricted;
		}
		if (minTotal==Double.POSITIVE_INFINITY || minTotal<=bestRestricted) return 0;
		// Dividing by scale1 expresses the gain in first-wave profile units.
		return (minTotal-bestRestricted)/scale1;
	}

	private int pieces(EnemyWave w, double x, double y, double heading, double speed, long fromTime, long predictUntil)
	{
		geomCalls++;
		return BulletGeom.shadows(w.originX, w.originY, w.speed, w.fireTime,
			x, y, heading, speed, fromTime, predictUntil,
			fromTime+1, Long.MAX_VALUE, tmp, TMP_MAX);
	}

	private double removedFrom(EnemyWave w, DangerProfile p, int n,
		double sLo, double sHi, long tFirst)
	{
		if (n==0 || !p.valid) return 0;
		double a=w.gf(sLo), b=w.gf(sHi);
		if (a>b) { double t=a; a=b; b=t; }
		boolean bankedShadows=MoveConfig.SHADOW_EXACT && p.shadowRevision==w.revision;
		double rel=w.directAngle;
		// Pieces are clipped to just under half a turn past the wave's direct angle.
		double relLimit=rel+Math.PI-1e-9;

		/* Sum the profile mass covered by each shadow piece valid by the first
		 * touch, less the mass already covered by the wave's own shadows.
		 * Pieces of kind 1 count fully, others at half weight. */
		double mass=0;
		for (int s=0; s<n; s++)
		{
			int o=s*4;
			int kind=(int)tmp[o+2];
			// A piece that only becomes valid after this option's first touch cannot shield it.
			if (Shadows.validK(kind, (long)tmp[o+3])>tFirst) continue;
			double la=tmp[o], lb=tmp[o+1];
			// Rebases the piece start near the direct angle but keeps its angular width.
			double rela=rel+U.normRel(la-rel);
			double relb=rela+(lb-la);
			if (relb>relLimit) relb=relLimit;
			if (relb<=rela) continue;
			double gfa=w.gf(rela), gfb=w.gf(relb);
			if (gfa>gfb) { double t=gfa; gfa=gfb; gfb=t; }
			double lo=gfa>a ? gfa : a;
			double hi=gfb<b ? gfb : b;
			if (hi<=lo) continue;
			double profileMass=p.mass(lo, hi);
			for (int ws=0; ws<w.shadowCount && profileMass>0; ws++)
			{
				// With banked shadows, wave shadows not yet valid at the first touch do not reduce
				// the mass.
				if (bankedShadows && p.shadowValid[ws]>tFirst) continue;
				double wla=w.gf(w.shadowLo[ws]), wlb=w.gf(w.shadowHi[ws]);
				if (wla>wlb) { double t=wla; wla=wlb; wlb=t; }
				double wlo=wla>lo ? wla : lo, whi=wlb<hi ? wlb : hi;
				if (whi<=wlo) continue;
				profileMass-=w.shadowWeight[ws]*p.mass(wlo, whi);
			}
			if (profileMass>0)
				mass+=(kind==1 ? 1 : 0.5)*profileMass;
		}
		if (mass<=0) return 0;
		double actual=p.danger(w, sLo, sHi, tFirst);
		// The removal never exceeds the danger actually present on the hull.
		return mass<actual ? mass : actual;
	}

	static long predictEnd(double x, double y, double heading, double speed, long fromTime, long predictUntil,
		double preX, double preY, double preVx, double preVy, boolean predict)
	{
		if (!predict) return Long.MAX_VALUE;
		double dx=speed*Math.sin(heading);
		double dy=speed*Math.cos(heading);
		// Stepping starts one tick after the later of fromTime and predictUntil, with the position
		// advanced linearly to that tick.
		long fromT=Math.max(fromTime, predictUntil)+1;
		double curX=x+(fromT-1-fromTime)*dx;
		double curY=y+(fromT-1-fromTime)*dy;
		long t=fromT;
		for (int i=0; i<MAX_FLIGHT; i++,t++,curX+=dx,curY+=dy)
		{
			double nx=curX+dx, ny=curY+dy;
			// Leaving the field within a 3-pixel margin means no hit, so there is no end time.
			if (nx-3<=0 || ny-3<=0 || nx+3>=Field.W || ny+3>=Field.H)
				return Long.MAX_VALUE;
			long age=t-1-predictUntil;
			double ex=U.clamp(preX+age*preVx, 18, Field.W-18);
			double ey=U.clamp(preY+age*preVy, 18, Field.H-18);
			// The box grows with extrapolation age and is clamped to the range 0 to
			// SHADOW_SLACK_MAX. Its centre is the extrapolated pre position, kept at least 18 from
			// the walls.
			double slack=MoveConfig.SHADOW_SLACK_PX+MoveConfig.SHADOW_SLACK_PER_TICK*age;
			if (slack>MoveConfig.SHADOW_SLACK_MAX) slack=MoveConfig.SHADOW_SLACK_MAX;
			if (slack<0) slack=0;
			double rad=18+slack;
			// The first tick whose step segment enters the box ends the prediction.
			if (Shadows.segmentHitsBox(curX, curY, nx, ny, ex-rad, ey-rad, 2*rad))
				return t;
		}
		return Long.MAX_VALUE;
	}
}
