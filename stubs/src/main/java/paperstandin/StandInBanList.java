// Part of the stand-in for the Paper server (not the real thing): the vanilla profile ban list, kept in banned-players.json.
package paperstandin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import org.bukkit.ban.ProfileBanList;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public final class StandInBanList implements ProfileBanList {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().setDateFormat("yyyy-MM-dd HH:mm:ss Z").create();

    /** One ban; expires null = forever. */
    public record Entry(String uuid, String name, Date created, String source, Date expires, String reason) {
        boolean matches(PlayerProfile p) {
            return uuid != null && p.getId() != null ? uuid.equals(p.getId().toString())
                    : name != null && name.equalsIgnoreCase(p.getName());
        }

        boolean expired() {
            return expires != null && expires.before(new Date());
        }
    }

    private final File file;
    private final List<Entry> entries = new ArrayList<>();

    StandInBanList(File file) {
        this.file = file;
        try {
            if (file.isFile()) {
                List<Entry> saved = GSON.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), new TypeToken<List<Entry>>() { }.getType());
                if (saved != null) {
                    entries.addAll(saved);
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not read " + file + ": " + e);
        }
    }

    @Override
    public boolean isBanned(PlayerProfile profile) {
        return getBanEntry(profile) != null;
    }

    /** The ban in force for this profile, or null. */
    public synchronized Entry getBanEntry(PlayerProfile profile) {
        if (entries.removeIf(Entry::expired)) {
            save();
        }
        return entries.stream().filter(e -> e.matches(profile)).findFirst().orElse(null);
    }

    @Override
    public synchronized void pardon(PlayerProfile profile) {
        if (entries.removeIf(e -> e.matches(profile))) {
            save();
        }
    }

    /**
     * This addBan returns nothing, whereas Bukkit's addBan returns the new ban entry.
     */
    @Override
    public synchronized void addBan(PlayerProfile profile, String reason, Date expires, String source) {
        entries.removeIf(e -> e.matches(profile));
        UUID id = profile.getId();
        entries.add(new Entry(id == null ? null : id.toString(), profile.getName(), new Date(), source == null ? "Server" : source,
                expires, reason == null ? "Banned by an operator." : reason));
        save();
    }

    public synchronized List<Entry> getEntries() {
        return List.copyOf(entries);
    }

    private void save() {
        try {
            Files.writeString(file.toPath(), GSON.toJson(entries), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("Could not save " + file + ": " + e);
        }
    }
}
