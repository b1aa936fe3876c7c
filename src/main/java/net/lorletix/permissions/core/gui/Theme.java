/*
 * Maps every GUI icon name, such as "common.back" or "holder.prefix", to a Bukkit Material,
 * starting from the built-in table in DEFAULTS. reload() walks that table once and looks up each
 * name in config.guiIcons, storing either the configured material or the default in the resolved
 * map. icon() reads that map. If a name is missing from it, for example before the first reload()
 * or while a reload is running, icon() falls back to DEFAULTS and then to stone. Config entries
 * whose names are not in DEFAULTS are never read. groupIcon() checks config.guiGroupColors first
 * and otherwise uses the "groups.entry" icons.
 */
package net.lorletix.permissions.core.gui;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.lorletix.permissions.core.config.Config;

import org.bukkit.Material;

/**
 * Resolves the icon of every GUI button from config.yml. Defaults live here
 * and are used on any unknown or malformed setting; an invalid material never
 * breaks a menu, only that one icon, and says so in the console.
 */
public final class Theme {

    /**
     * Insertion order is kept, so reload() and keys() go through the names in the order they are
     * declared below. The table is only filled by the static initializer, through def().
     */
    private static final Map<String, Material> DEFAULTS = new LinkedHashMap<>();

    /**
     * Only called from the static block. Declaring a name a second time would replace its earlier
     * material.
     */
    private static void def(String key, Material material) {
        DEFAULTS.put(key, material);
    }

    static {
        // common.*
        def("common.back", Material.ARROW);
        def("common.close", Material.BARRIER);
        def("common.page-previous", Material.SPECTRAL_ARROW);
        def("common.page-next", Material.SPECTRAL_ARROW);
        def("common.search", Material.OAK_SIGN);
        def("common.filler", Material.GRAY_STAINED_GLASS_PANE);
        def("common.loading", Material.CLOCK);
        def("common.empty", Material.BARRIER);
        def("common.locked", Material.IRON_BARS);
        def("common.manual-input", Material.WRITABLE_BOOK);
        def("common.apply", Material.EMERALD);
        def("common.create", Material.NETHER_STAR);
        def("common.delete", Material.BARRIER);
        def("common.question", Material.PAPER);
        def("common.confirm-yes", Material.LIME_CONCRETE);
        def("common.confirm-no", Material.RED_CONCRETE);
        def("common.reset", Material.BARRIER);
        def("common.sort", Material.COMPARATOR);
        def("common.filter", Material.HOPPER);

        // main.*
        def("main.groups", Material.ENCHANTED_BOOK);
        def("main.users", Material.PLAYER_HEAD);
        def("main.tracks", Material.RAIL);
        def("main.catalog", Material.COMPASS);
        def("main.operators", Material.NETHERITE_HELMET);
        def("main.status", Material.BEACON);
        def("main.audit", Material.CLOCK);

        // groups.*
        def("groups.entry", Material.WHITE_WOOL);
        def("groups.entry-owned", Material.LIME_DYE);
        def("groups.entry-default", Material.LIGHT_GRAY_WOOL);

        // holder.*
        def("holder.displayname", Material.NAME_TAG);
        def("holder.weight", Material.COMPARATOR);
        def("holder.primary-group", Material.GOLDEN_HELMET);
        def("holder.prefix", Material.WHITE_BANNER);
        def("holder.suffix", Material.YELLOW_BANNER);
        def("holder.permissions", Material.CHEST);
        def("holder.parents", Material.IRON_CHAIN);
        def("holder.meta", Material.BOOK);
        def("holder.members", Material.PLAYER_HEAD);
        def("holder.duplicate", Material.BARREL);
        def("holder.delete", Material.BARRIER);
        def("holder.tracks", Material.RAIL);
        def("holder.resolved", Material.WRITABLE_BOOK);
        def("holder.clone-from", Material.ENDER_PEARL);
        def("holder.clear", Material.TNT);

        // nodes.* and node editor
        def("nodes.granted", Material.LIME_STAINED_GLASS_PANE);
        def("nodes.denied", Material.RED_STAINED_GLASS_PANE);
        def("nodes.temporary", Material.CLOCK);
        def("nodes.inherited", Material.LIME_DYE);
        def("nodes.inherited-denied", Material.RED_DYE);
        def("nodes.add-catalog", Material.COMPASS);
        def("nodes.add-parent", Material.IRON_CHAIN);
        def("node-editor.node", Material.PAPER);
        def("node-editor.value-allow", Material.LIME_DYE);
        def("node-editor.value-deny", Material.RED_DYE);
        def("node-editor.context", Material.FILLED_MAP);
        def("node-editor.expiry", Material.CLOCK);
        def("node-editor.save", Material.EMERALD);

        // context.* and duration.*
        def("context.current", Material.FILLED_MAP);
        def("context.world-on", Material.LIME_WOOL);
        def("context.world-off", Material.GRAY_WOOL);
        def("context.gamemode-on", Material.LIME_DYE);
        def("context.gamemode-off", Material.LIGHT_GRAY_DYE);
        def("context.custom-on", Material.LIME_CANDLE);
        def("context.custom-off", Material.CANDLE);
        def("context.here", Material.ENDER_PEARL);
        def("context.global", Material.BEACON);
        def("duration.current", Material.CLOCK);
        def("duration.preset", Material.SUNFLOWER);
        def("duration.permanent", Material.BEDROCK);

        // catalog.* and tracks.*
        def("catalog.owner", Material.BOOKSHELF);
        def("catalog.node-declared", Material.PAPER);
        def("catalog.node-observed", Material.MAP);
        def("catalog.node-granted", Material.LIME_STAINED_GLASS_PANE);
        def("catalog.node-denied", Material.RED_STAINED_GLASS_PANE);
        def("catalog.node-inherited", Material.LIME_DYE);
        def("catalog.node-inherited-denied", Material.RED_DYE);
        def("tracks.entry", Material.RAIL);
        def("track-editor.entry", Material.LADDER);

        // status.*, audit.*, ops.*
        def("status.storage-ok", Material.LIME_CONCRETE);
        def("status.storage-down", Material.RED_CONCRETE);
        def("status.data", Material.CHEST);
        def("status.engine", Material.REDSTONE_TORCH);
        def("status.catalog", Material.COMPASS);
        def("status.hooks", Material.LEVER);
        def("status.suite", Material.ENDER_CHEST);
        def("status.languages", Material.BOOK);
        def("audit.undoable", Material.PAPER);
        def("audit.final", Material.MAP);
        def("ops.tab-operators", Material.NETHERITE_HELMET);
        def("ops.tab-players", Material.LEATHER_HELMET);
        def("ops.mode-safe", Material.LIME_DYE);
        def("ops.mode-risky", Material.REDSTONE_TORCH);
    }

