package xk.hydra.move;

import xk.hydra.state.Situation;

/** Enemy low-level predictability statistic.
 *
 *  Counts the chosen move option per context.  The context combines
 *  distance band, lateral velocity, wall proximity and direction; the
 *  options are 8 scan directions plus near-stop. */
public final class Predictability
{
	/**
	 * Each context index comes from context(), so this must cover its largest value, 23.
	 */
	public static final int CONTEXTS=24;
	public static final int OPTIONS=8+1;

	private final int[][] count=new int[CONTEXTS][OPTIONS];
	private final int[] total=new int[CONTEXTS];

	public static int context(Situation s)
	{
		int di=s.dist<300 ? 0 : (s.dist<550 ? 1 : 2);
		int vi=s.latVel<4 ? 0 : 1;
		int wi=s.wallFwd<0.5*s.mea ? 1 : 0;
		int dr=s.dir>0 ? 1 : 0;
		// Mixed-radix index over 3*2*2*2 cells; the largest is ((2*2+1)*2+1)*2+1=23, so adding a
		// factor means growing CONTEXTS.
		return ((di*2+vi)*2+wi)*2+dr;
	}

	public void record(int context, int option)
	{
		count[context][option]++;
		total[context]++;
	}

	/** Observed frequency of this option in the given context. */
	public double penalty(int context, int option)
	{
		int n=total[context];
		// A context with no samples reports 0 rather than dividing by zero.
		return n==0 ? 0 : (double)count[context][option]/n;
	}

	public int total(int context)
	{
		return total[context];
	}

	public int count(int context, int option)
	{
		return count[context][option];
	}

	public double entropy(int context)
	{
		int n=total[context];
		if (n==0) return 0;
		double h=0;
		for (int i=0; i<OPTIONS; i++)
		{
			int c=count[context][i];
			if (c>0)
			{
				double p=(double)c/n;
				h-=p*Math.log(p);
			}
		}
		// Converts nats to bits: nine equally frequent options give log2(9)≈3.17, a single option
		// gives 0.
		return h/Math.log(2);
	}

	public static double term(double w, boolean relative, double penalty, double bestDanger)
	{
		return relative ? w*penalty*bestDanger : w*penalty;
	}
}
