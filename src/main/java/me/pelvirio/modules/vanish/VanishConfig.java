package me.pelvirio.modules.vanish;

import java.io.File;
import java.io.IOException;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Configuración del módulo de vanish
 */
public class VanishConfig {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private File configFile;
    private FileConfiguration config;
    
    // Mensajes
    private String enabledMessage;
    /**
     * Message templates may hold {prefix} or {player}. This class only stores them; VanishModule
     * substitutes the placeholders when it sends them.
     */
    private String disabledMessage;
    private String alreadyVanishedMessage;
    private String notVanishedMessage;
    private String joinVanishedMessage;
    private String disconnectMessage;
    private String connectMessage;
    
    // Permisos
    private String usePermission;
    /**
     * These permission nodes are set in code by loadVanishSettings, so editing vanish.yml cannot
     * change them.
     */
    private String seePermission;
    private String bypassPermission;
    private String vanishOthersPermission;
    
    // Efectos visuales
    private boolean hideFromTab;
    private boolean hideFromList;
    private boolean makeInvisible;
    private boolean hideNameTag;
    
    // Efectos de interacción
    private boolean preventItemPickup;
    private boolean preventBlockInteraction;
    private boolean preventBlockBreaking;
    private boolean autoGodMode;
    private boolean preventDamage;
    private boolean preventMobTargeting;
    private boolean preventDealingDamage;
    private boolean allowFlying;
    /**
     * Read as a double and narrowed to float. No range check is applied here.
     */
    private float flyingSpeed;
    
    // Notificaciones
    private boolean notificationsEnabled;
    private String notificationPermission;
    private String vanishedNotificationMessage;
    private String unvanishedNotificationMessage;
    
    // Action bar
    private boolean actionBarEnabled;
    private String vanishedActionBarMessage;
    private String notVanishedActionBarMessage;
    /**
     * A delay in ticks, handed straight to the scheduler by VanishModule.
     */
    private int notVanishedDuration;
    
