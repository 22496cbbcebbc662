// Part of the stand-in for the Paper server (not the real thing): the console sender; everything it is sent is printed.
package paperstandin;

import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

public final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.out(StandInServer.strip(message));
    }

    @Override
    public void sendMessage(Component message) {
        server.out(StandInServer.plain(message));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }
}
