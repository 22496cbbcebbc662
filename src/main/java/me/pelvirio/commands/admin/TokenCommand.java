/*
 * Handles the Web API token command. onCommand checks that the Web API module is enabled and that
 * the sender has the base use permission. It then routes generate (alias gen), list, revoke and
 * revoke-all to handlers, each of which checks its own permission before calling TokenManager
 * asynchronously. All configurable reply text goes through getMessage, which reads a messages.*
 * key from the Web API config, fills placeholder pairs and colorizes the result. A generated token
 * is also sent as an Adventure component that copies it to the clipboard when clicked, and list
 * and revoke-all pass the sender's name to TokenManager.
 */
package me.pelvirio.commands.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.pelvirio.modules.webapi.config.WebApiConfig;
import me.pelvirio.modules.webapi.security.ApiToken;
import me.pelvirio.modules.webapi.security.TokenManager;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Command for managing Web API tokens
 */
public class TokenCommand implements CommandExecutor, TabCompleter {

    /**
     * Performs the token operations and, through getPlugin, gives access to the Web API module
     * whose enabled flag and config this command reads.
     */
    private final TokenManager tokenManager;
    private final ZenithLogger logger;
    /**
     * Looked up once at construction; every later message is read from this same config object.
     */
    private final WebApiConfig webApiConfig;

    public TokenCommand(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
        this.logger = ZenithLogger.getInstance();
        this.webApiConfig = tokenManager.getPlugin().getWebApiModule().getConfig();
    }

    /**
     * Get message from config with fallback
     */
    private String getMessage(String key, String... placeholders) {
        try {
            // A missing key yields the built-in not-found text naming the key, so a gap in the
            // config shows up in chat instead of failing.
            String message = webApiConfig.getMessage("messages." + key, "&#FF0000[WebAPI] &#FFFFFFMessage not found: " + key);
            
            // Replace placeholders
            for (int i = 0; i < placeholders.length; i += 2) {
                // Placeholders come in name/value pairs, e.g. getMessage with token_usage, token,
                // abc turns {token} into abc; a trailing name without a value is skipped.
                if (i + 1 < placeholders.length) {
                    message = message.replace("{" + placeholders[i] + "}", placeholders[i + 1]);
                }
            }
            
            return ColorUtils.colorize(message);
        } catch (Exception e) {
            // Any exception while reading or formatting is logged and replaced by the same
            // not-found text, so callers always receive a string.
            logger.error("Failed to load message: " + key, e);
            return ColorUtils.colorize("&#FF0000[WebAPI] &#FFFFFFMessage not found: " + key);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The module check comes before the permission check and uses fixed text rather than
        // getMessage.
        if (!tokenManager.getPlugin().getWebApiModule().isEnabled()) {
            sender.sendMessage(ColorUtils.colorize("&#FF0000[WebAPI] &#FFFFFFWeb API module is disabled!"));
            return true;
        }
        
        // Base permission for the whole command; each handler additionally requires its own
        // specific permission.
        if (!sender.hasPermission("zenith.webapi.token.use")) {
            sender.sendMessage(getMessage("no_permission"));
            return true;
        }

        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "generate":
            case "gen":
                handleGenerate(sender, args);
                break;
            case "list":
                handleList(sender);
                break;
            case "revoke":
                handleRevoke(sender, args);
                break;
            case "revoke-all":
                handleRevokeAll(sender);
                break;
            // Unknown subcommands print usage without a separate error line.
            default:
                sendUsage(sender);
                break;
        }
        
        return true;
    }

    private void handleGenerate(CommandSender sender, String[] args) {
        if (!sender.hasPermission("zenith.webapi.token.generate")) {
            sender.sendMessage(getMessage("no_permission_generate"));
            return;
        }

        // Defaults to 1h when no duration is given; the text goes to TokenManager unparsed, so the
        // accepted formats are decided there.
        String duration = "1h";
        if (args.length > 1) {
            duration = args[1];
        }

        // An effectively final copy so the callback below can capture it.
        final String finalDuration = duration;
        // Tokens are recorded under the sender's name, which list and revoke-all later pass to
        // TokenManager.
        String creator = sender.getName();
        tokenManager.generateToken(creator, finalDuration)
            .thenAccept(token -> {
                if (token != null) {
                    // Permanent tokens report Permanent; otherwise the duration is echoed exactly
                    // as typed.
                    sender.sendMessage(getMessage("token_duration", "duration", token.isPermanent() ? "Permanent" : finalDuration));
                    sender.sendMessage(getMessage("token_usage", "token", token.getToken()));
                    // The token appears both in the plain usage message above and in this
                    // clickable form.
                    sendClickableTokenMessage(sender, token.getToken());
                } else {
                    sender.sendMessage(getMessage("token_generation_failed"));
                }
            });
    }

