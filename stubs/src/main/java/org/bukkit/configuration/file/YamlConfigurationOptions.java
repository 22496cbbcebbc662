// Stand-in for the Paper API (not the real thing): only the members the plug-in and its libraries use.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    public String header() {
        return header;
    }

    /** Comment lines written at the top of the saved file. */
    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** True: save() writes the defaults too, where this configuration has no value. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
