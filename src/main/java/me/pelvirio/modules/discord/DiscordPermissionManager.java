package me.pelvirio.modules.discord;

import java.util.ArrayList;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.discord.DiscordConfig;
import me.pelvirio.utils.ZenithLogger;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Gerenciador de permissões para comandos do Discord
 * Baseado na seção Permissions da configuração do Discord
 */
public class DiscordPermissionManager {

    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final DiscordConfig config;

    public DiscordPermissionManager(ZenithMod plugin, DiscordConfig config) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.config = config;
    }

    /**
     * Verifica se o membro tem permissão para usar o comando
     * @param event O evento de interação do slash command
     * @param commandName O nome do comando (ex: "admin.ban")
     * @return true se tem permissão, false caso contrário
     */
    public boolean hasPermission(SlashCommandInteractionEvent event, String commandName) {
        try {
            Member member = event.getMember();
            if (member == null) {
                logger.warning("Could not get member from slash command event for command: " + commandName);
                return false;
            }

            // Junta todos os IDs de roles necessários para o comando
            List<String> allowedRoles = getAllowedRoles(commandName);

            if (allowedRoles.isEmpty()) {
                // Se não há configuração de permissão, permite acesso
                logger.debug("No permission configuration found for command: " + commandName + ", allowing access");
                return true;
            }

            // Verifica se o usuário tem pelo menos uma das roles permitidas
            for (String roleId : allowedRoles) {
                for (Role role : member.getRoles()) {
                    if (role.getId().equals(roleId)) {
                        logger.debug("User " + member.getUser().getName() + " has required role ID: " + roleId + " (" + role.getName() + ") for command: " + commandName);
                        return true;
                    }
                }
            }

            // Verifica se o usuário é administrador do servidor
            if (member.hasPermission(Permission.ADMINISTRATOR)) {
                logger.debug("User " + member.getUser().getName() + " has Administrator permission for command: " + commandName);
                return true;
            }

            logger.debug("User " + member.getUser().getName() + " does not have permission for command: " + commandName + ". Required roles: " + allowedRoles);
            return false;

        } catch (Exception e) {
            logger.error("Error checking permission for command: " + commandName, e);
            return false;
        }
    }

    /**
     * Obtém todos os IDs de roles permitidos para um comando
     * Segue a estrutura: Permissions.<Comando>.<Subcomando>: lista de roleIds ou um único roleId
     */
    private List<String> getAllowedRoles(String commandName) {
        List<String> roles = new ArrayList<>();

        try {
            // Navega pela estrutura de configuração
            ConfigurationSection permissionsSection = config.getConfig().getConfigurationSection("Permissions");
            if (permissionsSection == null) {
                return roles;
            }

            // Divide o comando em partes (ex: "admin.ban" -> ["admin", "ban"])
            String[] commandParts = commandName.split("\\.");

            // Navega pela configuração
            ConfigurationSection currentSection = permissionsSection;
            for (int i = 0; i < commandParts.length; i++) {
                String commandPart = commandParts[i];

                // Primeira letra maiúscula e o resto minúsculo, para corresponder às chaves do YAML
                if (commandPart.length() > 0) {
                    commandPart = commandPart.substring(0, 1).toUpperCase() + commandPart.substring(1).toLowerCase();
                }

                if (i == commandParts.length - 1) {
                    // É o último nível, pega o valor
                    Object roleConfig = currentSection.get(commandPart);
                    if (roleConfig instanceof List) {
                        List<?> roleList = (List<?>) roleConfig;
                        for (Object roleId : roleList) {
                            roles.add(String.valueOf(roleId));
                        }
                    } else if (roleConfig instanceof String || roleConfig instanceof Number) {
                        roles.add(String.valueOf(roleConfig));
                    }
                } else {
                    // Navega para a próxima seção
                    currentSection = currentSection.getConfigurationSection(commandPart);
                    if (currentSection == null) {
                        return roles; // Retorna vazio se não encontrar
                    }
                }
            }

        } catch (Exception e) {
            logger.error("Error getting allowed roles for command: " + commandName, e);
        }

        return roles;
    }

    /**
     * Obtém uma mensagem de erro personalizada de permissão
     */
    public String getPermissionDeniedMessage(String commandName) {
        List<String> allowedRoles = getAllowedRoles(commandName);
        if (allowedRoles.isEmpty()) {
            return "❌ You don't have permission to use this command!";
        }
        return "❌ You don't have permission to use this command! Required role IDs: " + String.join(", ", allowedRoles);
    }
}