    /**
     * Constructor para el sistema de vanish
     * @param plugin Instancia del plugin
     */
    public VanishConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }
    
    /**
     * Carga la configuración de vanish
     */
    public void loadConfig() {
        try {
            // Crear carpeta de módulos si no existe
            File modulesDir = new File(plugin.getDataFolder(), "modules");
            if (!modulesDir.exists()) {
                // Created first so that saveResource and the later save have a parent directory to
                // write into.
                modulesDir.mkdirs();
            }
            
            // Cargar configuración
            configFile = new File(modulesDir, "vanish.yml");
            // The bundled default is copied only when the file is absent. Passing false never
            // overwrites existing edits.
            if (!configFile.exists()) {
                plugin.saveResource("modules/vanish.yml", false);
            }
            
            // Bukkit's loadConfiguration logs a missing or malformed file and returns an empty
            // configuration instead of throwing. In that case every getter below falls back to its
            // code default.
            config = YamlConfiguration.loadConfiguration(configFile);
            
            // Cargar configuración del vanish
            loadVanishSettings();
            
            // Validar configuración
            validateConfig();
            
        } catch (Exception e) {
            // On reload, a failure here leaves fields not yet reassigned with their previous
            // values. On first load, those fields stay null or false.
            logger.error("Failed to load vanish configuration", e);
        }
    }
    
    /**
     * Valida y asegura que todas las configuraciones necesarias existan
     */
    private void validateConfig() {
        if (config == null) {
            logger.error("Vanish configuration is null");
            return;
        }
        
        // Verificar configuración habilitada
        if (!config.contains("enabled")) {
            // Only "enabled" is written back. Other missing keys are never added; their defaults
            // live in loadVanishSettings. The in-memory value is true even if the save below
            // fails.
            config.set("enabled", true);
        }
        
        // Guardar configuración actualizada
        try {
            // The file is rewritten on every load, including reloads, so the added key persists.
            config.save(configFile);
        } catch (IOException e) {
            logger.error("Failed to save vanish configuration", e);
        }
    }
    
    /**
     * Carga las configuraciones específicas del vanish
     */
    private void loadVanishSettings() {
        // loadConfig assigns config before calling this, so the guard matters only for other
        // callers.
        if (config == null) {
            return;
        }
        
        // Cargar mensajes
        enabledMessage = config.getString("vanish.messages.enabled", "{prefix}&#00FF00You are now vanished!");
        disabledMessage = config.getString("vanish.messages.disabled", "{prefix}&#FF0000You are no longer vanished!");
        alreadyVanishedMessage = config.getString("vanish.messages.already_vanished", "{prefix}&#FFAA00You are already vanished!");
        notVanishedMessage = config.getString("vanish.messages.not_vanished", "{prefix}&#FFAA00You are not vanished!");
        joinVanishedMessage = config.getString("vanish.messages.join_vanished", "{prefix}&#FFAA00You joined while vanished!");
        // These two keys sit directly under "vanish", not under "vanish.messages". VanishModule
        // replaces only {player} in them, never {prefix}.
        disconnectMessage = config.getString("vanish.disconnect_message", "&#FFAA00{player} left the game");
        connectMessage = config.getString("vanish.connect_message", "&#FFAA00{player} joined the game");
        
        // Permisos fijos en el código
        usePermission = "zenith.vanish";
        seePermission = "zenith.vanish.see";
        bypassPermission = "zenith.vanish.bypass";
        vanishOthersPermission = "zenith.vanish.others";
        
        // Action bar
        actionBarEnabled = config.getBoolean("vanish.actionbar.enabled", true);
        vanishedActionBarMessage = config.getString("vanish.actionbar.vanished_message", 
            "{prefix}&#00FF00%smcaps%VANISH: ON%smreset%");
        notVanishedActionBarMessage = config.getString("vanish.actionbar.not_vanished_message", 
            "{prefix}&#FF0000%smcaps%VANISH: OFF%smreset%");
        // The default of 60 ticks is 3 seconds at 20 ticks per second.
        notVanishedDuration = config.getInt("vanish.actionbar.not_vanished_duration", 60);
        
        // Efectos visuales
        hideFromTab = config.getBoolean("vanish.effects.hide_from_tab", true);
        hideFromList = config.getBoolean("vanish.effects.hide_from_list", true);
        makeInvisible = config.getBoolean("vanish.effects.make_invisible", true);
        hideNameTag = config.getBoolean("vanish.effects.hide_name_tag", true);
        
        // Efectos de interacción
        preventItemPickup = config.getBoolean("vanish.effects.prevent_item_pickup", true);
        preventBlockInteraction = config.getBoolean("vanish.effects.prevent_block_interaction", true);
        preventBlockBreaking = config.getBoolean("vanish.effects.prevent_block_breaking", true);
        autoGodMode = config.getBoolean("vanish.effects.auto_god_mode", true);
        preventDamage = config.getBoolean("vanish.effects.prevent_damage", true);
        preventMobTargeting = config.getBoolean("vanish.effects.prevent_mob_targeting", true);
        preventDealingDamage = config.getBoolean("vanish.effects.prevent_dealing_damage", true);
        allowFlying = config.getBoolean("vanish.effects.allow_flying", true);
        // The default of 0.1 equals the speed VanishModule restores on unvanish.
        flyingSpeed = (float) config.getDouble("vanish.effects.flying_speed", 0.1);
        
        // Notificaciones
        notificationsEnabled = config.getBoolean("vanish.notifications.enabled", true);
        // Fixed in code like the other permissions. Only holders of this node receive vanish and
        // unvanish notifications.
        notificationPermission = "zenith.vanish.notify"; // Permiso fijo
        vanishedNotificationMessage = config.getString("vanish.notifications.vanished_message", 
            "{prefix}&#00FF00{player} &#7F7F7Fis now vanished");
        unvanishedNotificationMessage = config.getString("vanish.notifications.unvanished_message", 
            "{prefix}&#FF0000{player} &#7F7F7Fis no longer vanished");
    }
    
    /**
     * Verifica si el sistema de vanish está habilitado
     * @return true si está habilitado
     */
    public boolean isEnabled() {
        // A missing key reads as false here. After validateConfig has run, the key exists and
        // defaults to true.
        return config != null && config.getBoolean("enabled", false);
    }
    
    /**
     * Obtiene el mensaje cuando se activa el vanish
     * @return Mensaje de activación
     */
    public String getEnabledMessage() {
        return enabledMessage;
    }
    
    /**
     * Obtiene el mensaje cuando se desactiva el vanish
     * @return Mensaje de desactivación
     */
    public String getDisabledMessage() {
        return disabledMessage;
    }
    
    /**
     * Obtiene el mensaje cuando ya está en vanish
     * @return Mensaje de ya vanished
     */
    public String getAlreadyVanishedMessage() {
        return alreadyVanishedMessage;
    }
    
    /**
     * Obtiene el mensaje cuando no está en vanish
     * @return Mensaje de no vanished
     */
    public String getNotVanishedMessage() {
        return notVanishedMessage;
    }
    
    /**
     * Obtiene el mensaje cuando un jugador en vanish se une
     * @return Mensaje de join vanished
     */
    public String getJoinVanishedMessage() {
        return joinVanishedMessage;
    }
    
    /**
     * Obtiene el mensaje cuando un jugador en vanish se desconecta
     * @return Mensaje de disconnect
     */
    public String getDisconnectMessage() {
        return disconnectMessage;
    }
    
    /**
     * Obtiene el mensaje cuando un jugador en vanish se conecta
     * @return Mensaje de connect
     */
    public String getConnectMessage() {
        return connectMessage;
    }
    
    /**
     * Obtiene el permiso para usar el comando
     * @return Permiso de uso
     */
    public String getUsePermission() {
        return usePermission;
    }
    
    /**
     * Obtiene el permiso para ver jugadores vanished
     * @return Permiso para ver vanished
     */
    public String getSeePermission() {
        return seePermission;
    }
    
    /**
     * Obtiene el permiso de bypass
     * @return Permiso de bypass
     */
    public String getBypassPermission() {
        return bypassPermission;
    }
    
    /**
     * Obtiene el permiso para vanishear otros jugadores
     * @return Permiso para vanishear otros
     */
    public String getVanishOthersPermission() {
        return vanishOthersPermission;
    }
    
    /**
     * Verifica si se debe ocultar del tab
     * @return true si se debe ocultar
     */
    public boolean isHideFromTab() {
        return hideFromTab;
    }
    
    /**
     * Verifica si se debe ocultar de la lista
     * @return true si se debe ocultar
     */
    public boolean isHideFromList() {
        return hideFromList;
    }
    
    /**
     * Verifica si se debe hacer invisible
     * @return true si se debe hacer invisible
     */
    public boolean isMakeInvisible() {
        return makeInvisible;
    }
    
    /**
     * Verifica si se debe ocultar el nametag
     * @return true si se debe ocultar
     */
    public boolean isHideNameTag() {
        return hideNameTag;
    }
    
    /**
     * Verifica si se debe prevenir la recogida de items
     * @return true si se debe prevenir
     */
    public boolean isPreventItemPickup() {
        return preventItemPickup;
    }
    
    /**
     * Verifica si se debe prevenir la interacción con bloques
     * @return true si se debe prevenir
     */
    public boolean isPreventBlockInteraction() {
        return preventBlockInteraction;
    }
    
    /**
     * Verifica si se debe prevenir la rotura de bloques
     * @return true si se debe prevenir
     */
    public boolean isPreventBlockBreaking() {
        return preventBlockBreaking;
    }
    
    /**
     * Verifica si se debe activar el modo dios automáticamente
     * @return true si se debe activar
     */
    public boolean isAutoGodMode() {
        return autoGodMode;
    }
    
    /**
     * Verifica si se debe prevenir el daño
     * @return true si se debe prevenir
     */
    public boolean isPreventDamage() {
        return preventDamage;
    }
    
    /**
     * Verifica si se debe prevenir el targeting de mobs
     * @return true si se debe prevenir
     */
    public boolean isPreventMobTargeting() {
        return preventMobTargeting;
    }
    
    /**
     * Verifica si se debe prevenir infligir daño
     * @return true si se debe prevenir
     */
    public boolean isPreventDealingDamage() {
        return preventDealingDamage;
    }
    
    /**
     * Verifica si se debe permitir volar
     * @return true si se debe permitir
     */
    public boolean isAllowFlying() {
        return allowFlying;
    }
    
    /**
     * Obtiene la velocidad de vuelo
     * @return Velocidad de vuelo
     */
    public float getFlyingSpeed() {
        return flyingSpeed;
    }
    
    /**
     * Verifica si las notificaciones están habilitadas
     * @return true si están habilitadas
     */
    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }
    
    /**
     * Obtiene el permiso para recibir notificaciones
     * @return Permiso de notificaciones
     */
    public String getNotificationPermission() {
        return notificationPermission;
    }
    
    /**
     * Obtiene el mensaje de notificación cuando se activa vanish
     * @return Mensaje de vanished
     */
    public String getVanishedNotificationMessage() {
        return vanishedNotificationMessage;
    }
    
    /**
     * Obtiene el mensaje de notificación cuando se desactiva vanish
     * @return Mensaje de unvanished
     */
    public String getUnvanishedNotificationMessage() {
        return unvanishedNotificationMessage;
    }
    
    /**
     * Verifica si el action bar está habilitado
     * @return true si está habilitado
     */
    public boolean isActionBarEnabled() {
        return actionBarEnabled;
    }
    
    /**
     * Obtiene el mensaje de action bar cuando está vanished
     * @return Mensaje de action bar vanished
     */
    public String getVanishedActionBarMessage() {
        return vanishedActionBarMessage;
    }
    
    /**
     * Obtiene el mensaje de action bar cuando no está vanished
     * @return Mensaje de action bar not vanished
     */
    public String getNotVanishedActionBarMessage() {
        return notVanishedActionBarMessage;
    }
    
    /**
     * Obtiene la duración del action bar cuando no está vanished
     * @return Duración en ticks (20 ticks = 1 segundo)
     */
    public int getNotVanishedDuration() {
        // Used as the delay before the unvanish action bar is cleared.
        return notVanishedDuration;
    }
}
