// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

/** The one Sound implementation: a sound is just its key. */
public record StandInSound(NamespacedKey key) implements Sound {
    static final Map<NamespacedKey, Sound> KNOWN = new HashMap<>();

    static {
        for (String name : new String[] {"block.note_block.pling", "block.note_block.bell", "block.note_block.bass",
                "entity.experience_orb.pickup", "entity.player.levelup", "entity.villager.no", "ui.button.click"}) {
            NamespacedKey key = NamespacedKey.minecraft(name);
            KNOWN.put(key, new StandInSound(key));
        }
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
