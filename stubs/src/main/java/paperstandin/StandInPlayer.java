// Part of the stand-in for the Paper server (not the real thing): an online player, driven from the console or a test.
package paperstandin;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInPlayer implements Player {
    /** A plugin message sent to this player's connection. */
    public record PluginMessage(String channel, byte[] data) {
    }

    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final InetAddress address;
    private final boolean playedBefore;
    private final List<String> messages = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final List<PluginMessage> pluginMessages = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final StandInServer.Kept kept;
    private final Map<UUID, Set<Plugin>> hidden = new ConcurrentHashMap<>();
    private final AttributeInstance maxHealth = new StandInAttributeInstance(Attribute.MAX_HEALTH, 20);
    /**
     * The holder is null here, whereas Bukkit's PlayerInventory.getHolder gives the player.
     */
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(null);
    volatile boolean online = true;
    private volatile String kickMessage;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile double health = 20;
    private volatile int food = 20;
    private volatile float saturation = 5;
    private volatile int fireTicks = -20;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile float flySpeed = 0.1f;
    private volatile boolean invulnerable;
    private volatile boolean canPickupItems = true;
    private volatile Location location;
    private volatile Component playerListName;
    private volatile InventoryView openView;

    StandInPlayer(StandInServer server, UUID id, String name, InetAddress address, boolean playedBefore, World world) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.address = address;
        this.playedBefore = playedBefore;
        this.kept = server.kept(id);
        this.location = new Location(world, 0.5, 64, 0.5);
        this.playerListName = Component.text(name);
    }

    // ---- what a test reads or drives

    /** Plain text of every chat message sent to this player, oldest first. */
    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }

    /** Plain text of every action bar sent to this player. */
    public List<String> actionBars() {
        synchronized (actionBars) {
            return new ArrayList<>(actionBars);
        }
    }

    /** Plain text of the kick/disconnect screen, or null if never kicked. */
    public String kickMessage() {
        return kickMessage;
    }

    public List<PluginMessage> pluginMessages() {
        synchronized (pluginMessages) {
            return new ArrayList<>(pluginMessages);
        }
    }

    /** Keys of the sounds played to this player. */
    public List<String> sounds() {
        synchronized (sounds) {
            return new ArrayList<>(sounds);
        }
    }

    public void grant(String node) {
        kept.nodes.put(node, true);
    }

    public void revoke(String node) {
        kept.nodes.remove(node);
    }

    public void setClientBrand(String brand) {
        kept.brand = brand;
    }

    /** False while some plug-in hides that player from this one. */
    public boolean canSee(Player player) {
        return !hidden.containsKey(player.getUniqueId());
    }

    public Component playerListName() {
        return playerListName;
    }

    /** The inventory window opened by openInventory, or null when none is open. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    public boolean getCanPickupItems() {
        return canPickupItems;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public float getFlySpeed() {
        return flySpeed;
    }

    public float getSaturation() {
        return saturation;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    // ---- CommandSender / Audience

    @Override
    public void sendMessage(String message) {
        record(StandInServer.strip(message));
    }

    @Override
    public void sendMessage(Component message) {
        record(StandInServer.plain(message));
    }

    private void record(String text) {
        if (!online) {
            return; // as Paper: nothing reaches a player who has left
        }
        synchronized (messages) {
            messages.add(text);
        }
        server.out("[" + name + "] " + text);
    }

    @Override
    public void sendActionBar(Component message) {
        if (!online) {
            return;
        }
        String text = StandInServer.plain(message);
        synchronized (actionBars) {
            actionBars.add(text);
        }
        server.out("[" + name + "] action bar: " + text);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String node) {
        return server.permissions().has(kept.nodes, kept.op, node);
    }

    @Override
    public boolean isOp() {
        return kept.op;
    }

    @Override
    public void setOp(boolean value) {
        kept.op = value;
    }

    // ---- OfflinePlayer

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isBanned() {
        return server.banList().isBanned(getPlayerProfile());
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return new StandInProfile(id, name);
    }

    // ---- Player

    @Override
    public void kick(Component message) {
        if (!server.isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous player kick!");
        }
        if (!online) {
            return;
        }
        kickMessage = message == null ? "" : StandInServer.plain(message);
        server.out("[" + name + "] kicked: " + kickMessage);
        server.disconnect(this);
    }

    /**
     * The body is empty, so nothing is sent, whereas Bukkit resends the inventory contents to the
     * client.
     */
    @Override
    public void updateInventory() {
    }

    @Override
    public void setAllowFlight(boolean flight) {
        if (!flight) {
            flying = false;
        }
        allowFlight = flight;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Player is not allowed to fly (check #getAllowFlight())");
        }
        flying = value;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlySpeed(float value) {
        if (value < -1 || value > 1) {
            throw new IllegalArgumentException(value + " is too high");
        }
        flySpeed = value;
    }

    @Override
    public String getClientBrandName() {
        return kept.brand;
    }

    /**
     * The ping is always 0 here, whereas Bukkit reports the connection's measured latency.
     */
    @Override
    public int getPing() {
        return 0;
    }

    /**
     * Only the sound's string form is recorded here, and location, volume and pitch are ignored;
     * Bukkit plays the sound to the client.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        if (sound != null) {
            synchronized (sounds) {
                sounds.add(sound.toString());
            }
        }
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        if (player != this) {
            hidden.computeIfAbsent(player.getUniqueId(), k -> ConcurrentHashMap.newKeySet()).add(plugin);
        }
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        hidden.computeIfPresent(player.getUniqueId(), (k, plugins) -> {
            plugins.remove(plugin);
            return plugins.isEmpty() ? null : plugins;
        });
    }

    @Override
    public void playerListName(Component name) {
        playerListName = name == null ? Component.text(this.name) : name;
    }

    @Override
    public InetSocketAddress getAddress() {
        // The port is fixed at 50000 here, whereas Bukkit gives the client's own remote port.
        return online ? new InetSocketAddress(address, 50000) : null;
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin not registered to send on channel " + channel);
        }
        synchronized (pluginMessages) {
            pluginMessages.add(new PluginMessage(channel, message.clone()));
        }
    }

    // ---- HumanEntity / LivingEntity / Entity

    @Override
    public void setFoodLevel(int value) {
        food = value;
    }

    @Override
    public int getFoodLevel() {
        return food;
    }

    @Override
    public void setSaturation(float value) {
        saturation = value;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void setGameMode(GameMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("GameMode cannot be null");
        }
        gameMode = mode;
        // as the game's abilities: creative/spectator may fly (spectators always do), survival/adventure may not
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || allowFlight && flying;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /**
     * No InventoryOpenEvent is fired and a view is always returned here, whereas Bukkit fires that
     * event and gives null when it is cancelled.
     */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (openView != null) {
            closeInventory();
        }
        String title = inventory instanceof StandInInventory s ? s.title() : "Chest";
        openView = new StandInInventoryView(this, inventory, this.inventory, title);
        server.out(name + " opened inventory: " + StandInServer.strip(title));
        return openView;
    }

    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view != null) {
            openView = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        }
    }

    @Override
    public void setCanPickupItems(boolean pickup) {
        canPickupItems = pickup;
    }

    /**
     * Only MAX_HEALTH gives an instance here, and every other attribute gives null, whereas a
     * Bukkit player also has others such as movement speed.
     */
    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
    }

    @Override
    public void setHealth(double value) {
        if (value < 0 || value > maxHealth.getValue()) {
            throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + maxHealth.getValue());
        }
        health = value;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    /**
     * No teleport event is fired and the result is always true here, whereas Bukkit returns false
     * when the teleport is cancelled.
     */
    @Override
    public boolean teleport(Location to) {
        location = to;
        return true;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /**
     * The list is always empty here, whereas Bukkit returns the values stored through setMetadata.
     */
    @Override
    public List<MetadataValue> getMetadata(String key) {
        return List.of();
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
