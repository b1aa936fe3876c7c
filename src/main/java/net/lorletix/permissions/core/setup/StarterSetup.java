package net.lorletix.permissions.core.setup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.TrackImpl;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Creates starter groups and tracks from {@code starter.yml}.
 *
 * <ul>
 *   <li>On the first start it is applied <b>exactly once</b> (a flag in the
 *       storage {@code meta} table), and not at all when the server already
 *       has groups other than the default group.</li>
 *   <li>Existing groups and tracks are skipped and reported back to the
 *       operator; only an existing default group without any nodes is
 *       filled.</li>
 * </ul>
 */
public final class StarterSetup {

    private static final String FLAG = "starter-applied";
    private static final String FILE = "starter.yml";

    private final ShadowPerms core;

    /** What a run did, for the operator-facing report. */
    public record Result(int groups, int tracks, int nodes, List<String> skipped) {
        public boolean isEmpty() {
            // Nodes are not counted here: a run that only filled groups with zero nodes still
            // counts as non-empty.
            return groups == 0 && tracks == 0;
        }
    }

    public StarterSetup(ShadowPerms core) {
        this.core = core;
    }

    /** The first-start fallback: create the starter hierarchy exactly once. */
    public void applyOnFirstStart() {
        if (!core.storage().isConnected()) {
            return;
        }
        if (core.storage().metaGet(FLAG) != null) {
            // Already applied or skipped on an earlier start.
            return;
        }
        if (hasRealGroups()) {
            // The server already has its own groups; leave them alone and
            // don't try again.
            core.storage().metaSet(FLAG, "skipped-existing-data");
            return;
        }
        Result result = apply();
        // No flag is set when nothing was created, for example when apply is false or the file is
        // missing, so the next start tries again.
        if (result.isEmpty()) {
            return;
        }
        core.storage().metaSet(FLAG, String.valueOf(System.currentTimeMillis()));
        core.logger().info("First start: created " + result.groups() + " group(s), "
                + result.tracks() + " track(s) and " + result.nodes()
                + " permission(s) from " + FILE + ".");
        core.logger().info("Put yourself at the top with: "
                + "/perm user <name> parent add founder");
    }

    /**
     * True when any group other than the configured default group exists.
     */
    private boolean hasRealGroups() {
        // Lowercased because group names are compared in lower case. A default group alone does
        // not count as existing data.
        String fallback = core.config().defaultGroup.toLowerCase(Locale.ROOT);
        for (GroupImpl group : core.holders().groups()) {
            if (!group.name().equals(fallback)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Apply {@code starter.yml}. Existing groups (except an empty default
     * group) and tracks are left untouched and named in the result, so the
     * operator can see exactly what was skipped.
     */
    public Result apply() {
        File file = new File(core.plugin().getDataFolder(), FILE);
        if (!file.isFile()) {
            // Copies the bundled default only when no file is present, so an operator's edits are
            // never overwritten.
            core.plugin().saveResource(FILE, false);
        }
        if (!file.isFile()) {
            core.logger().warning("Could not write " + FILE + "; no starter ranks created.");
            return new Result(0, 0, 0, List.of());
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Missing key defaults to true; setting apply to false turns seeding off but leaves the
        // flag unset.
        if (!yaml.getBoolean("apply", true)) {
            return new Result(0, 0, 0, List.of());
        }

        List<String> skipped = new ArrayList<>();
        int groups = 0;
        int nodes = 0;

        ConfigurationSection groupSection = yaml.getConfigurationSection("groups");
        if (groupSection != null) {
            for (String raw : groupSection.getKeys(false)) {
                String name = raw.toLowerCase(Locale.ROOT);
                ConfigurationSection body = groupSection.getConfigurationSection(raw);
                if (body == null) {
                    continue;
                }
                GroupImpl existing = core.holders().group(name);
                // An existing default group with no nodes yet is filled
                // instead of skipped.
                boolean isBareDefault = existing != null
                        && name.equals(core.config().defaultGroup.toLowerCase(Locale.ROOT))
                        && existing.nodes().isEmpty();
                if (existing != null && !isBareDefault) {
                    skipped.add(name);
                    continue;
                }
                GroupImpl group = existing != null ? existing : core.holders().createGroup(name);
                nodes += fill(group, body);
                groups++;
            }
        }

        int tracks = 0;
        ConfigurationSection trackSection = yaml.getConfigurationSection("tracks");
        if (trackSection != null) {
            for (String raw : trackSection.getKeys(false)) {
                String name = raw.toLowerCase(Locale.ROOT);
                // Existing tracks are never extended, only reported with a track: prefix to tell
                // them apart from groups.
                if (core.holders().track(name) != null) {
                    skipped.add("track:" + name);
                    continue;
                }
                TrackImpl track = core.holders().createTrack(name);
                for (String step : trackSection.getStringList(raw)) {
                    track.append(step.toLowerCase(Locale.ROOT));
                }
                track.save();
                tracks++;
            }
        }

        if (groups > 0 || tracks > 0) {
            // Refresh caches and let other nodes pick up the new groups and tracks.
            core.holders().invalidateAll();
            core.sync().publishAll();
        }
        return new Result(groups, tracks, nodes, skipped);
    }

    private int fill(GroupImpl group, ConfigurationSection body) {
        // Weight is always written, defaulting to 0, even on a filled default group.
        group.setWeight(body.getInt("weight", 0));
        String display = body.getString("display");
        if (display != null && !display.isEmpty()) {
            group.setDisplayName(display);
        }
        // Missing or empty prefix and suffix entries are left unset.
        String prefix = body.getString("prefix");
        if (prefix != null && !prefix.isEmpty()) {
            // Priority 100, no context and expiry 0 are used for every seeded prefix and suffix.
            group.setPrefix(100, prefix, ContextSet.empty(), 0);
        }
        String suffix = body.getString("suffix");
        if (suffix != null && !suffix.isEmpty()) {
            group.setSuffix(100, suffix, ContextSet.empty(), 0);
        }

        int count = 0;
        for (String parent : body.getStringList("parents")) {
            // The count includes only parents and nodes that were actually added, judging by the
            // boolean returned, so duplicates do not inflate the report.
            if (group.addParent(parent.toLowerCase(Locale.ROOT), ContextSet.empty(), 0)) {
                count++;
            }
        }
        for (String node : body.getStringList("permissions")) {
            if (node == null || node.isBlank()) {
                continue;
            }
            // Upgrade at seed time so the stored node is already the new name.
            String key = EssentialsNodeMigration.upgrade(node.trim().toLowerCase(Locale.ROOT));
            if (group.setNode(Node.permission(key))) {
                count++;
            }
        }
        group.save();
        return count;
    }
}
