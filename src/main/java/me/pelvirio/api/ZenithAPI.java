package me.pelvirio.api;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.altlimit.AltLimitAPI;
import me.pelvirio.api.ban.BanAPI;
import me.pelvirio.api.chatfreeze.ChatFreezeAPI;
import me.pelvirio.api.essentials.EssentialsAPI;
import me.pelvirio.api.freeze.FreezeAPI;
import me.pelvirio.api.history.HistoryAPI;
import me.pelvirio.api.ip.IPAPI;
import me.pelvirio.api.kick.KickAPI;
import me.pelvirio.api.mute.MuteAPI;
import me.pelvirio.api.notes.NotesAPI;
import me.pelvirio.api.statistics.StatisticsAPI;
import me.pelvirio.api.status.PunishmentStatusAPI;
import me.pelvirio.api.template.ban.BanTemplateAPI;
import me.pelvirio.api.template.mute.MuteTemplateAPI;
import me.pelvirio.api.template.warn.WarnTemplateAPI;
import me.pelvirio.api.userinfo.UserInfoAPI;
import me.pelvirio.api.vanish.VanishAPI;
import me.pelvirio.api.warn.WarnAPI;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Facade that hands out one lazily built instance of each feature API. It holds the plugin it was
 * created with, so it is only useful while that plugin stays enabled.
 */
public class ZenithAPI {

    /**
     * Assigned only once the plugin is found enabled, and never reset to null in this class. After
     * the plugin disables, callers keep getting this instance, and isAvailable reports false.
     */
    private static ZenithAPI instance;
    private final ZenithMod plugin;

    private AltLimitAPI altLimitAPI;
    private UserInfoAPI userInfoAPI;
    private IPAPI ipAPI;
    private StatisticsAPI statisticsAPI;
    private HistoryAPI historyAPI;
    private NotesAPI notesAPI;
    private PunishmentStatusAPI punishmentStatusAPI;
    private KickAPI kickAPI;
    private BanAPI banAPI;
    private MuteAPI muteAPI;
    private WarnAPI warnAPI;
    private FreezeAPI freezeAPI;
    private ChatFreezeAPI chatFreezeAPI;
    private EssentialsAPI essentialsAPI;
    private VanishAPI vanishAPI;
    private BanTemplateAPI banTemplateAPI;
    private MuteTemplateAPI muteTemplateAPI;
    private WarnTemplateAPI warnTemplateAPI;

    /**
     * Constructs ZenithAPI
     *
     * @param plugin the ZenithMod instance
     */
    private ZenithAPI(@NotNull ZenithMod plugin) {
        this.plugin = plugin;
    }

    /**
     * Gets the ZenithAPI instance.
     *
     * @return the ZenithAPI instance
     */
    @Nullable
    public static ZenithAPI getInstance() {
        // Returns null while ZenithMod is missing or not yet enabled. Nothing is cached in that
        // case, so a later call tries again and succeeds once the plugin is up.
        if (instance == null) {
            Plugin plugin = ZenithMod.getInstance();
            if (plugin != null && plugin.isEnabled()) {
                instance = new ZenithAPI((ZenithMod) plugin);
            }
        }
        return instance;
    }

    /**
     * Gets the ZenithMod plugin instance.
     *
     * @return the ZenithMod plugin instance
     */
    @NotNull
    public ZenithMod getPlugin() {
        return plugin;
    }

    /**
     * Checks if the API is available.
     *
     * @return true if the API is available, false otherwise
     */
    public boolean isAvailable() {
        // Every AltLimitAPI method checks this before touching the database. It goes false once
        // the plugin is disabled, even though this object and its cached sub-APIs remain
        // reachable.
        return plugin != null && plugin.isEnabled();
    }

    /**
     * Gets the plugin version.
     *
     * @return the plugin version
     */
    @NotNull
    public String getVersion() {
        // Read from the plugin metadata on each call rather than stored, so it always matches the
        // loaded plugin.
        return plugin.getPluginMeta().getVersion();
    }

    /**
     * Gets the AltLimitAPI.
     *
     * @return the AltLimitAPI
     */
    @NotNull
    public AltLimitAPI getAltLimitAPI() {
        // Each sub-API is created on its first request and the same object is returned afterwards.
        // Every getter below follows this pattern. Each sub-API receives this facade so it can
        // check availability and reach sibling APIs. AltLimitAPI, for example, resolves names
        // through getUserInfoAPI.
        if (altLimitAPI == null) {
            altLimitAPI = new AltLimitAPI(plugin, this);
        }
        return altLimitAPI;
    }

    /**
     * Gets the UserInfoAPI.
     *
     * @return the UserInfoAPI
     */
    @NotNull
    public UserInfoAPI getUserInfoAPI() {
        if (userInfoAPI == null) {
            userInfoAPI = new UserInfoAPI(plugin, this);
        }
        return userInfoAPI;
    }

