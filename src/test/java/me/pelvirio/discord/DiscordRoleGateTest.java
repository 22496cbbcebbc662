/*
 * Checks that slash commands are gated by the role ids listed under Permissions in the Discord
 * module's config. The test writes role ids into that file and reloads the module. It then fires
 * commands from members with no role, the right role, another command's role, or administrator
 * permission. A refused command answers with text naming the required ids and never reaches
 * deferReply; an allowed one calls deferReply. The file's bytes are saved first and written back
 * in finally, with a second reload, so later tests see the original config even when an assertion
 * fails.
 */
package me.pelvirio.discord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import me.pelvirio.TestServer;
import me.pelvirio.discord.FakeDiscord.Reply;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Permissions roles of discord-bot.yml gate the slash commands. */
class DiscordRoleGateTest {

    private final List<ListenerAdapter> listeners = FakeDiscord.listeners(TestServer.plugin());

    private Reply run(Member member, String name, String sub, String... options) {
        Reply reply = new Reply();
        FakeDiscord.fire(listeners, FakeDiscord.slash(reply, member, name, sub, options));
        return reply;
    }

    @Test
    void onlyMembersWithAConfiguredRoleOrAdministratorsMayRunACommand() throws IOException {
        Path file = TestServer.dataFolder().toPath().resolve("modules/discord/discord-bot.yml");
        byte[] original = Files.readAllBytes(file);
        try {
            // The Case command is gated by role 7001, and the check subcommand of altlimit, nested
            // under its command key, by role 7002.
            TestServer.setConfig("modules/discord/discord-bot.yml", "Permissions.Case", List.of("7001"),
                    "Permissions.Altlimit.Check", List.of("7002"));
            TestServer.plugin().getDiscordBotModule().reloadConfig();

            Reply refused = run(FakeDiscord.member(false), "case", null, "caseid", "1");
            assertEquals("❌ You don't have permission to use this command! Required role IDs: 7001", refused.text());
            assertFalse(refused.calls.contains("deferReply"));
            assertTrue(run(FakeDiscord.member(false, "7001"), "case", null, "caseid", "1").calls.contains("deferReply"));
            assertTrue(run(FakeDiscord.member(true), "case", null, "caseid", "1").calls.contains("deferReply"));

            // Holding the role of one command grants nothing for another. The refusal ends with
            // the id the other command needs.
            assertTrue(run(FakeDiscord.member(false, "7001"), "altlimit", "check", "player", "x").text().endsWith("7002"));
            assertTrue(run(FakeDiscord.member(false, "7002"), "altlimit", "check", "player", "x").calls.contains("deferReply"));
        } finally {
            Files.write(file, original);
            TestServer.plugin().getDiscordBotModule().reloadConfig();
        }
    }
}
