// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);

    boolean isOp();

    void setOp(boolean value);
}