    /**
     * Gets the IPAPI.
     *
     * @return the IPAPI
     */
    @NotNull
    public IPAPI getIPAPI() {
        if (ipAPI == null) {
            ipAPI = new IPAPI(plugin, this);
        }
        return ipAPI;
    }

    /**
     * Gets the StatisticsAPI.
     *
     * @return the StatisticsAPI
     */
    @NotNull
    public StatisticsAPI getStatisticsAPI() {
        if (statisticsAPI == null) {
            statisticsAPI = new StatisticsAPI(plugin, this);
        }
        return statisticsAPI;
    }

    /**
     * Gets the HistoryAPI.
     *
     * @return the HistoryAPI
     */
    @NotNull
    public HistoryAPI getHistoryAPI() {
        if (historyAPI == null) {
            historyAPI = new HistoryAPI(plugin, this);
        }
        return historyAPI;
    }

    /**
     * Gets the NotesAPI.
     *
     * @return the NotesAPI
     */
    @NotNull
    public NotesAPI getNotesAPI() {
        if (notesAPI == null) {
            notesAPI = new NotesAPI(plugin, this);
        }
        return notesAPI;
    }

    /**
     * Gets the PunishmentStatusAPI.
     *
     * @return the PunishmentStatusAPI
     */
    @NotNull
    public PunishmentStatusAPI getPunishmentStatusAPI() {
        if (punishmentStatusAPI == null) {
            punishmentStatusAPI = new PunishmentStatusAPI(plugin, this);
        }
        return punishmentStatusAPI;
    }

    /**
     * Gets the KickAPI.
     *
     * @return the KickAPI
     */
    @NotNull
    public KickAPI getKickAPI() {
        if (kickAPI == null) {
            kickAPI = new KickAPI(plugin, this);
        }
        return kickAPI;
    }

    /**
     * Gets the BanAPI.
     *
     * @return the BanAPI
     */
    @NotNull
    public BanAPI getBanAPI() {
        if (banAPI == null) {
            banAPI = new BanAPI(plugin, this);
        }
        return banAPI;
    }

    /**
     * Gets the BanTemplateAPI.
     *
     * @return the BanTemplateAPI
     */
    @NotNull
    public BanTemplateAPI getBanTemplateAPI() {
        if (banTemplateAPI == null) {
            banTemplateAPI = new BanTemplateAPI(plugin, this);
        }
        return banTemplateAPI;
    }

    /**
     * Gets the MuteTemplateAPI.
     *
     * @return the MuteTemplateAPI
     */
    @NotNull
    public MuteTemplateAPI getMuteTemplateAPI() {
        if (muteTemplateAPI == null) {
            muteTemplateAPI = new MuteTemplateAPI(plugin, this);
        }
        return muteTemplateAPI;
    }

    /**
     * Gets the WarnTemplateAPI.
     *
     * @return the WarnTemplateAPI
     */
    @NotNull
    public WarnTemplateAPI getWarnTemplateAPI() {
        if (warnTemplateAPI == null) {
            warnTemplateAPI = new WarnTemplateAPI(plugin, this);
        }
        return warnTemplateAPI;
    }

    /**
     * Gets the MuteAPI.
     *
     * @return the MuteAPI
     */
    @NotNull
    public MuteAPI getMuteAPI() {
        if (muteAPI == null) {
            muteAPI = new MuteAPI(plugin, this);
        }
        return muteAPI;
    }

    /**
     * Gets the WarnAPI.
     *
     * @return the WarnAPI
     */
    @NotNull
    public WarnAPI getWarnAPI() {
        if (warnAPI == null) {
            warnAPI = new WarnAPI(plugin, this);
        }
        return warnAPI;
    }

    /**
     * Gets the FreezeAPI.
     *
     * @return the FreezeAPI
     */
    @NotNull
    public FreezeAPI getFreezeAPI() {
        if (freezeAPI == null) {
            freezeAPI = new FreezeAPI(plugin, this);
        }
        return freezeAPI;
    }

    /**
     * Gets the ChatFreezeAPI.
     *
     * @return the ChatFreezeAPI
     */
    @NotNull
    public ChatFreezeAPI getChatFreezeAPI() {
        if (chatFreezeAPI == null) {
            chatFreezeAPI = new ChatFreezeAPI(plugin, this);
        }
        return chatFreezeAPI;
    }

    /**
     * Gets the EssentialsAPI.
     *
     * @return the EssentialsAPI
     */
    @NotNull
    public EssentialsAPI getEssentialsAPI() {
        if (essentialsAPI == null) {
            essentialsAPI = new EssentialsAPI(plugin, this);
        }
        return essentialsAPI;
    }

    /**
     * Gets the VanishAPI.
     *
     * @return the VanishAPI
     */
    @NotNull
    public VanishAPI getVanishAPI() {
        if (vanishAPI == null) {
            vanishAPI = new VanishAPI(plugin, this);
        }
        return vanishAPI;
    }
}
