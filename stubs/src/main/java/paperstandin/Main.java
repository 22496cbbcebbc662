// Part of the stand-in for the Paper server (not the real thing): runs the server with a plug-in, driven from stdin.
package paperstandin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** java -jar paper-standin-server.jar <plugin.jar | classes folder> [runDir] ; then one console line per stdin line. */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar paper-standin-server.jar <plugin.jar | classes folder> [runDir]");
            System.exit(2);
        }
        StandInServer server = StandInServer.start(new File(args[0]), new File(args.length > 1 ? args[1] : "."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.isStopped() && (line = in.readLine()) != null; ) {
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }
}
