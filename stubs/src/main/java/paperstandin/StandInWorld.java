// Part of the stand-in for the Paper server (not the real thing): the one world players stand in.
package paperstandin;

import org.bukkit.World;

public record StandInWorld(String name) implements World {
    @Override
    public String getName() {
        return name;
    }
}
