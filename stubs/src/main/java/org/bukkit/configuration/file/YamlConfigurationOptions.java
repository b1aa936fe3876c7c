/* Stand-in for the Paper/Bukkit API (not the real one): only the members ShadowPermissions and bStats call. */
package org.bukkit.configuration.file;

public final class YamlConfigurationOptions {
    private final YamlConfiguration owner;
    private boolean parseComments = true;
    private boolean copyDefaults;
    private String header;

    YamlConfigurationOptions(YamlConfiguration owner) {
        this.owner = owner;
    }

    public YamlConfigurationOptions pathSeparator(char separator) {
        owner.separator(separator);
        return this;
    }

    public boolean parseComments() {
        return parseComments;
    }

    public YamlConfigurationOptions parseComments(boolean value) {
        parseComments = value;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public String header() {
        return header;
    }

    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }
}
