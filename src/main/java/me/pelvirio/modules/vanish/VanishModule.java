package me.pelvirio.modules.vanish;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Módulo principal del sistema de vanish
 */
public class VanishModule {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private VanishConfig config;
    /**
     * Persisted to vanished_players.txt, so it also holds UUIDs of offline players. A vanished
     * player stays vanished across quits and restarts.
     */
    private Set<UUID> vanishedPlayers;
    /**
     * At most one timer per UUID. startActionBarTask cancels any existing task before it stores a
     * new one.
     */
    private Map<UUID, BukkitTask> actionBarTasks;
    /**
     * Flight state captured at vanish and consumed at unvanish. These maps are not persisted, so
     * after a restart the entries are missing and unvanish falls back to disabling flight.
     */
    private Map<UUID, Boolean> previousAllowFlight;
    private Map<UUID, Boolean> previousFlying;
    private File vanishedPlayersFile;
    
    /**
     * Constructor para el módulo de vanish
     * @param plugin Instancia del plugin
     */
    public VanishModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }
    
    /**
     * Inicializa el módulo de vanish
     */
    public void initialize() {
        try {
            // Inicializar configuración
            config = new VanishConfig(plugin);
            // loadConfig catches its own errors, so initialization continues with whatever values
            // it managed to set.
            config.loadConfig();
            
            // Inicializar datos
            vanishedPlayers = new HashSet<>();
            actionBarTasks = new HashMap<>();
            previousAllowFlight = new HashMap<>();
            previousFlying = new HashMap<>();
            
            // Inicializar archivo de jugadores vanished
            vanishedPlayersFile = new File(plugin.getDataFolder(), "vanished_players.txt");
            // The collections above must exist before this call. Stored players are loaded whether
            // or not the module is enabled.
            loadVanishedPlayers();
            
            if (config.isEnabled()) {
                logger.info("Vanish module initialized successfully");
            } else {
                logger.info("Vanish module disabled");
            }
            
        } catch (Exception e) {
            logger.error("Failed to initialize vanish module", e);
        }
    }
    
    /**
     * Obtiene la configuración del vanish
     * @return Configuración del vanish
     */
    public VanishConfig getConfig() {
        return config;
    }
    
    /**
     * Recarga la configuración
     */
    public void reload() {
        try {
            if (config != null) {
                // Only the settings are reloaded. Effects already applied to vanished players stay
                // until their next vanish, unvanish or join.
                config.loadConfig();
                logger.info("Vanish module configuration reloaded");
                logger.debug("Vanish settings after reload:");
                logger.debug("- Block interaction: " + config.isPreventBlockInteraction());
                logger.debug("- Block breaking: " + config.isPreventBlockBreaking());
                logger.debug("- Item pickup: " + config.isPreventItemPickup());
            }
        } catch (Exception e) {
            logger.error("Failed to reload vanish module configuration", e);
        }
    }
    
    /**
     * Verifica si un jugador está en vanish
     * @param playerUuid UUID del jugador
     * @return true si está en vanish
     */
    public boolean isVanished(UUID playerUuid) {
        return vanishedPlayers.contains(playerUuid);
    }
    
    /**
     * Verifica si un jugador está en vanish
     * @param player Jugador
     * @return true si está en vanish
     */
    public boolean isVanished(Player player) {
        return isVanished(player.getUniqueId());
    }
    
    /**
     * Pone un jugador en vanish
     * @param player Jugador a poner en vanish
     * @return true si se activó correctamente
     */
    public boolean vanishPlayer(Player player) {
        // Returns false both when the module is disabled and when the player is already vanished.
        // Callers cannot tell these apart.
        if (!config.isEnabled()) {
            return false;
        }
        
        if (isVanished(player)) {
            return false; // Ya está en vanish
        }
        
        // Agregar a la lista de vanished
        vanishedPlayers.add(player.getUniqueId());
        
        // Guardar el estado de vuelo anterior
        previousAllowFlight.put(player.getUniqueId(), player.getAllowFlight());
        previousFlying.put(player.getUniqueId(), player.isFlying());
        
        // Aplicar efectos de vanish
        applyVanishEffects(player);
        
        // Guardar en archivo
        saveVanishedPlayers();
        
        // Activar modo dios automáticamente
        if (config.isAutoGodMode()) {
            player.setInvulnerable(true);
            player.setCanPickupItems(false);
        }
        
        // Configurar volar
        if (config.isAllowFlying()) {
            // allowFlight must be set before setFlying(true), because Bukkit rejects flying while
            // flight is not allowed.
            player.setAllowFlight(true);
            player.setFlying(true);
            player.setFlySpeed(config.getFlyingSpeed());
        }
        
        // Iniciar tarea de action bar
        if (config.isActionBarEnabled()) {
            startActionBarTask(player);
        }
        
        // Enviar mensaje
        String message = config.getEnabledMessage();
        // The prefix comes from messages.yml, with a code fallback when the key is missing.
        message = message.replace("{prefix}", plugin.getConfigManager().getConfig("messages.yml").getString("prefix", "&#00FFAA[Zenith] "));
        player.sendMessage(ColorUtils.colorize(message));
        
        // Enviar notificación a otros jugadores
        sendVanishNotification(player, true);
        
        logger.info("Player " + player.getName() + " is now vanished");
        return true;
    }
    
    /**
     * Quita el vanish a un jugador
     * @param player Jugador a quitar vanish
     * @return true si se desactivó correctamente
     */
    public boolean unvanishPlayer(Player player) {
        if (!config.isEnabled()) {
            return false;
        }
        
        if (!isVanished(player)) {
            return false; // No está en vanish
        }
        
        // Remover de la lista de vanished
        vanishedPlayers.remove(player.getUniqueId());
        
        // Remover efectos de vanish
        removeVanishEffects(player);
        
        // Guardar en archivo
        saveVanishedPlayers();
        
        // Desactivar modo dios
        if (config.isAutoGodMode()) {
            player.setInvulnerable(false);
            player.setCanPickupItems(true);
        }
        
        // Restaurar estado de vuelo anterior
        if (config.isAllowFlying()) {
            // remove consumes the entries, so the next vanish records fresh state.
            Boolean previousAllowFlight = this.previousAllowFlight.remove(player.getUniqueId());
            Boolean previousFlying = this.previousFlying.remove(player.getUniqueId());
            
            if (previousAllowFlight != null) {
                player.setAllowFlight(previousAllowFlight);
            } else {
                player.setAllowFlight(false);
            }
            
            // Flying is restored only when flight was allowed before, since setFlying(true) throws
            // while flight is disallowed.
            if (previousFlying != null && previousAllowFlight != null && previousAllowFlight) {
                player.setFlying(previousFlying);
            } else {
                player.setFlying(false);
            }
            
            // Restaurar velocidad normal
            player.setFlySpeed(0.1f);
        }
        
        // Detener tarea de action bar
        stopActionBarTask(player);
        
        // Mostrar mensaje breve de action bar
        if (config.isActionBarEnabled()) {
            showBriefActionBarMessage(player);
        }
        
        // Enviar mensaje
        String message = config.getDisabledMessage();
        message = message.replace("{prefix}", plugin.getConfigManager().getConfig("messages.yml").getString("prefix", "&#00FFAA[Zenith] "));
        player.sendMessage(ColorUtils.colorize(message));
        
        // Enviar notificación a otros jugadores
        sendVanishNotification(player, false);
        
        logger.info("Player " + player.getName() + " is no longer vanished");
        return true;
    }
    
    /**
     * Alterna el estado de vanish de un jugador
     * @param player Jugador
     * @return true si se alternó correctamente
     */
    public boolean toggleVanish(Player player) {
        if (isVanished(player)) {
            return unvanishPlayer(player);
        } else {
            return vanishPlayer(player);
        }
    }
    
    /**
     * Aplica los efectos de vanish a un jugador
     * @param player Jugador
     */
    private void applyVanishEffects(Player player) {
        // Ocultar a todos los jugadores excepto los que tienen permiso
        for (Player other : Bukkit.getOnlinePlayers()) {
            // Players holding the see permission keep seeing the vanished player. Players who join
            // later are handled in handlePlayerJoin.
            if (other != player && !other.hasPermission(config.getSeePermission())) {
                other.hidePlayer(plugin, player);
            }
        }
        
        // Ocultar de la lista del tab
        if (config.isHideFromTab()) {
            player.playerListName(Component.empty());
        }
        
        // Ocultar nametag
        if (config.isHideNameTag()) {
            // Esto se maneja automáticamente por el hidePlayer
        }
    }
    
    /**
     * Remueve los efectos de vanish de un jugador
     * @param player Jugador
     */
    private void removeVanishEffects(Player player) {
        // Mostrar a todos los jugadores
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other != player) {
                // Shown to every online player, including those who never had it hidden.
                other.showPlayer(plugin, player);
            }
        }
        
        // Restaurar en la lista del tab
        if (config.isHideFromTab()) {
            player.playerListName(Component.text(player.getName()));
        }
    }
    
    /**
     * Maneja la unión de un jugador (para aplicar vanish si corresponde)
     * @param player Jugador que se une
     */
    public void handlePlayerJoin(Player player) {
        // Si el jugador estaba en vanish antes de desconectarse, mantenerlo
        if (isVanished(player)) {
            // Aplicar efectos en el siguiente tick
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Deferred to the next tick, so the effects apply after the join has been
                // processed.
                applyVanishEffects(player);
                
                // Activar modo dios automáticamente
                if (config.isAutoGodMode()) {
                    player.setInvulnerable(true);
                    player.setCanPickupItems(false);
                }
                
                // Configurar volar
                if (config.isAllowFlying()) {
                    player.setAllowFlight(true);
                    player.setFlying(true);
                    player.setFlySpeed(config.getFlyingSpeed());
                }
                
                // Iniciar tarea de action bar
                if (config.isActionBarEnabled()) {
                    startActionBarTask(player);
                }
                
                // Enviar mensaje al jugador que se une
                String message = config.getJoinVanishedMessage();
                message = message.replace("{prefix}", plugin.getConfigManager().getConfig("messages.yml").getString("prefix", "&#00FFAA[Zenith] "));
                player.sendMessage(ColorUtils.colorize(message));
                
                // Enviar mensaje de conexión a otros jugadores
                sendConnectMessage(player);
            });
        }
        
        // Aplicar ocultación para jugadores vanished existentes
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Runs 2 ticks after the join. It hides already-vanished players from the newcomer, or
            // shows them when the newcomer holds the see permission.
            for (Player vanished : Bukkit.getOnlinePlayers()) {
                if (isVanished(vanished) && vanished != player) {
                    // Ocultar del tab si está habilitado
                    if (config.isHideFromTab()) {
                        // Clears the list name again for each vanished player on every join.
                        vanished.playerListName(net.kyori.adventure.text.Component.empty());
                    }
                    
                    if (!player.hasPermission(config.getSeePermission())) {
                        player.hidePlayer(plugin, vanished);
                    } else {
                        player.showPlayer(plugin, vanished);
                    }
                }
            }
        }, 2L);
    }
    
    /**
     * Maneja la desconexión de un jugador
     * @param player Jugador que se desconecta
     */
    public void handlePlayerQuit(Player player) {
        // Si el jugador estaba en vanish, enviar mensaje de desconexión a otros jugadores
        if (isVanished(player)) {
            // Detener tarea de action bar antes de que el jugador se vaya
            stopActionBarTask(player);
            
            String message = config.getDisconnectMessage();
            // Only {player} is replaced here; {prefix} is not.
            message = message.replace("{player}", player.getName());
            message = ColorUtils.colorize(message);
            
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other != player) {
                    other.sendMessage(message);
                }
            }
        }
    }
    
    /**
     * Obtiene la lista de jugadores en vanish
     * @return Set de UUIDs de jugadores en vanish
     */
    public Set<UUID> getVanishedPlayers() {
        // Returns a copy, so callers cannot modify the internal set.
        return new HashSet<>(vanishedPlayers);
    }
    
    /**
     * Verifica si el módulo está habilitado
     * @return true si está habilitado
     */
    public boolean isEnabled() {
        return config != null && config.isEnabled();
    }
    
    /**
     * Carga los jugadores vanished del archivo
     */
    private void loadVanishedPlayers() {
        try {
            if (!vanishedPlayersFile.exists()) {
                return;
            }
            
            // Blank lines are skipped. A malformed UUID is logged and skipped without aborting the
            // load. Duplicate lines collapse in the set.
            List<String> lines = Files.readAllLines(vanishedPlayersFile.toPath());
            for (String line : lines) {
                if (!line.trim().isEmpty()) {
                    try {
                        UUID uuid = UUID.fromString(line.trim());
                        vanishedPlayers.add(uuid);
                    } catch (IllegalArgumentException e) {
                        logger.warning("Invalid UUID in vanished players file: " + line);
                    }
                }
            }
            
            logger.info("Loaded " + vanishedPlayers.size() + " vanished players from storage");
        } catch (Exception e) {
            logger.error("Failed to load vanished players from storage", e);
        }
    }
    
    /**
     * Guarda los jugadores vanished en el archivo
     */
    private void saveVanishedPlayers() {
        try {
            List<String> lines = new ArrayList<>();
            for (UUID uuid : vanishedPlayers) {
                lines.add(uuid.toString());
            }
            
            // Files.write with default options creates the file or truncates it, so the file
            // always mirrors the current set.
            Files.write(vanishedPlayersFile.toPath(), lines);
        } catch (Exception e) {
            logger.error("Failed to save vanished players to storage", e);
        }
    }
    
    /**
     * Inicia la tarea de action bar para un jugador
     * @param player Jugador
     */
    private void startActionBarTask(Player player) {
        // Detener tarea anterior si existe
        stopActionBarTask(player);
        
        // Crear nueva tarea
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Re-checked on every run, so a player who quit or was unvanished gets nothing even if
            // the task is still scheduled.
            if (player.isOnline() && isVanished(player)) {
                String message = config.getVanishedActionBarMessage();
                message = message.replace("{prefix}", plugin.getConfigManager().getConfig("messages.yml").getString("prefix", "&#00FFAA[Zenith] "));
                // Reemplazar placeholders de mayúsculas y reset
                message = message.replace("%smcaps%", "\u00a7l");
                message = message.replace("%smreset%", "\u00a7r");
                player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(message)));
            }
        }, 0L, 20L); // Ejecutar cada segundo
        
        actionBarTasks.put(player.getUniqueId(), task);
    }
    
    /**
     * Detiene la tarea de action bar para un jugador
     * @param player Jugador
     */
    private void stopActionBarTask(Player player) {
        BukkitTask task = actionBarTasks.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
        }
    }
    
    /**
     * Muestra un mensaje breve en la action bar cuando se desactiva el vanish
     * @param player Jugador
     */
    private void showBriefActionBarMessage(Player player) {
        String message = config.getNotVanishedActionBarMessage();
        message = message.replace("{prefix}", plugin.getConfigManager().getConfig("messages.yml").getString("prefix", "&#00FFAA[Zenith] "));
        // Reemplazar placeholders de mayúsculas y reset
        message = message.replace("%smcaps%", "\u00a7l");
        message = message.replace("%smreset%", "\u00a7r");
        player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(message)));
        
        // Programar limpieza después de la duración especificada
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may have left during the delay, so the clear is skipped when they are
            // offline.
            if (player.isOnline()) {
                player.sendActionBar(net.kyori.adventure.text.Component.empty());
            }
        }, config.getNotVanishedDuration());
    }
    
    /**
     * Envía una notificación de vanish a otros jugadores
     * @param player Jugador que cambió su estado de vanish
     * @param vanished true si se puso vanish, false si se quitó
     */
    private void sendVanishNotification(Player player, boolean vanished) {
        if (!config.isNotificationsEnabled()) {
            return;
        }
        
        String message = vanished ? config.getVanishedNotificationMessage() : config.getUnvanishedNotificationMessage();
        message = message.replace("{prefix}", plugin.getConfigManager().getConfig("messages.yml").getString("prefix", "&#00FFAA[Zenith] "));
        message = message.replace("{player}", player.getName());
        
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            // Only holders of the notify permission receive this, and never the player who changed
            // state.
            if (onlinePlayer != player && onlinePlayer.hasPermission(config.getNotificationPermission())) {
                onlinePlayer.sendMessage(ColorUtils.colorize(message));
            }
        }
    }
    
    /**
     * Envía un mensaje de conexión a otros jugadores cuando un jugador en vanish se une
     * @param player Jugador que se conectó
     */
    private void sendConnectMessage(Player player) {
        String message = config.getConnectMessage();
        message = message.replace("{player}", player.getName());
        message = ColorUtils.colorize(message);
        
        for (Player other : Bukkit.getOnlinePlayers()) {
            // Sent to every other online player with no permission check, mirroring the disconnect
            // message.
            if (other != player) {
                other.sendMessage(message);
            }
        }
    }
    
}
