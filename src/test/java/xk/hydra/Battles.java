package xk.hydra;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.BattleErrorEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * Runs a real Robocode battle through the control API, with the robot classes (and the test robots
 * of xk.hydra.bots) and the robocode.samples jar in a robots folder under target/, as a user would install them.
 * Collects each robot's console output and counts every robot's shots, hits and bullets shot down.
 * {@code main} is the README's start command: it prints the results and Hydra's output.
 */
public final class Battles {
    /**
     * Console output collected per robot name over all rounds.
     */
    public final Map<String, StringBuilder> out = new HashMap<>();
    public final Map<String, int[]> bullets = new HashMap<>(); // name -> {shots, hits, shotDown}
    public final Map<String, Double> moved = new HashMap<>(); // name -> distance driven
    public BattleResults[] results;
    public final StringBuilder errors = new StringBuilder();

    /** Runs {@code rounds} rounds on an 800x600 field; robot names as Robocode lists them. */
    public static Battles run(int rounds, String... robots) throws IOException {
        File home = prepareHome();
        Battles b = new Battles();
        // Kept quiet so only the robots' output and the results are printed.
        RobocodeEngine.setLogMessagesEnabled(false);
        RobocodeEngine engine = new RobocodeEngine(home);
        try {
            engine.addBattleListener(b.listener());
            // One comma-joined list; a name the repository lacks leaves the array shorter, hence
            // the count check.
            RobotSpecification[] specs = engine.getLocalRepository(String.join(",", robots));
            if (specs.length != robots.length) throw new IllegalStateException("robots not found: " + String.join(",", robots));
            // true waits for the battle to end, so results is set when run returns.
            engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600), specs), true);
        } finally {
            // In finally, so a failing battle still closes the engine.
            engine.close();
        }
        return b;
    }

    private BattleAdaptor listener() {
        return new BattleAdaptor() {
            // Bullet ids are tracked per round only, and cleared at each round change.
            private final Set<Integer> seen = new HashSet<>(), ended = new HashSet<>();
            private int round = -1;
            private final Map<String, double[]> last = new HashMap<>();
            @Override public void onTurnEnded(TurnEndedEvent e) {
                ITurnSnapshot t = e.getTurnSnapshot();
                if (t.getRound() != round) { round = t.getRound(); seen.clear(); ended.clear(); }
                IRobotSnapshot[] rs = t.getRobots();
                for (IRobotSnapshot r : rs) {
                    String s = r.getOutputStreamSnapshot();
                    if (s != null && !s.isEmpty()) out.computeIfAbsent(r.getName(), k -> new StringBuilder()).append(s);
                    // The last position carries its round; a move is summed only within a round,
                    // so the jump to the next start position is not counted.
                    double[] p = last.put(r.getName(), new double[] {r.getX(), r.getY(), round});
                    if (p != null && p[2] == round) moved.merge(r.getName(), Math.hypot(r.getX() - p[0], r.getY() - p[1]), Double::sum);
                }
                for (IBulletSnapshot bs : t.getBullets()) {
                    // Bullets without an owner among the robots are skipped.
                    if (bs.getOwnerIndex() < 0 || bs.getOwnerIndex() >= rs.length) continue;
                    int[] c = bullets.computeIfAbsent(rs[bs.getOwnerIndex()].getName(), k -> new int[3]);
                    // A bullet shows in many snapshots; its id counts the shot once.
                    if (seen.add(bs.getBulletId())) c[0]++;
                    BulletState st = bs.getState();
                    // The ended set counts each bullet's end once; HIT_BULLET counts as shot down.
                    if ((st == BulletState.HIT_VICTIM || st == BulletState.HIT_BULLET) && ended.add(bs.getBulletId()))
                        c[st == BulletState.HIT_VICTIM ? 1 : 2]++;
                }
            }
            @Override public void onBattleCompleted(BattleCompletedEvent e) { results = e.getSortedResults(); }
            @Override public void onBattleError(BattleErrorEvent e) { errors.append(e.getError()).append('\n'); }
        };
    }

    /** Console output of the first robot whose name starts with {@code prefix}. */
    public String output(String prefix) {
        // The map has no order, so the prefix should match only one robot.
        for (Map.Entry<String, StringBuilder> e : out.entrySet()) if (e.getKey().startsWith(prefix)) return e.getValue().toString();
        return "";
    }

    /** {shots, hits, shot down} of the first robot whose name starts with {@code prefix}. */
    public int[] shots(String prefix) {
        for (Map.Entry<String, int[]> e : bullets.entrySet()) if (e.getKey().startsWith(prefix)) return e.getValue();
        // An unknown robot reads as no shots.
        return new int[3];
    }

    public double moved(String prefix) {
        for (Map.Entry<String, Double> e : moved.entrySet()) if (e.getKey().startsWith(prefix)) return e.getValue();
        return 0;
    }

    /** The Brain's error lines or an exception in the output of the robot named {@code prefix}. */
    public boolean hasError(String prefix) {
        String o = output(prefix);
        return o.contains("ERROR") || o.contains("Exception");
    }

    /** Sum of {@code name=value} over the {@code @@} metric lines of the robot named {@code prefix}. */
    public double metric(String prefix, String name) {
        double sum = 0;
        for (String line : output(prefix).split("\n")) {
            if (!line.startsWith("@@ ")) continue;
            // Fields are split on single spaces; a value that does not parse as a double throws.
            for (String field : line.split(" "))
                if (field.startsWith(name + "=")) sum += Double.parseDouble(field.substring(name.length() + 1));
        }
        return sum;
    }

    public BattleResults result(String prefix) {
        for (BattleResults r : results) if (r.getTeamLeaderName().startsWith(prefix)) return r;
        throw new IllegalStateException("no result for " + prefix);
    }

    /** target/robocode: robots/ holds the compiled robot classes and the robocode.samples jar. */
    static File prepareHome() throws IOException {
        Path home = Paths.get("target", "robocode").toAbsolutePath(), robots = home.resolve("robots");
        Path classes = Paths.get("target", "classes").toAbsolutePath();
        // Relative to target/classes, so package directories stay intact under robots/.
        copyTree(classes, classes, robots);
        Path bots = Paths.get("target", "test-classes").toAbsolutePath();
        // Only the xk/hydra/bots package of the test classes, still under its package path.
        if (Files.isDirectory(bots.resolve("xk/hydra/bots"))) copyTree(bots, bots.resolve("xk/hydra/bots"), robots);
        // The samples jar is taken from the class path; without it the sample robots are missing.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            if (entry.contains("robocode.samples"))
                Files.copy(Paths.get(entry), robots.resolve("robocode.samples.jar"), StandardCopyOption.REPLACE_EXISTING);
        return home.toFile();
    }

    private static void copyTree(Path root, Path from, Path robots) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = robots.resolve(root.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Start command: {@code Battles ROUNDS ROBOT...}; prints every robot's output, then the results. */
    public static void main(String[] args) throws IOException {
        Battles b = run(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
        for (Map.Entry<String, StringBuilder> e : b.out.entrySet()) System.out.println("=== " + e.getKey() + "\n" + e.getValue());
        System.out.println("=== results");
        int rank = 0; // the results come sorted by score; Robocode's own rank field follows the robots' order
        for (BattleResults r : b.results)
            System.out.printf("%d. %s score=%d bulletDamage=%d firsts=%d%n", ++rank, r.getTeamLeaderName(),
                    r.getScore(), r.getBulletDamage(), r.getFirsts());
        for (Map.Entry<String, int[]> e : b.bullets.entrySet())
            System.out.printf("%s shots=%d hits=%d shotDown=%d%n", e.getKey(), e.getValue()[0], e.getValue()[1], e.getValue()[2]);
        System.out.print(b.errors);
        // Ends the process explicitly once everything is printed.
        System.exit(0);
    }
}
