// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    List<MetadataValue> getMetadata(String metadataKey);
}
