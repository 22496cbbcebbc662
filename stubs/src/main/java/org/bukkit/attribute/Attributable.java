// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.attribute;

public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
