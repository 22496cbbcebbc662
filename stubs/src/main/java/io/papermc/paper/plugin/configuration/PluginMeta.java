// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {
    String getName();

    String getVersion();

    String getDescription();

    List<String> getAuthors();

    String getWebsite();

    String getAPIVersion();

    String getMainClass();
}
