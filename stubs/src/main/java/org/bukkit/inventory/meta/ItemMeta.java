// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface ItemMeta {
    void displayName(Component displayName);

    Component displayName();

    void lore(List<? extends Component> lore);

    List<Component> lore();

    void setDisplayName(String name);

    String getDisplayName();

    void setLore(List<String> lore);

    List<String> getLore();
}