    private final Config config;
    private final Logger logger;
    /**
     * Rebuilt by reload() and read by icon(). Every value stored here is non-null: it is either a
     * DEFAULTS value or a material that passed the null check. A ConcurrentHashMap would reject a
     * null value anyway.
     */
    private final Map<String, Material> resolved = new ConcurrentHashMap<>();

    public Theme(Config config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    /** (Re)builds the icon table from the current configuration. */
    public void reload() {
        // Between this clear and the matching put, a concurrent icon() call finds no entry for
        // that name and gets the built-in default, so it never sees a half-built value.
        resolved.clear();
        int bad = 0;
        for (Map.Entry<String, Material> entry : DEFAULTS.entrySet()) {
            String configured = config.guiIcons.get(entry.getKey());
            // A missing or blank setting quietly keeps the default and is not counted as a bad
            // entry.
            if (configured == null || configured.isBlank()) {
                resolved.put(entry.getKey(), entry.getValue());
                continue;
            }
            // Upper-cases with Locale.ROOT, so "lime_dye" becomes "LIME_DYE" no matter what the
            // server's locale is. matchMaterial returns null for names it does not know.
            Material material = Material.matchMaterial(configured.toUpperCase(Locale.ROOT));
            // Air counts as invalid just like an unknown name. Each such entry gets its own
            // warning, keeps its default and adds one to the count.
            if (material == null || material.isAir()) {
                logger.warning("gui.icons." + entry.getKey() + ": \"" + configured
                        + "\" is not a valid material; using " + entry.getValue() + ".");
                resolved.put(entry.getKey(), entry.getValue());
                bad++;
            } else {
                resolved.put(entry.getKey(), material);
            }
        }
        // A single summary line after the loop, printed only when at least one setting was
        // rejected.
        if (bad > 0) {
            logger.warning(bad + " icon(s) in config.yml could not be resolved. "
                    + "The menus still work; only those icons fell back to their default.");
        }
    }

    /**
     * Looks up the configured icon first, then the built-in default. A name that is in neither
     * gives stone, and the warning is logged again on every such call.
     */
    public Material icon(String key) {
        Material material = resolved.get(key);
        if (material != null) return material;
        Material fallback = DEFAULTS.get(key);
        if (fallback == null) {
            logger.warning("Unknown theme icon \"" + key + "\"; using stone.");
            return Material.STONE;
        }
        return fallback;
    }

    /** Convenience for on/off pairs such as the context toggles. */
    public Material icon(boolean condition, String whenTrue, String whenFalse) {
        // For example, icon(true, "context.world-on", "context.world-off") resolves
        // "context.world-on".
        return icon(condition ? whenTrue : whenFalse);
    }

    /** Icon for a group entry: configured per-group color, or the theme default. */
    public Material groupIcon(String groupName, boolean isDefault) {
        // The group name is lower-cased before the lookup, so "Admin" reads the "admin" key; keys
        // in the config therefore need to be lower case to match. The result is not cached, so an
        // invalid value logs its warning every time the icon is built.
        String configured = config.guiGroupColors.get(groupName.toLowerCase(Locale.ROOT));
        if (configured != null && !configured.isBlank()) {
            Material material = Material.matchMaterial(configured.toUpperCase(Locale.ROOT));
            if (material != null && !material.isAir()) return material;
            logger.warning("gui.group-colors." + groupName + ": \"" + configured
                    + "\" is not a valid material; using the default entry icon.");
        }
        // Used when no per-group material is set or the configured one is rejected. Default groups
        // get a different icon from the others.
        return icon(isDefault ? "groups.entry-default" : "groups.entry");
    }

    /**
     * A read-only view of the built-in names in declaration order. It does not depend on the
     * config.
     */
    public static Set<String> keys() {
        return Collections.unmodifiableSet(DEFAULTS.keySet());
    }
}
