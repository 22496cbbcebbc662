package me.pelvirio;

import me.pelvirio.commands.admin.AltLimitCommand;
import me.pelvirio.commands.admin.BanCommand;
import me.pelvirio.commands.admin.ChatFreezeCommand;
import me.pelvirio.commands.admin.CheckCommand;
import me.pelvirio.commands.admin.DiscordBotCommand;
import me.pelvirio.commands.admin.FreezeCommand;
import me.pelvirio.commands.admin.GodCommand;
import me.pelvirio.commands.admin.HistoryCommand;
import me.pelvirio.commands.admin.IPMuteCommand;
import me.pelvirio.commands.admin.IpBanCommand;
import me.pelvirio.commands.admin.KickCommand;
import me.pelvirio.commands.admin.MuteCommand;
import me.pelvirio.commands.admin.NotesCommand;
import me.pelvirio.commands.admin.TokenCommand;
import me.pelvirio.commands.admin.UnbanCommand;
import me.pelvirio.commands.admin.UnmuteCommand;
import me.pelvirio.commands.admin.VanishCommand;
import me.pelvirio.commands.admin.WarnCommand;
import me.pelvirio.commands.essentials.ClearCommand;
import me.pelvirio.commands.gamemode.GmcCommand;
import me.pelvirio.commands.gamemode.GmsCommand;
import me.pelvirio.commands.gamemode.GmspCommand;
import me.pelvirio.commands.player.FeedCommand;
import me.pelvirio.commands.player.FlyCommand;
import me.pelvirio.commands.player.HealCommand;
import me.pelvirio.commands.player.Tp2pCommand;
import me.pelvirio.commands.player.TphereCommand;
import me.pelvirio.config.ConfigManager;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.data.repositories.NotesRepository;
import me.pelvirio.database.DatabaseManager;
import me.pelvirio.events.AutoModHandler;
import me.pelvirio.events.PlayerJoinHandler;
import me.pelvirio.events.PlayerMoveHandler;
import me.pelvirio.license.LicenseManager;
import me.pelvirio.license.LicenseResponse;
import me.pelvirio.managers.BanManager;
import me.pelvirio.managers.MuteManager;
import me.pelvirio.managers.MuteTemplateManager;
import me.pelvirio.managers.PlayerFlyManager;
import me.pelvirio.managers.PlayerFreezeManager;
import me.pelvirio.managers.PlayerGodManager;
import me.pelvirio.managers.PlayerKickManager;
import me.pelvirio.managers.TemplateManager;
import me.pelvirio.managers.WarnManager;
import me.pelvirio.managers.WarnTemplateManager;
import me.pelvirio.modules.automod.AutoModModule;
import me.pelvirio.modules.ban.BanModule;
import me.pelvirio.modules.ban.commands.BanlistCommand;
import me.pelvirio.modules.ban.gui.BanlistGUI;
import me.pelvirio.modules.chatfreeze.ChatFreezeModule;
import me.pelvirio.modules.check.CheckModule;
import me.pelvirio.modules.clientdetector.ClientDetectorModule;
import me.pelvirio.modules.discord.DiscordBotModule;
import me.pelvirio.modules.discord.DiscordChannelLogger;
import me.pelvirio.modules.discord.DiscordPermissionManager;
import me.pelvirio.modules.essentials.EssentialsModule;
import me.pelvirio.modules.essentials.GodModule;
import me.pelvirio.modules.freeze.FreezeModule;
import me.pelvirio.modules.gamemodes.GameModeModule;
import me.pelvirio.modules.history.HistoryModule;
import me.pelvirio.modules.kick.KickModule;
import me.pelvirio.modules.limiter.LimiterModule;
import me.pelvirio.modules.mute.MuteModule;
import me.pelvirio.modules.notes.NotesModule;
import me.pelvirio.modules.vanish.VanishModule;
import me.pelvirio.modules.warn.WarnModule;
import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.security.TokenManager;
import me.pelvirio.utils.AnsiBanner;
import me.pelvirio.utils.ZenithLogger;
import me.pelvirio.utils.bStatsMetrics;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point that creates and owns every manager, module, handler and command, and wires
 * them together during onEnable. Startup order matters: the logger and config exist before
 * anything logs, the database is connected before anything uses it, managers exist before the
 * modules attached to them, and modules exist before the handlers and commands that read them. Any
 * field may still be null if an earlier step failed, which is why shutdown and several getters
 * check for null.
 */
public final class ZenithMod extends JavaPlugin {

    /**
     * Assigned at the start of onEnable and never cleared here, so getInstance() returns null only
     * before the first enable.
     */
    private static ZenithMod instance;
    
    // Core components
    private ConfigManager configManager;
    private ZenithLogger logger;
    private DatabaseManager databaseManager;
    
