/*
 * Helpers for the ban tests: repository reads that block on their futures, polling waits built on
 * TestServer.await, decoding of zenith:ban plugin messages, parsing of the console's inventory
 * descriptions, temporary config edits, and raw updates to the history table. Players are looked
 * up by the UUID StandInServer.uuidFor derives from the name. Waits poll until a condition holds,
 * so a test reads the database only after the plugin's asynchronous work has landed.
 */
package me.pelvirio.ban;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.pelvirio.TestServer;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.models.PlayerData;

import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

/** Database reads and waits shared by the ban tests. */
final class BanTests {

    /**
     * Only static helpers; no instances.
     */
    private BanTests() {
    }

    static PlayerData player(String name) {
        return TestServer.plugin().getDatabaseManager().getPlayerRepository()
                .getPlayerByUuid(StandInServer.uuidFor(name)).join();
    }

    static HistoryEntry entry(int caseId) {
        return TestServer.plugin().getDatabaseManager().getHistoryRepository().getHistoryEntryByCaseId(caseId).join();
    }

    static List<HistoryEntry> history(String name) {
        return TestServer.plugin().getDatabaseManager().getHistoryRepository()
                .getPlayerHistory(StandInServer.uuidFor(name)).join();
    }

    /** Waits until the online target is kicked and its player row is flagged; returns the active case. */
    static int awaitBanned(StandInPlayer target) {
        // Waits for the kick first and then for the row; an IP ban flag also counts, and the
        // active case must be set.
        TestServer.await(target.getName() + " to be kicked", () -> target.kickMessage() != null);
        TestServer.await(target.getName() + " to be flagged", () -> {
            PlayerData data = player(target.getName());
            return data != null && (data.isBanned() || data.isIpBanned()) && data.getActiveCase() != null;
        });
        // The row is read again after the wait to return the case the flag refers to.
        return player(target.getName()).getActiveCase();
    }

    static void awaitLifted(String name, int caseId) {
        TestServer.await(name + " to be unflagged and case " + caseId + " inactive", () -> {
            PlayerData data = player(name);
            // Lifted means both flags are cleared and the case itself is marked inactive.
            return !data.isBanned() && !data.isIpBanned() && !entry(caseId).isActive();
        });
    }

    /** The UTF fields of every zenith:ban message the player carried. */
    static List<List<String>> proxyMessages(StandInPlayer player) throws IOException {
        List<List<String>> all = new ArrayList<>();
        // Only zenith:ban messages are decoded; each is read as three UTF fields in order.
        for (StandInPlayer.PluginMessage message : player.pluginMessages()) {
            if (message.channel().equals("zenith:ban")) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(message.data()));
                all.add(List.of(in.readUTF(), in.readUTF(), in.readUTF()));
            }
        }
        return all;
    }

    /** Waits until the player's open inventory, as the console describes it, has a title containing the text. */
    static List<String> awaitInventory(String name, String title) {
        List<List<String>> found = new ArrayList<>();
        TestServer.await(name + " to have \"" + title + "\" open", () -> {
            List<String> lines = TestServer.get().describeInventory(name);
            // Each poll puts the newest description first, so the first element is the one that
            // matched.
            found.add(0, lines);
            // The first line of the description holds the inventory title.
            return lines.get(0).contains(title);
        });
        return found.get(0);
    }

    /** The described item in that slot, or null. */
    static String slot(List<String> inventory, int slot) {
        // Slot lines are indented two spaces and start with the slot number and a colon.
        return inventory.stream().filter(line -> line.startsWith("  " + slot + ": ")).findFirst().orElse(null);
    }

    /**
     * Lets lambda bodies throw checked exceptions.
     */
    interface Body {
        void run() throws Exception;
    }

    /** Runs the body with the data-folder file edited and the plug-in reloaded, then restores and reloads. */
    static void withConfig(String file, Body body, Object... keysAndValues) throws Exception {
        Path path = TestServer.dataFolder().toPath().resolve(file);
        // The file's bytes are saved before editing so the finally block can restore them even if
        // the body fails.
        byte[] original = Files.readAllBytes(path);
        try {
            TestServer.setConfig(file, keysAndValues);
            // A failed reload stops the test before the body runs against the old configuration.
            if (!TestServer.get().console("zenith reload").contains("Configuration reloaded successfully!")) {
                throw new IllegalStateException("reload failed");
            }
            body.run();
        } finally {
            Files.write(path, original);
            TestServer.get().console("zenith reload");
        }
    }

    static void update(String sql, Object... values) throws SQLException {
        // The {history} placeholder in the SQL is replaced with the plugin's table name for
        // history.
        String table = TestServer.plugin().getDatabaseManager().getTableName("history");
        try (Connection connection = TestServer.plugin().getDatabaseManager().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql.replace("{history}", table))) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are 1-based, so value i binds to parameter i + 1.
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }
}
