package xk.hydra.state;

import robocode.AdvancedRobot;

import xk.hydra.Config;

/**
 * Opt-in telemetry stream: records are appended to one StringBuilder and printed to robot.out on
 * flush. Shape, all fields after the type on one line:
 *   #S  t x y h v                          opponent snapshot
 *   #E  t x y h v e real(0|1)              timeline entry
 *   #W  id kind t ft ox oy p w g           wave fired (kind=real|hyp|pred)
 *   #WH id a src [t] [p]                   wave contact
 *   #WX id why [t]                         wave retired (why: passed|confirmed-sibling|refuted|replaced|expired)
 *   #G  t heat                             gun-heat record
 * While Config.TRACE is false every method returns before appending. Once the buffer passes its
 * size cap further records are dropped and an overflow marker is written on flush.
 */
public final class Trace {

    public static final String KIND_REAL = "real";
    public static final String KIND_HYP = "hyp";
    public static final String KIND_PRED = "pred";
    public static final String SRC_HIT = "hit";
    public static final String SRC_COLLISION = "collision";

    public static final String WHY_PASSED = "passed";
    public static final String WHY_SIBLING = "confirmed-sibling";
    public static final String WHY_REFUTED = "refuted";
    public static final String WHY_REPLACED = "replaced";
    public static final String WHY_EXPIRED = "expired";

    private static final int MAX_CHARS = 40_000;
    private static final StringBuilder sb = new StringBuilder(8192);
    private static boolean overflow;

    private Trace() {}

    public static boolean on() {
        return Config.TRACE;
    }

    private static boolean begin() {
        if (!Config.TRACE) {
            return false;
        }
        if (sb.length() > MAX_CHARS) {
            overflow = true;
            return false;
        }
        return true;
    }

    public static void s(long t, double x, double y, double h, double v) {
        if (!begin()) {
            return;
        }
        sb.append("#S t=").append(t).append(" x=").append(x)
                .append(" y=").append(y).append(" h=").append(h)
                .append(" v=").append(v).append('\n');
    }

    public static void e(long t, double x, double y, double h, double v, double w, boolean real) {
        if (!begin()) {
            return;
        }
        sb.append("#E t=").append(t).append(" x=").append(x)
                .append(" y=").append(y).append(" h=").append(h)
                .append(" v=").append(v).append(" e=").append(w)
                .append(" real=").append(real ? 1 : 0).append('\n');
    }

    public static void w(int id, String kind, long t, long ft, double ox, double oy, double p,
            double w, int g) {
        if (!begin()) {
            return;
        }
        sb.append("#W id=").append(id).append(" kind=").append(kind)
                .append(" t=").append(t).append(" ft=").append(ft)
                .append(" ox=").append(ox).append(" oy=").append(oy)
                .append(" p=").append(p).append(" w=").append(w)
                .append(" g=").append(g).append('\n');
    }

    public static void wh(int id, double a, String src) {
        if (!begin()) {
            return;
        }
        sb.append("#WH id=").append(id).append(" a=").append(a)
                .append(" src=").append(src).append('\n');
    }

    public static void wh(int id, double a, String src, long t) {
        if (!begin()) {
            return;
        }
        sb.append("#WH id=").append(id).append(" a=").append(a)
                .append(" src=").append(src).append(" t=").append(t).append('\n');
    }

    public static void wh(int id, double a, String src, long t, double p) {
        if (!begin()) {
            return;
        }
        sb.append("#WH id=").append(id).append(" a=").append(a)
                .append(" src=").append(src).append(" t=").append(t)
                .append(" p=").append(p).append('\n');
    }

    public static void wx(int id, String why) {
        if (!begin()) {
            return;
        }
        sb.append("#WX id=").append(id).append(" why=").append(why).append('\n');
    }

    public static void wx(int id, String why, long t) {
        if (!begin()) {
            return;
        }
        sb.append("#WX id=").append(id).append(" why=").append(why)
                .append(" t=").append(t).append('\n');
    }

    public static void g(long t, double heat) {
        if (!begin()) {
            return;
        }
        sb.append("#G t=").append(t).append(" heat=").append(heat).append('\n');
    }

    /** Appends a record whose tag and fields are formatted by the caller. */
    public static void raw(String tag, String fields) {
        if (!begin()) {
            return;
        }
        sb.append('#').append(tag).append(' ').append(fields).append('\n');
    }

    public static void flush(AdvancedRobot robot) {
        if (sb.length() == 0) {
            return;
        }
        if (overflow) {
            sb.append("#OVERFLOW trace records were dropped\n");
            overflow = false;
        }
        if (robot != null && robot.out != null) {
            robot.out.print(sb);
        }
        sb.setLength(0);
    }

    public static void reset() {
        sb.setLength(0);
        overflow = false;
    }
}
