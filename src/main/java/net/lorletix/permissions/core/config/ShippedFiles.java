/*
 * Saves each shipped file missing from the plugin folder, then ports every listed file to the
 * running version with one shared porter, and finally writes the porter's report. Saving comes
 * first, so a freshly saved file matches the bundled text and port only stores its snapshot.
 * Write, port and report failures are added to the caller's problems list instead of being thrown.
 */
package net.lorletix.permissions.core.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Saves the shipped YAML files that are missing from the plugin folder and brings
 * the existing ones to the running version with {@link ConfigPorter}.
 */
final class ShippedFiles {

    /** The files that are carried over to each new version. */
    static final List<String> PORTED = List.of(
            "config.yml", "lang/it_IT.yml", "lang/en_US.yml");

    /**
     * Explanations for settings that no longer exist, by dotted path.
     */
    static final Map<String, String> RETIRED_NOTES = Map.of(
            "language.prune-obsolete",
            "Removed in 1.0.3: the language files are now moved to each new version automatically. "
                    + "A message the plugin no longer uses disappears only if you had never "
                    + "changed it; if you had, it is listed in this file instead of being "
                    + "deleted silently. Your old files are in the backup folder. "
                    + "Nothing else to do.");

    private ShippedFiles() {
    }

    static void update(JavaPlugin plugin, List<String> problems) {
        var folder = plugin.getDataFolder();
        for (String name : PORTED) {
            // A file is saved only if the jar contains it; an existing file is never touched here.
            if (!new File(folder, name).exists() && plugin.getResource(name) != null) {
                try {
                    plugin.saveResource(name, false);
                } catch (IllegalArgumentException failed) {
                    problems.add("Could not write " + name + ": " + failed.getMessage());
                }
            }
        }

        var version = plugin.getPluginMeta().getVersion();
        // With no renames and no extra never-carried paths, every setting keeps its path, and only
        // config-version always takes the bundled value.
        var porter = new ConfigPorter(folder, plugin.getName(), version,
                Map.of(),
                RETIRED_NOTES,
                Set.of(),
                message -> plugin.getLogger().info(message));
        for (String name : PORTED) {
            try {
                // A resource missing from the jar reads as null, which port treats as nothing to
                // do; history supplies the earlier bundled texts used to guess what the user's
                // file started from.
                porter.port(name, read(plugin, name),
                        ConfigPorter.history(key -> read(plugin, key), name));
            } catch (IOException failed) {
                problems.add("Could not move " + name + " to version " + version + ": " + failed.getMessage());
            }
        }
        try {
            // This is called once, after all files are ported, because the porter collects issues
            // from every port call into one report.
            porter.writeReport();
        } catch (IOException failed) {
            problems.add("Could not write PORTING-" + version + ".txt: " + failed.getMessage());
        }
    }

    private static String read(JavaPlugin plugin, String resource) {
        try (var in = plugin.getResource(resource)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return null;
        }
    }
}