    // Event handlers
    private PlayerJoinHandler playerJoinHandler;
    private PlayerMoveHandler playerMoveHandler;
    
    // Managers
    private PlayerFreezeManager freezeManager;
    private FreezeModule freezeModule;
    private PlayerKickManager kickManager;
    private KickModule kickModule;
    private BanManager banManager;
    private TemplateManager templateManager;
    private MuteManager muteManager;
    private MuteTemplateManager muteTemplateManager;
    private WarnManager warnManager;
    private WarnModule warnModule;
    private WarnTemplateManager warnTemplateManager;
    
    // Essentials components
    private PlayerGodManager godManager;
    private GodModule godModule;
    private EssentialsModule essentialsModule;
    private PlayerFlyManager flyManager;
    private GameModeModule gamemodeModule;
    private NotesModule notesModule;
    private LimiterModule limiterModule;
    private ChatFreezeModule chatFreezeModule;
    private BanModule banModule;
    private BanlistGUI banlistGUI;
    private MuteModule muteModule;
    private WebApiModule webApiModule;
    private VanishModule vanishModule;
    private ClientDetectorModule clientDetectorModule;
    private HistoryModule historyModule;
    private CheckModule checkModule;
    private DiscordBotModule discordBotModule;
    private DiscordChannelLogger discordChannelLogger;
    private DiscordPermissionManager discordPermissionManager;
    private TokenManager tokenManager;
    private NotesRepository notesRepository;
    private LicenseManager licenseManager;
    private me.pelvirio.utils.UpdateChecker updateChecker;
    private bStatsMetrics metrics;
    private AutoModModule autoModModule;
    private me.pelvirio.commands.admin.AutoModCommand autoModCommand;
    



    /**
     * onLoad runs before onEnable, and before anything here can open a connection pool. The log
     * levels are set now so pool output from the earliest startup is already silenced.
     */
    @Override
    public void onLoad() {
        // Suppress HikariCP logs as early as possible
        suppressHikariLogsEarly();
    }

