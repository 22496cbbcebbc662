package me.pelvirio.events;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import me.pelvirio.ZenithMod;
import me.pelvirio.commands.admin.AutoModCommand;
import me.pelvirio.modules.automod.AutoModConfig;
import me.pelvirio.modules.automod.AutoModModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Chat filter driven by modules/automod.yml: the banned-word filter (optionally leetspeak-aware)
 * and the anti-spam limits for duplicate messages and message rate. A blocked message is
 * cancelled, the sender is told, staff with the alert permission are alerted unless they muted
 * alerts with /automod alerts, and the hit is logged to Discord.
 */
public class AutoModHandler implements Listener {

    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Set by ZenithMod before registration. Null when the modules failed to initialize, in which
     * case nobody's alerts count as muted.
     */
    private AutoModCommand autoModCommand;
    /**
     * Recent delivered messages per player, oldest first. Kept only in memory and pruned to the
     * longer of the two spam windows on each message.
     */
    private final Map<UUID, Deque<ChatRecord>> recentMessages = new ConcurrentHashMap<>();

    public AutoModHandler(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }

    public void setAutoModCommand(AutoModCommand autoModCommand) {
        this.autoModCommand = autoModCommand;
    }

    /**
     * HIGHEST with ignoreCancelled, and registered after ChatFreezeHandler and MuteHandler, so
     * messages they already blocked are neither filtered nor counted here.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerChat(AsyncChatEvent event) {
        AutoModModule autoModModule = plugin.getAutoModModule();
        if (autoModModule == null || !autoModModule.isEnabled() || autoModModule.getConfig() == null) {
            return;
        }

        AutoModConfig config = autoModModule.getConfig();
        Player player = event.getPlayer();

        if (player.hasPermission(config.getBypassPermission())) {
            return;
        }

        String message = PlainTextComponentSerializer.plainText().serialize(event.message());

        // Word filter first: a banned word blocks the message whatever the spam state.
        if (config.isWordFilterEnabled()) {
            String detected = findBannedWord(message, config);
            if (detected != null) {
                event.setCancelled(true);
                String alert = config.getWordFilterAlertMessage()
                        .replace("{player}", player.getName())
                        .replace("{word}", detected)
                        .replace("{message}", message);
                handleBlocked(event, player, config, alert, message, detected, "word_filter");
                return;
            }
        }

        if (config.isAntiSpamEnabled()) {
            String spamType = checkSpam(player.getUniqueId(), message, config);
            if (spamType != null) {
                event.setCancelled(true);
                String alert = config.getSpamAlertMessage()
                        .replace("{player}", player.getName())
                        .replace("{type}", spamType)
                        .replace("{message}", message);
                handleBlocked(event, player, config, alert, message, spamType, "spam");
            }
        }
    }

    /**
     * Returns the first configured word found in the message as a whole word (case-insensitive),
     * or null. With leetspeak on, the message is also checked after mapping digits and symbols to
     * letters, e.g. "b4dw0rd" matches "badword".
     */
    private String findBannedWord(String message, AutoModConfig config) {
        List<String> bannedWords = config.getBannedWords();
        if (bannedWords.isEmpty()) {
            return null;
        }

        String lower = message.toLowerCase();
        String normalized = config.isLeetSpeakEnabled() ? normalizeLeetSpeak(lower) : null;

        for (String word : bannedWords) {
            if (word == null || word.isBlank()) {
                continue;
            }
            String bannedWord = word.trim().toLowerCase();
            if (containsWord(lower, bannedWord)) {
                return word.trim();
            }
            if (normalized != null && containsWord(normalized, normalizeLeetSpeak(bannedWord))) {
                return word.trim();
            }
        }
        return null;
    }

    /**
     * True when the word occurs with no letter or digit directly before or after it, so "ass"
     * does not match "class".
     */
    private boolean containsWord(String text, String word) {
        Pattern pattern = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(word) + "(?![\\p{L}\\p{N}])");
        return pattern.matcher(text).find();
    }

    private String normalizeLeetSpeak(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '0': builder.append('o'); break;
                case '1': case '!': case '|': builder.append('i'); break;
                case '3': builder.append('e'); break;
                case '4': case '@': builder.append('a'); break;
                case '5': case '$': builder.append('s'); break;
                case '7': case '+': builder.append('t'); break;
                case '8': builder.append('b'); break;
                case '9': builder.append('g'); break;
                default: builder.append(c); break;
            }
        }
        return builder.toString();
    }

    /**
     * Returns "duplicate" or "rate" when the message breaks a limit, or null. Time windows are in
     * seconds. A limit of N allows N messages inside its window and blocks the next one. Only
     * delivered messages are recorded, so a blocked one does not extend the block.
     */
    private String checkSpam(UUID uuid, String message, AutoModConfig config) {
        long now = System.currentTimeMillis();
        String key = message.trim().toLowerCase();

        boolean duplicateEnabled = config.isDuplicateDetectionEnabled();
        boolean rateEnabled = config.isRateDetectionEnabled();
        long duplicateWindow = config.getDuplicateTimeWindow() * 1000L;
        long rateWindow = config.getRateTimeWindow() * 1000L;
        long keepWindow = Math.max(duplicateWindow, rateWindow);

        Deque<ChatRecord> records = recentMessages.computeIfAbsent(uuid, id -> new ArrayDeque<>());
        // Chat events of one player can arrive on different threads, so the deque is locked.
        synchronized (records) {
            while (!records.isEmpty() && now - records.peekFirst().time() > keepWindow) {
                records.pollFirst();
            }

            int duplicates = 0;
            int recent = 0;
            for (ChatRecord entry : records) {
                long age = now - entry.time();
                if (age <= duplicateWindow && entry.text().equals(key)) {
                    duplicates++;
                }
                if (age <= rateWindow) {
                    recent++;
                }
            }

            if (duplicateEnabled && duplicates >= config.getDuplicateMaxCount()) {
                return "duplicate";
            }
            if (rateEnabled && recent >= config.getRateMaxMessages()) {
                return "rate";
            }

            records.addLast(new ChatRecord(now, key));
        }
        return null;
    }

    /**
     * Tells the sender, alerts staff and the console, and logs to Discord. The event is already
     * cancelled by the caller.
     */
    private void handleBlocked(AsyncChatEvent event, Player player, AutoModConfig config, String alert,
                               String message, String detected, String type) {
        Component blockedComponent = LegacyComponentSerializer.legacySection()
                .deserialize(ColorUtils.colorize(config.getBlockedMessage()));
        Component alertComponent = LegacyComponentSerializer.legacySection()
                .deserialize(ColorUtils.colorize(alert));
        String alertPermission = config.getAlertPermission();

        Runnable notify = () -> {
            player.sendMessage(blockedComponent);
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (!online.hasPermission(alertPermission)) {
                    continue;
                }
                if (autoModCommand != null && autoModCommand.hasAlertsMuted(online.getUniqueId())) {
                    continue;
                }
                online.sendMessage(alertComponent);
            }
        };

        // Chat events usually fire off the main thread, so the replies are scheduled as a
        // main-thread task.
        if (event.isAsynchronous()) {
            Bukkit.getScheduler().runTask(plugin, notify);
        } else {
            notify.run();
        }

        logger.info(ColorUtils.stripColors(ColorUtils.colorize(alert)));

        if (plugin.getDiscordChannelLogger() != null) {
            try {
                plugin.getDiscordChannelLogger().logAutoMod(player.getName(), message, detected, type);
            } catch (Exception e) {
                logger.error("Failed to log AutoMod action to Discord", e);
            }
        }
    }

    private record ChatRecord(long time, String text) {
    }
}
