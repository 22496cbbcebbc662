package me.pelvirio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;

import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The stand-in server with the plug-in, started once for every test class in this JVM, from
 * target/classes (the plug-in's own plugin.yml and default files), with a fresh run folder.
 */
public final class TestServer {

    private static StandInServer server;

    private TestServer() {
    }

    public static synchronized StandInServer get() {
        if (server == null) {
            Path run = Path.of(System.getProperty("zenith.run", "target/test-run"));
            deleteTree(run);
            server = StandInServer.start(new File(System.getProperty("zenith.classes", "target/classes")), run.toFile());
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        }
        return server;
    }

    public static ZenithMod plugin() {
        return (ZenithMod) get().plugin();
    }

    public static File dataFolder() {
        return plugin().getDataFolder();
    }

    /** Waits up to 10 s for the condition, checking every 20 ms. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("Timed out waiting for: " + what);
    }

    /** Waits until the player has been sent a message containing the text, and returns it. */
    public static String awaitMessage(StandInPlayer player, String text) {
        String[] found = new String[1];
        await(player.getName() + " to be sent \"" + text + "\" (got " + player.messages() + ")", () -> {
            for (String message : List.copyOf(player.messages())) {
                if (message.contains(text)) {
                    found[0] = message;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits until the console has printed a line containing the text. */
    public static void awaitConsole(String text) {
        await("console line \"" + text + "\"",
                () -> List.copyOf(get().consoleLines()).stream().anyMatch(line -> line.contains(text)));
    }

    /**
     * Joins a player with the given IP (null: an IP of the player's own, so that players of different
     * tests never count as each other's alts) and grants the permission nodes.
     */
    public static StandInPlayer join(String name, String ip, String... nodes) {
        int h = name.hashCode() & 0xFFFFFF;
        StandInPlayer player = get().join(name, ip != null ? ip : "10." + (h >> 16) + "." + ((h >> 8) & 255) + "." + (h & 255));
        if (player == null) {
            fail(name + " was refused: " + get().refusal(name));
        }
        for (String node : nodes) {
            player.grant(node);
        }
        return player;
    }

    /** Edits a YAML file in the plug-in's data folder: key/value pairs, set and saved. */
    public static void setConfig(String file, Object... keysAndValues) {
        File f = new File(dataFolder(), file);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(f);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            yaml.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        try {
            yaml.save(f);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void deleteTree(Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
