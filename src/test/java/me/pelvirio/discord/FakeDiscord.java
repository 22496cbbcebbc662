/*
 * Stands in for Discord by building Mockito mocks of interaction events and members and handing
 * the events to the bot's listeners. A Reply is the default answer of each mocked event, so every
 * unstubbed call on it is recorded: embeds, action rows and reply texts go to their own lists, and
 * builder and RestAction returns are mocks that feed the same Reply. Tests create a Reply, wrap it
 * in an event with slash, button or select, pass the event to fire, and then call embed, row or
 * text. Those calls wait until something has arrived, because handlers may answer asynchronously.
 */
package me.pelvirio.discord;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

import me.pelvirio.TestServer;
import me.pelvirio.ZenithMod;
import me.pelvirio.discord.commands.AltLimitSlashCommand;
import me.pelvirio.discord.commands.AltsSlashCommand;
import me.pelvirio.discord.commands.BanSlashCommand;
import me.pelvirio.discord.commands.CaseSlashCommand;
import me.pelvirio.discord.commands.GetInfoSlashCommand;
import me.pelvirio.discord.commands.KickSlashCommand;
import me.pelvirio.discord.commands.MuteSlashCommand;
import me.pelvirio.discord.commands.NotesSlashCommand;
import me.pelvirio.discord.commands.UnbanSlashCommand;
import me.pelvirio.discord.commands.UnmuteSlashCommand;
import me.pelvirio.discord.commands.WarnSlashCommand;
import me.pelvirio.discord.events.HistoryDropdownHandler;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.GenericEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.StringSelectInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.InteractionHook;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.requests.RestAction;

import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

/**
 * Discord's side, stood in by Mockito: interactions, members and channels whose replies, edits and
 * sends are recorded by a Reply, and the bot's listeners built as DiscordBot registers them.
 */
final class FakeDiscord {

    /**
     * Every fake user's getId returns this value, so tests look for it in embeds and in stored
     * staff names and data.
     */
    static final String USER_ID = "600000000000000006";

    private FakeDiscord() {
    }

    /** The listeners, built as DiscordBot.registerSlashCommands adds them to JDA. */
    static List<ListenerAdapter> listeners(ZenithMod plugin) {
        // Each call builds new instances of all twelve listeners for the given plugin.
        return List.of(new GetInfoSlashCommand(plugin), new HistoryDropdownHandler(plugin),
                new NotesSlashCommand(plugin), new AltsSlashCommand(plugin), new AltLimitSlashCommand(plugin),
                new KickSlashCommand(plugin), new CaseSlashCommand(plugin), new WarnSlashCommand(plugin),
                new MuteSlashCommand(plugin), new UnbanSlashCommand(plugin), new UnmuteSlashCommand(plugin),
                new BanSlashCommand(plugin));
    }

    /** Hands the event to every listener, as JDA does. */
    static void fire(List<ListenerAdapter> listeners, GenericEvent event) {
        // onEvent is called synchronously in list order, and each listener decides whether the
        // event concerns it. Any asynchronous work it starts finishes later, which is why Reply's
        // accessors wait.
        listeners.forEach(listener -> listener.onEvent(event));
    }

    /** Records what a mock and the RestActions it hands out are given; their builders return themselves. */
    static final class Reply implements Answer<Object> {
        /**
         * Copy-on-write lists let handler threads append while the test thread reads them, without
         * ConcurrentModificationException.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        final List<String> texts = new CopyOnWriteArrayList<>();
        final List<MessageEmbed> embeds = new CopyOnWriteArrayList<>();
        final List<ActionRow> rows = new CopyOnWriteArrayList<>();
        final List<Object> args = new CopyOnWriteArrayList<>();

        @Override
        public Object answer(InvocationOnMock invocation) throws Throwable {
            String method = invocation.getMethod().getName();
            calls.add(method);
            for (Object arg : invocation.getArguments()) {
                collect(method, arg);
            }
            // The return type decides what a chained call gets back.
            Class<?> type = invocation.getMethod().getReturnType();
            // If the mock is itself of the return type, as with builder methods that return their
            // own action, the same mock is returned so chained calls keep recording. Object is
            // excluded because every mock is an Object.
            if (type != Object.class && type.isInstance(invocation.getMock())) {
                return invocation.getMock();
            }
            // Actions and hooks become new mocks answered by this same Reply. This way, calls on
            // the action from deferReply, or on the hook (such as editOriginal), land in the same
            // lists.
            if (RestAction.class.isAssignableFrom(type) || type == InteractionHook.class) {
                return mock(type, this);
            }
            // Anything else gets Mockito's defaults: null, zero, false or empty collections. An
            // option that was never stubbed therefore reads as null.
            return RETURNS_DEFAULTS.answer(invocation);
        }

        /**
         * Arrays and collections are flattened, so varargs embeds and lists of rows are recorded
         * one by one.
         */
        private void collect(String method, Object arg) {
            if (arg instanceof Object[] array) {
                Arrays.stream(array).forEach(a -> collect(method, a));
            } else if (arg instanceof Collection<?> list) {
                list.forEach(a -> collect(method, a));
            } else if (arg instanceof MessageEmbed embed) {
                embeds.add(embed);
            } else if (arg instanceof ActionRow row) {
                rows.add(row);
            } else if (arg instanceof String text && method.matches("reply|editOriginal|sendMessage")) {
                texts.add(text);
            } else if (arg != null) {
                args.add(arg);
            }
        }