    /**
     * Send a clickable token message using Adventure API
     */
    private void sendClickableTokenMessage(CommandSender sender, String token) {
        try {
            // Create the base message without the token
            String baseMessage = getMessage("token_generated", "token", "");
            baseMessage = baseMessage.replace("{token}", "");
            
            // Split the message at the token position
            String[] parts = baseMessage.split("&#FFFF00");
            String prefix = parts.length > 0 ? parts[0] : "";
            String suffix = parts.length > 1 ? parts[1] : "";
            
            // Create the clickable token component
            Component tokenComponent = ((TextComponent) ((TextComponent) ((TextComponent) Component.text(token)
                .color(NamedTextColor.YELLOW))
                .decorate(TextDecoration.UNDERLINED))
                .clickEvent(ClickEvent.copyToClipboard(token)))
                .hoverEvent(HoverEvent.showText(Component.text("Click to copy token to clipboard!").color(NamedTextColor.GREEN)));
            
            // Build the complete message
            Component message = ((TextComponent) LegacyComponentSerializer.legacySection()
                .deserialize(ColorUtils.colorize(prefix))
                .append(tokenComponent))
                .append(LegacyComponentSerializer.legacySection()
                    .deserialize(ColorUtils.colorize(suffix)));
            
            sender.sendMessage(message);
        } catch (Exception e) {
            // On any failure the token is still delivered, as plain text through the same
            // template.
            logger.error("Failed to send clickable token message", e);
            // Fallback to regular message
            sender.sendMessage(getMessage("token_generated", "token", token));
        }
    }

    private void handleList(CommandSender sender) {
        if (!sender.hasPermission("zenith.webapi.token.list")) {
            sender.sendMessage(getMessage("no_permission_list"));
            return;
        }

        String creator = sender.getName();
        // Fetches the active tokens for the sender's name, the same name generate records as
        // creator.
        tokenManager.getActiveTokens(creator)
            .thenAccept(tokens -> {
                if (tokens.isEmpty()) {
                    sender.sendMessage(getMessage("token_list_empty"));
                    return;
                }

                sender.sendMessage(getMessage("token_list_header"));
                for (ApiToken token : tokens) {
                    // Expiry is printed through the toString of getExpiresAt, so its format
                    // depends on that type.
                    String status = token.isPermanent() ? "Permanent" : "Expires: " + token.getExpiresAt().toString();
                    sender.sendMessage(getMessage("token_list_item",
                        "token", token.getToken(),
                        "status", status));
                }
            });
    }

    private void handleRevoke(CommandSender sender, String[] args) {
        if (!sender.hasPermission("zenith.webapi.token.revoke")) {
            sender.sendMessage(getMessage("no_permission_revoke"));
            return;
        }

        if (args.length < 2) {
            sender.sendMessage(getMessage("missing_token_param"));
            return;
        }

        // The raw token string from the second argument is passed to revokeToken; a false result
        // produces the failure message.
        String token = args[1];
        tokenManager.revokeToken(token)
            .thenAccept(success -> {
                if (success) {
                    sender.sendMessage(getMessage("token_revoked"));
                } else {
                    sender.sendMessage(getMessage("token_revoke_failed"));
                }
            });
    }

    private void handleRevokeAll(CommandSender sender) {
        // revoke-all uses the same permission as revoke.
        if (!sender.hasPermission("zenith.webapi.token.revoke")) {
            sender.sendMessage(getMessage("no_permission_revoke"));
            return;
        }

        String creator = sender.getName();
        tokenManager.revokeAllTokens(creator)
            .thenAccept(success -> {
                if (success) {
                    sender.sendMessage(getMessage("token_revoke_all"));
                } else {
                    sender.sendMessage(getMessage("token_revoke_all_failed"));
                }
            });
    }

    private void sendUsage(CommandSender sender) {
        // Each usage line comes from its own config key, so the usage text is fully configurable.
        sender.sendMessage(getMessage("usage_header"));
        sender.sendMessage(getMessage("usage_generate"));
        sender.sendMessage(getMessage("usage_list"));
        sender.sendMessage(getMessage("usage_revoke"));
        sender.sendMessage(getMessage("usage_revoke_all"));
        sender.sendMessage(getMessage("usage_duration_examples"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without the base permission get no suggestions at all; the per-subcommand
        // permissions are not checked here.
        if (!sender.hasPermission("zenith.webapi.token.use")) {
            return new ArrayList<>();
        }

        if (args.length == 1) {
            // Offers both generate and its alias gen.
            List<String> subCommands = Arrays.asList("generate", "gen", "list", "revoke", "revoke-all");
            return subCommands.stream()
                .filter(sub -> sub.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
        }

        // Duration suggestions appear only when the first argument equals generate or gen exactly,
        // case included.
        if (args.length == 2 && ("generate".equals(args[0]) || "gen".equals(args[0]))) {
            // Sample values only; whether permanent or any other format is accepted is decided by
            // TokenManager.
            List<String> durations = Arrays.asList("1h", "30m", "7d", "permanent");
            return durations.stream()
                .filter(duration -> duration.toLowerCase().startsWith(args[1].toLowerCase()))
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
        }

        return new ArrayList<>();
    }
}
