// Stand-in plumbing: where the host collects the lines players and the console receive.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Output {
    private static List<String> capture = new ArrayList<>();
    private static boolean echo;

    private Output() {
    }

    public static synchronized void line(String line) {
        capture.add(line);
        if (echo) System.out.println(line);
    }

    /** Starts a new capture; with echo the lines are also printed as they come. */
    public static synchronized void reset(boolean echoLines) {
        capture = new ArrayList<>();
        echo = echoLines;
    }

    /** Returns the lines collected since the last call and starts collecting afresh. */
    public static synchronized List<String> drain() {
        List<String> lines = capture;
        capture = new ArrayList<>();
        return lines;
    }
}