        /**
         * Returns the latest embed, so after an edit the edited version is read.
         */
        MessageEmbed embed() {
            await("an embed", () -> !embeds.isEmpty());
            return embeds.get(embeds.size() - 1);
        }

        ActionRow row() {
            await("an action row", () -> !rows.isEmpty());
            // Returns the first row recorded, unlike embed and text, which return the latest.
            return rows.get(0);
        }

        String text() {
            await("a text reply", () -> !texts.isEmpty());
            return texts.get(texts.size() - 1);
        }

        /**
         * On timeout the error is rethrown with the texts and embed titles recorded so far, to
         * show what the handler did send.
         */
        private void await(String what, java.util.function.BooleanSupplier condition) {
            try {
                TestServer.await(what, condition);
            } catch (AssertionError e) {
                throw new AssertionError("No " + what + "; texts " + texts + ", embeds "
                        + embeds.stream().map(MessageEmbed::getTitle).toList(), e);
            }
        }
    }

    /** A guild member (with its user) holding the given role ids. */
    static Member member(boolean administrator, String... roleIds) {
        // Every member shares the same user id and names, so only roles and administrator status
        // tell members apart.
        User user = mock(User.class);
        doReturn(USER_ID).when(user).getId();
        doReturn("t6mod").when(user).getName();
        doReturn("T6 Mod").when(user).getEffectiveName();
        doReturn("t6mod").when(user).getAsTag();
        // Each role id becomes a Role mock named "role" plus the id, e.g. "7001" becomes
        // "role7001".
        List<Role> roles = Arrays.stream(roleIds).map(id -> {
            Role role = mock(Role.class);
            doReturn(id).when(role).getId();
            doReturn("role" + id).when(role).getName();
            return role;
        }).toList();
        Member member = mock(Member.class);
        doReturn(user).when(member).getUser();
        doReturn(roles).when(member).getRoles();
        // Only the ADMINISTRATOR check is stubbed. Every other permission query gets the mock's
        // default, false.
        doReturn(administrator).when(member).hasPermission(Permission.ADMINISTRATOR);
        return member;
    }

    /** A slash command by the member, with option name/value pairs. */
    static SlashCommandInteractionEvent slash(Reply reply, Member member, String name, String sub, String... options) {
        // The Reply is the event's default answer, so reply, deferReply and their chained actions
        // are all recorded in it.
        SlashCommandInteractionEvent event = mock(SlashCommandInteractionEvent.class, reply);
        doReturn(name).when(event).getName();
        doReturn(sub).when(event).getSubcommandName();
        doReturn(member).when(event).getMember();
        doReturn(member.getUser()).when(event).getUser();
        // Options come as name/value pairs, and an odd count would index past the array.
        for (int i = 0; i < options.length; i += 2) {
            String value = options[i + 1];
            OptionMapping option = mock(OptionMapping.class);
            doReturn(value).when(option).getAsString();
            // Only values of up to nine digits, optionally negative, fit an int, so only these get
            // numeric stubs. "7001" reads as 7001 from getAsLong and getAsInt, while an 18-digit
            // id keeps only getAsString, and its numeric getters return Mockito's default 0.
            if (value.matches("-?\\d{1,9}")) {
                doReturn(Long.parseLong(value)).when(option).getAsLong();
                doReturn(Integer.parseInt(value)).when(option).getAsInt();
            }
            doReturn(option).when(event).getOption(options[i]);
        }
        return event;
    }

    static ButtonInteractionEvent button(Reply reply, String componentId) {
        // Only the component id is stubbed. The handler reads everything else from the id itself.
        ButtonInteractionEvent event = mock(ButtonInteractionEvent.class, reply);
        doReturn(componentId).when(event).getComponentId();
        return event;
    }

    static StringSelectInteractionEvent select(Reply reply, String componentId, String value) {
        // A selection holding exactly one chosen value.
        StringSelectInteractionEvent event = mock(StringSelectInteractionEvent.class, reply);
        doReturn(componentId).when(event).getComponentId();
        doReturn(List.of(value)).when(event).getValues();
        return event;
    }

    /** The value of the embed's first field of that name, or null. */
    static String field(MessageEmbed embed, String name) {
        // Returns null when the embed has no field of that name, which lets tests assert that a
        // field is absent.
        return embed.getFields().stream().filter(f -> name.equals(f.getName())).map(MessageEmbed.Field::getValue)
                .findFirst().orElse(null);
    }
}