    @Override
    public void onEnable() {
        // Set instance first
        instance = this;
        
        // Initialize bStats metrics collection
        int pluginId = 27792;
        // This runs outside the try below. An exception from the metrics constructor bypasses that
        // catch and its disablePlugin call.
        metrics = new bStatsMetrics(this, pluginId);
        
        try {
            // Suppress HikariCP logs again
            suppressHikariLogsEarly();
            
            // Initialize logger and config manager first (can't log without them)
            ZenithLogger.initialize(this);
            logger = ZenithLogger.getInstance();
            ConfigManager.initialize(this);
            
            // Re-enable config logs during plugin enable
            ConfigManager.enableConfigLogs();
            configManager = ConfigManager.getInstance();
            
            // Check license before displaying banner and other initializations
            validateLicense();
            
            // Display startup banner (after license check but before other initializations)
            try {
                AnsiBanner.printZenithModStartupBanner(this);
            } catch (Exception e) {
                logger.error("Failed to print startup banner", e);
            }
            
            // Initialize database manager (but don't connect yet)
            DatabaseManager.initialize(this);
            // The manager is created without connecting; connectToDatabase below makes the first
            // connection and disables the plugin if it fails.
            databaseManager = DatabaseManager.getInstance();
            
            // Test database connection before proceeding
            connectToDatabase();
            
            // Only proceed if database connection was successful
            if (!isEnabled()) {
                // connectToDatabase calls disablePlugin on failure, which makes isEnabled() false.
                // Returning here keeps anything else from being built on a plugin that has already
                // been shut down.
                return;
            }
            
            // Initialize managers
            initializeManagers();
            
            // Initialize token manager
            tokenManager = new me.pelvirio.modules.webapi.security.TokenManager(this);
            // join() blocks the server thread until the token table step finishes, so the table is
            // ready before modules and the token command use the manager. If that step fails,
            // join() throws and the catch below disables the plugin.
            tokenManager.initializeTable().join();
            
            // Initialize modules
            initializeModules();
            
            // Register event handlers
            registerEventHandlers();
            
            // Register plugin messaging for network-wide bans
            getServer().getMessenger().registerOutgoingPluginChannel(this, "zenith:ban");
            // The outgoing channel has to be registered before any code sends plugin messages on
            // "zenith:ban". Bukkit rejects messages on unregistered channels.
            logger.info("Registered plugin messaging channel: zenith:ban (for network-wide bans/kicks)");
            
            // Register commands
            registerCommands();
            
            // Register token command
            getCommand("token").setExecutor(new me.pelvirio.commands.admin.TokenCommand(tokenManager));
            getCommand("token").setTabCompleter(new me.pelvirio.commands.admin.TokenCommand(tokenManager));
            
            // Update debug settings if needed
            updateDebugSettings();
            
            // Checked after updateDebugSettings so the message reflects the settings just applied.
            if (configManager.isDebugEnabled()) {
                logger.debug("Debug mode is enabled");
            }
            
        } catch (Exception e) {
            // Exceptions caught inside the init helpers never reach this block. Only failures
            // thrown directly from onEnable, such as from join() or the config and logger setup,
            // disable the plugin here.
            getLogger().severe("Failed to enable Zenith-Mod: " + e.getMessage());
            e.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // This also runs when the plugin disables itself in the middle of onEnable, so any field
        // may still be null; every step checks first.
        try {
            // Log shutdown
            if (logger != null) {
                // Logged first, while the logger is still open.
                logger.info("Zenith-Mod v" + getPluginMeta().getVersion() + " disabled!");
            }

            // Stop the Web API server and the Discord bot started in onEnable
            if (webApiModule != null) {
                webApiModule.shutdown();
            }
            if (discordBotModule != null) {
                discordBotModule.shutdown();
            }

            // Close database connections
            if (databaseManager != null) {
                // Connections are closed before configs are saved and before the logger shuts
                // down, so errors from closing can still be logged.
                databaseManager.close();
            }

            // Save any remaining configurations
            if (configManager != null) {
                configManager.saveAllConfigs();
            }

            // Shutdown logger
            if (logger != null) {
                // Logger shutdown comes last because the earlier steps may still write through it.
                logger.shutdown();
            }

        } catch (Exception e) {
            // Use Bukkit's logger as fallback since our logger might be shut down
            getLogger().severe("Error during plugin shutdown: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Initializes all the manager components
     */
    private void initializeManagers() {
        // An exception here is logged and swallowed, and enabling continues. Every field that had
        // not been assigned yet stays null, and later steps that dereference it can fail in turn.
        try {
            // Initialize update checker
            this.updateChecker = new me.pelvirio.utils.UpdateChecker(this);
            
            // Initialize freeze module first
            freezeModule = new FreezeModule(this);
            freezeModule.initialize();
            
            // Initialize freeze manager
            freezeManager = new PlayerFreezeManager(this);
            freezeManager.setFreezeModule(freezeModule);
            // Frozen players are loaded only after the module is initialized and attached to the
            // manager.
            freezeManager.loadFrozenPlayers();
            
            // Initialize kick module first
            kickModule = new KickModule(this);
            kickModule.initialize();
            
            // Initialize kick manager
            kickManager = new PlayerKickManager(this);
            // The kick module is initialized before it is handed to the manager, the same order as
            // freeze.
            kickManager.setKickModule(kickModule);
            
            // Initialize ban manager
            banManager = new BanManager(this);
            
            // Initialize template manager
            templateManager = new TemplateManager(this);
            
            // Initialize mute template manager
            muteTemplateManager = new MuteTemplateManager(this);
            
            // Initialize mute manager
            muteManager = new MuteManager(this);
            
            // Initialize warn components
            warnTemplateManager = new WarnTemplateManager(this);
            warnManager = new WarnManager(this);
            warnModule = new WarnModule(this);
            warnModule.initialize();
            
            // Initialize god module first
            godModule = new GodModule(this);
            godModule.initialize();
            
            // Initialize god manager with module
            godManager = new PlayerGodManager(this);
            godManager.setGodModule(godModule);
            
            // Initialize fly manager with module
            flyManager = new PlayerFlyManager(this);
            flyManager.setEssentialsModule(godModule);
            
            // Initialize gamemode module
            gamemodeModule = new GameModeModule(this);
            gamemodeModule.initialize();
            
            logger.info("Managers initialized successfully");
            
        } catch (Exception e) {
            logger.error("Failed to initialize managers", e);
        }
    }

    /**
     * Initializes all the feature modules
     */
    private void initializeModules() {
        // Like initializeManagers, a failure is logged and the remaining modules are skipped while
        // enabling continues. Fields set after the failing step stay null.
        try {
            // Initialize essentials module
            essentialsModule = new EssentialsModule(this);
            essentialsModule.initialize();
            
            // Initialize notes module
            notesModule = new NotesModule(this);
            notesModule.initialize();
            
            // Initialize limiter module
            limiterModule = new LimiterModule(this);
            limiterModule.initialize();
            
            // Initialize chat freeze module
            chatFreezeModule = new ChatFreezeModule(this);
            chatFreezeModule.initialize();
            
            // Initialize ban module
            banModule = new BanModule(this);
            banModule.initialize();
            // Needs the banManager from initializeManagers. If that field is null, this throws,
            // and every module after this point is left unset.
            banManager.setBanModule(banModule);
            
            // Initialize banlist GUI
            banlistGUI = new BanlistGUI(this);
            
            // Initialize mute module
            muteModule = new MuteModule(this);
            muteModule.initialize();
            // Needs the muteManager from initializeManagers, with the same failure behaviour as
            // the ban manager above.
            muteManager.setMuteModule(muteModule);
            
            // Initialize web API module
            webApiModule = new WebApiModule(this);
            webApiModule.initialize();
            
            // Initialize vanish module
            vanishModule = new VanishModule(this);
            vanishModule.initialize();
            
            // Initialize notes repository
            notesRepository = databaseManager.getNotesRepository();
            
            // Initialize client detector module
            clientDetectorModule = new ClientDetectorModule(this);
            clientDetectorModule.initialize();
            
            // Initialize history module
            historyModule = new HistoryModule(this);
            historyModule.initialize();
            
            // Initialize check module
            checkModule = new CheckModule(this);
            checkModule.initialize();
            
            // Initialize Discord Bot module
            discordBotModule = new DiscordBotModule(this);
            
            // Initialize Discord channel logger
            discordChannelLogger = new DiscordChannelLogger(this);
            
            discordBotModule.initialize();
            
            // Initialize Discord permission manager
            discordPermissionManager = new DiscordPermissionManager(this, discordBotModule.getConfig());
            
            // Load templates
            if (templateManager != null) {
                templateManager.loadTemplates();
            }
            if (muteTemplateManager != null) {
                muteTemplateManager.loadTemplates();
            }
            
            // Load templates for warn manager
            if (warnTemplateManager != null) {
                warnTemplateManager.loadTemplates();
            }
            
            // Initialize AutoMod module
            autoModModule = new AutoModModule(this);
            autoModModule.initialize();
            
            // Initialize AutoMod command
            autoModCommand = new me.pelvirio.commands.admin.AutoModCommand(this);
            
            logger.debug("Modules initialized successfully");
            
        } catch (Exception e) {
            logger.error("Failed to initialize modules", e);
        }
    }

    /**
     * Registers event handlers
     */
    private void registerEventHandlers() {
        // A failed registration is logged, and every handler after it stays unregistered.
        try {
            // Register async pre-login handler
            me.pelvirio.events.AsyncPlayerPreLoginHandler asyncPlayerPreLoginHandler = 
                new me.pelvirio.events.AsyncPlayerPreLoginHandler(this);
            getServer().getPluginManager().registerEvents(asyncPlayerPreLoginHandler, this);
            
            // Register player join handler
            playerJoinHandler = new PlayerJoinHandler(this);
            getServer().getPluginManager().registerEvents(playerJoinHandler, this);
            
            // Register player quit handler
            me.pelvirio.events.PlayerQuitHandler playerQuitHandler = new me.pelvirio.events.PlayerQuitHandler(this);
            getServer().getPluginManager().registerEvents(playerQuitHandler, this);
            
            // Register vanish event handler
            me.pelvirio.events.VanishEventHandler vanishEventHandler = new me.pelvirio.events.VanishEventHandler(this);
            getServer().getPluginManager().registerEvents(vanishEventHandler, this);
            
            // Register player move handler
            playerMoveHandler = new PlayerMoveHandler(this);
            getServer().getPluginManager().registerEvents(playerMoveHandler, this);
            
            // Register chat freeze handler
            me.pelvirio.events.ChatFreezeHandler chatFreezeHandler = new me.pelvirio.events.ChatFreezeHandler(this);
            getServer().getPluginManager().registerEvents(chatFreezeHandler, this);
            
            // Register mute handler
            me.pelvirio.events.MuteHandler muteHandler = new me.pelvirio.events.MuteHandler(this);
            getServer().getPluginManager().registerEvents(muteHandler, this);
            
            // Register command blocker handler
            me.pelvirio.events.CommandBlocker commandBlocker = new me.pelvirio.events.CommandBlocker(this);
            getServer().getPluginManager().registerEvents(commandBlocker, this);
            
            // Register update check listener
            me.pelvirio.events.UpdateCheckListener updateCheckListener = new me.pelvirio.events.UpdateCheckListener(this, updateChecker);
            getServer().getPluginManager().registerEvents(updateCheckListener, this);
            
            // Register AutoMod handler
            AutoModHandler autoModHandler = new me.pelvirio.events.AutoModHandler(this);
            // The command is attached before registration, so the handler has it for the first
            // event it receives.
            autoModHandler.setAutoModCommand(autoModCommand);
            getServer().getPluginManager().registerEvents(autoModHandler, this);
            
            logger.info("Event handlers registered successfully");
            
        } catch (Exception e) {
            logger.error("Failed to register event handlers", e);
        }
    }

    /**
     * Registers commands
     */
    private void registerCommands() {
        // getCommand returns null for a name not declared in the plugin descriptor. The resulting
        // exception is caught here, which skips every command registered after it.
        try {
            // Register zenith command
            getCommand("zenith").setExecutor(new me.pelvirio.commands.admin.ZenithCommand(this));
            getCommand("zenith").setTabCompleter(new me.pelvirio.commands.admin.ZenithCommand(this));
            
            // Register freeze and unfreeze commands
            getCommand("freeze").setExecutor(new FreezeCommand(this));
            // Executor and tab completer are separate instances, so they share no per-instance
            // state.
            getCommand("freeze").setTabCompleter(new FreezeCommand(this));
            getCommand("unfreeze").setExecutor(new FreezeCommand(this));
            getCommand("unfreeze").setTabCompleter(new FreezeCommand(this));
            
            // Register kick command
            getCommand("kick").setExecutor(new KickCommand(this));
            getCommand("kick").setTabCompleter(new KickCommand(this));
            
            // Register god command
            getCommand("god").setExecutor(new GodCommand(this));
            getCommand("god").setTabCompleter(new GodCommand(this));
            
            // Register fly command
            getCommand("fly").setExecutor(new FlyCommand(this));
            getCommand("fly").setTabCompleter(new FlyCommand(this));
            
            // Register heal command
            getCommand("heal").setExecutor(new HealCommand(this));
            getCommand("heal").setTabCompleter(new HealCommand(this));
            
            // Register feed command
            getCommand("feed").setExecutor(new FeedCommand(this));
            getCommand("feed").setTabCompleter(new FeedCommand(this));
            
            // Register warn command
            getCommand("warn").setExecutor(new WarnCommand(this));
            getCommand("warn").setTabCompleter(new WarnCommand(this));
            
            // Register clear command
            getCommand("clear").setExecutor(new ClearCommand(this));
            getCommand("clear").setTabCompleter(new ClearCommand(this));
            
            // Register gamemode commands
            getCommand("gmc").setExecutor(new GmcCommand(this));
            getCommand("gmc").setTabCompleter(new GmcCommand(this));
            
            getCommand("gms").setExecutor(new GmsCommand(this));
            getCommand("gms").setTabCompleter(new GmsCommand(this));
            
            getCommand("gmsp").setExecutor(new GmspCommand(this));
            getCommand("gmsp").setTabCompleter(new GmspCommand(this));
            
            // Register vanish command
            getCommand("vanish").setExecutor(new VanishCommand(this));
            getCommand("vanish").setTabCompleter(new VanishCommand(this));
            
            // Register history command
            getCommand("history").setExecutor(new HistoryCommand(this));
            getCommand("history").setTabCompleter(new HistoryCommand(this));
            
            // Register check command
            getCommand("check").setExecutor(new CheckCommand(this));
            getCommand("check").setTabCompleter(new CheckCommand(this));
            
            // Register teleportation commands
            getCommand("tp2p").setExecutor(new Tp2pCommand(this));
            getCommand("tp2p").setTabCompleter(new Tp2pCommand(this));
            
            getCommand("tphere").setExecutor(new TphereCommand(this));
            getCommand("tphere").setTabCompleter(new TphereCommand(this));
            
            // Register notes command
            getCommand("notes").setExecutor(new NotesCommand(this));
            getCommand("notes").setTabCompleter(new NotesCommand(this));
            
            // Register altlimit command
            getCommand("altlimit").setExecutor(new AltLimitCommand(this));
            getCommand("altlimit").setTabCompleter(new AltLimitCommand(this));
            
            // Register chatfreeze command
            getCommand("chatfreeze").setExecutor(new ChatFreezeCommand(this));
            getCommand("chatfreeze").setTabCompleter(new ChatFreezeCommand(this));
            
            // Register ban commands
            getCommand("ban").setExecutor(new BanCommand(this));
            getCommand("ban").setTabCompleter(new BanCommand(this));
            
            getCommand("unban").setExecutor(new UnbanCommand(this));
            getCommand("unban").setTabCompleter(new UnbanCommand(this));
            
            getCommand("ipban").setExecutor(new IpBanCommand(this));
            getCommand("ipban").setTabCompleter(new IpBanCommand(this));
            
            // Register mute commands
            getCommand("mute").setExecutor(new MuteCommand(this));
            getCommand("mute").setTabCompleter(new MuteCommand(this));
            
            getCommand("ipmute").setExecutor(new IPMuteCommand(this));
            
            getCommand("unmute").setExecutor(new UnmuteCommand(this));
            getCommand("unmute").setTabCompleter(new UnmuteCommand(this));
            
            // Register token command
            getCommand("token").setExecutor(new TokenCommand(tokenManager));
            getCommand("token").setTabCompleter(new TokenCommand(tokenManager));
            
            // Register dcbot command
            getCommand("dcbot").setExecutor(new DiscordBotCommand(this));
            getCommand("dcbot").setTabCompleter(new DiscordBotCommand(this));
            
            // Register banlist command
            BanlistCommand banlistCommand = new BanlistCommand(this, banlistGUI);
            // BanlistCommand is added to the server command map at runtime rather than looked up
            // with getCommand. "zenith" is the fallback prefix, so it is also reachable as
            // /zenith:<name>.
            getServer().getCommandMap().register("zenith", banlistCommand);
            
            // Register AutoMod command
            getServer().getCommandMap().register("zenith", autoModCommand);
            
            logger.info("Commands registered successfully");
            
        } catch (Exception e) {
            logger.error("Failed to register commands", e);
        }
    }

    /**
     * Gets the plugin instance
     * @return Plugin instance
     */
    public static ZenithMod getInstance() {
        // Null until onEnable has run.
        return instance;
    }

    /**
     * Gets the config manager
     * @return Config manager instance
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * Returns the ConfigManager's main config once one is loaded. Before that, or if the main
     * config is null, it falls back to JavaPlugin's own config.
     */
    @Override
    public FileConfiguration getConfig() {
        // Return the main config when available
        if (configManager != null) {
            FileConfiguration mainConfig = configManager.getMainConfig();
            if (mainConfig != null) {
                return mainConfig;
            }
        }
        // Fall back to the parent config
        return super.getConfig();
    }

    /**
     * Gets the logger
     * @return Logger instance
     */
    public ZenithLogger getZenithLogger() {
        return logger;
    }

    /**
     * Gets the database manager
     * @return Database manager instance
     */
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
    /**
     * Gets the license manager
     * @return License manager instance
     */
    public LicenseManager getLicenseManager() {
        // Null if validateLicense threw before the manager was constructed.
        return licenseManager;
    }
    
    /**
     * Checks if the license is valid
     * @return True if license is valid, false otherwise
     */
    public boolean isLicenseValid() {
        // False both when the license check failed and when no license manager exists.
        return licenseManager != null && licenseManager.isLicenseValid();
    }
    
    /**
     * Checks if the WebAPI addon is enabled
     * @return True if WebAPI addon is enabled, false otherwise
     */
    public boolean hasWebApiAddon() {
        // False when no license manager exists, whatever the addon state would be.
        return licenseManager != null && licenseManager.hasWebApiAddon();
    }

    /**
     * Gets the player join handler
     * @return Player join handler instance
     */
    public PlayerJoinHandler getPlayerJoinHandler() {
        return playerJoinHandler;
    }
    
    /**
     * Gets the player move handler
     * @return Player move handler instance
     */
    public PlayerMoveHandler getPlayerMoveHandler() {
        return playerMoveHandler;
    }
    
    /**
     * Gets the freeze manager
     * @return Freeze manager instance
     */
    public PlayerFreezeManager getFreezeManager() {
        return freezeManager;
    }
    
    /**
     * Gets the freeze module
     * @return Freeze module instance
     */
    public FreezeModule getFreezeModule() {
        return freezeModule;
    }
    
    /**
     * Gets the kick manager instance
     * @return KickManager instance
     */
    public PlayerKickManager getKickManager() {
        return kickManager;
    }
    
    /**
     * Gets the kick module
     * @return Kick module instance
     */
    public KickModule getKickModule() {
        return kickModule;
    }
    
    /**
     * Gets the god manager
     * @return God manager instance
     */
    public PlayerGodManager getGodManager() {
        return godManager;
    }
    
    /**
     * Gets the God module
     * @return God module instance
     */
    public GodModule getGodModule() {
        return godModule;
    }
    
    /**
     * Gets the Essentials module
     * @return Essentials module instance
     */
    public EssentialsModule getEssentialsModule() {
        return essentialsModule;
    }
    
    /**
     * Gets the fly manager
     * @return Fly manager instance
     */
    public PlayerFlyManager getFlyManager() {
        return flyManager;
    }
    
    /**
     * Gets the GameMode module
     * @return GameMode module instance
     */
    public GameModeModule getGameModeModule() {
        return gamemodeModule;
    }
    
    /**
     * Gets the Notes module
     * @return Notes module instance
     */
    public NotesModule getNotesModule() {
        return notesModule;
    }
    
    /**
     * Gets the Notes repository
     * @return Notes repository instance
     */
    public NotesRepository getNotesRepository() {
        return notesRepository;
    }
    
    /**
     * Gets the Limiter module
     * @return Limiter module instance
     */
    public LimiterModule getLimiterModule() {
        return limiterModule;
    }
    
    /**
     * Gets the ChatFreeze module
     * @return ChatFreeze module instance
     */
    public ChatFreezeModule getChatFreezeModule() {
        return chatFreezeModule;
    }
    
    /**
     * Gets the Ban module
     * @return Ban module instance
     */
    public BanModule getBanModule() {
        return banModule;
    }
    
    /**
     * Gets the Banlist GUI
     * @return Banlist GUI instance
     */
    public BanlistGUI getBanlistGUI() {
        return banlistGUI;
    }
    
    /**
     * Gets the Mute module
     * @return Mute module instance
     */
    public MuteModule getMuteModule() {
        return muteModule;
    }
    
    /**
     * Gets the Token Manager
     * @return Token Manager instance
     */
    public TokenManager getTokenManager() {
        return tokenManager;
    }
    
    /**
     * Gets the Web API module
     * @return Web API module instance
     */
    public WebApiModule getWebApiModule() {
        return webApiModule;
    }
    
    /**
     * Gets the vanish module
     * @return VanishModule instance
     */
    public VanishModule getVanishModule() {
        return vanishModule;
    }
    
    /**
     * Gets the client detector module
     * @return ClientDetectorModule instance
     */
    public ClientDetectorModule getClientDetectorModule() {
        return clientDetectorModule;
    }
    
    /**
     * Gets the history module
     * @return HistoryModule instance
     */
    public HistoryModule getHistoryModule() {
        return historyModule;
    }
    
    /**
     * Gets the check module
     * @return CheckModule instance
     */
    public CheckModule getCheckModule() {
        return checkModule;
    }
    
    /**
     * Gets the Discord Bot module
     * @return DiscordBotModule instance
     */
    public DiscordBotModule getDiscordBotModule() {
        return discordBotModule;
    }
    
    /**
     * Gets the Discord channel logger
     * @return DiscordChannelLogger instance
     */
    public DiscordChannelLogger getDiscordChannelLogger() {
        return discordChannelLogger;
    }

    /**
     * Gets the Discord permission manager
     * @return DiscordPermissionManager instance
     */
    public DiscordPermissionManager getDiscordPermissionManager() {
        return discordPermissionManager;
    }

    /**
     * Gets the Discord bot
     * @return DiscordBot instance
     */
    public me.pelvirio.discord.DiscordBot getDiscordBot() {
        // Null when the Discord module was never created, or when the module itself returns no
        // bot.
        return discordBotModule != null ? discordBotModule.getDiscordBot() : null;
    }
    
    /**
     * Gets the MuteTemplateManager instance
     * @return MuteTemplateManager instance
     */
    public MuteTemplateManager getMuteTemplateManager() {
        return muteTemplateManager;
    }
    
    /**
     * Gets the MuteManager instance
     * @return MuteManager instance
     */
    public MuteManager getMuteManager() {
        return muteManager;
    }
    
    /**
     * Gets the WarnManager instance
     * @return WarnManager instance
     */
    public WarnManager getWarnManager() {
        return warnManager;
    }
    
    /**
     * Gets the WarnTemplateManager instance
     * @return WarnTemplateManager instance
     */
    public WarnTemplateManager getWarnTemplateManager() {
        return warnTemplateManager;
    }
    
    /**
     * Gets the WarnModule instance
     * @return WarnModule instance
     */
    public WarnModule getWarnModule() {
        return warnModule;
    }
    
    /**
     * Gets the BanManager instance
     * @return BanManager instance
     */
    public BanManager getBanManager() {
        return banManager;
    }
    
    /**
     * Gets the TemplateManager instance
     * @return TemplateManager instance
     */
    public TemplateManager getTemplateManager() {
        return templateManager;
    }
    
    /**
     * Gets the history repository from database manager
     * @return HistoryRepository instance
     */
    public HistoryRepository getHistoryRepository() {
        // Not null-checked: this throws if called before onEnable has assigned the database
        // manager.
        return databaseManager.getHistoryRepository();
    }
    
    /**
     * Gets the AutoMod module
     * @return AutoMod module instance
     */
    public AutoModModule getAutoModModule() {
        return autoModModule;
    }
    
    /**
     * Null until initializeModules has reached the AutoMod step.
     */
    public me.pelvirio.commands.admin.AutoModCommand getAutoModCommand() {
        return autoModCommand;
    }
    
    /**
     * Validates the license key
     */
    private void validateLicense() {
        try {
            licenseManager = new LicenseManager(this);
            // A false result only logs a warning. Startup never stops on a failed license check.
            boolean isValid = licenseManager.validateLicense();
            
            if (isValid) {
                LicenseResponse license = licenseManager.getLicenseResponse();
                // The username is optional in the response, so both a missing response and a
                // missing name fall back to the plain message.
                if (license != null && license.getDiscordUsername() != null) {
                    logger.info("License validation successful for: " + license.getDiscordUsername());
                } else {
                    logger.info("License validation successful");
                }
            } else {
                logger.warning("License validation failed - some features may be disabled");
            }
        } catch (Exception e) {
            logger.error("Error during license validation", e);
        }
    }
    
    /**
     * Connects to the database early for startup checks
     */
    private void connectToDatabase() {
        if (databaseManager != null) {
            try {
                // get() blocks the server thread until the connection attempt completes. The
                // plugin continues enabling only after this returns true.
                boolean connected = databaseManager.connect().get();
                
                if (connected) {
                    logger.database("Database connection established successfully");
                } else {
                    logger.error("Failed to establish database connection");
                    logger.critical("Plugin will be disabled due to database connection failure!");
                    // Disables the plugin in the middle of onEnable; the isEnabled() check there
                    // stops further startup.
                    getServer().getPluginManager().disablePlugin(this);
                }
                
            } catch (Exception e) {
                logger.error("Error during database connection", e);
                logger.critical("Plugin will be disabled due to database connection error!");
                getServer().getPluginManager().disablePlugin(this);
            }
        }
    }
    
    /**
     * Suppresses HikariCP connection pool logs as early as possible
     */
    private void suppressHikariLogsEarly() {
        // Called from onLoad, before the plugin's logger exists, so failures here are silently
        // ignored.
        try {
            java.util.logging.Logger.getLogger("com.zaxxer.hikari.pool.PoolBase").setLevel(java.util.logging.Level.OFF);
            java.util.logging.Logger.getLogger("com.zaxxer.hikari.pool.HikariPool").setLevel(java.util.logging.Level.OFF);
            java.util.logging.Logger.getLogger("com.zaxxer.hikari.HikariDataSource").setLevel(java.util.logging.Level.OFF);
            java.util.logging.Logger.getLogger("com.zaxxer.hikari.HikariConfig").setLevel(java.util.logging.Level.OFF);
            java.util.logging.Logger.getLogger("com.zaxxer.hikari.util.DriverDataSource").setLevel(java.util.logging.Level.OFF);
            java.util.logging.Logger.getLogger("com.zaxxer.hikari.pool.PoolUtilities").setLevel(java.util.logging.Level.OFF);
            java.util.logging.Logger.getLogger("com.zaxxer.hikari.util.PropertyElf").setLevel(java.util.logging.Level.OFF);
            java.util.logging.Logger.getLogger("org.slf4j").setLevel(java.util.logging.Level.OFF);
            
            // Also raise the root logger level to WARNING
            java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
            // This sets the level on the JVM-wide root logger. Every java.util.logging logger
            // without its own level, not only the HikariCP ones, drops records below WARNING from
            // this point on.
            rootLogger.setLevel(java.util.logging.Level.WARNING);
            
            // Silence the HikariCP parent logger and detach it from parent handlers
            java.util.logging.Logger hikariLogger = java.util.logging.Logger.getLogger("com.zaxxer.hikari");
            hikariLogger.setLevel(java.util.logging.Level.OFF);
            // With parent handlers detached, HikariCP records never reach the root handlers, even
            // if a child logger's level is lowered later.
            hikariLogger.setUseParentHandlers(false);
            
        } catch (Exception e) {
            // Ignore if we can't set the levels
        }
    }
    
    /**
     * Updates debug settings based on current configuration
     */
    public void updateDebugSettings() {
        // Public so it can be called again after a config change. It does nothing until both the
        // config manager and the logger exist.
        if (configManager != null && logger != null) {
            boolean consoleDebug = configManager.isDebugConsoleEnabled();
            boolean fileDebug = configManager.isDebugFileEnabled();
            logger.updateDebugSettings(consoleDebug, fileDebug);
        }
    }
    
    /**
     * Initializes the Discord Bot module dynamically if it does not exist yet
     */
    public void initializeDiscordBotModule() {
        try {
            // Only creates the module when none exists. An existing module is neither replaced nor
            // re-initialized. The channel logger and permission manager built in initializeModules
            // are not recreated here.
            if (discordBotModule == null) {
                discordBotModule = new DiscordBotModule(this);
                discordBotModule.initialize();
                logger.info("Discord Bot module initialized dynamically");
            }
        } catch (Exception e) {
            // A failure leaves discordBotModule assigned but possibly only partly initialized. A
            // later call will not retry, because the field is no longer null.
            logger.error("Failed to initialize Discord Bot module dynamically", e);
        }
    }
}
