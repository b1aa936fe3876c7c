package net.lorletix.permissions.core.catalog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.core.task.Coalescer;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;

/**
 * Catalog of known permission nodes.
 * <p>
 * Two sources, kept distinct. <b>Declared</b> nodes come from every loaded
 * plugin's metadata plus whatever is registered in Bukkit's own permission
 * table. <b>Undeclared</b> nodes are ones reported through {@link #observe(String)}
 * that no scan surfaced.
 * <p>
 * Each entry records node, owner, description, default, and whether the node
 * is actually declared.
 */
public final class PermissionCatalog {

    /** A single known node. {@code declared} is false for runtime-observed-only nodes. */
    public record CatalogEntry(String node, String owner, String description,
                               PermissionDefault defaultValue, boolean declared) {
        /**
         * Only a trailing "*" counts, so "a.*" and "*" are wildcards but "a.*.b" is not.
         */
        public boolean isWildcard() {
            return node.endsWith("*");
        }
    }

    /** Hard cap on undeclared observations, so this set can't grow unbounded. */
    private static final int UNDECLARED_CAP = 20_000;

    private final ShadowPerms core;

    /** Sorted so prefix queries stay cheap. */
    private final ConcurrentSkipListMap<String, CatalogEntry> entries = new ConcurrentSkipListMap<>();

    private final Set<String> undeclared = ConcurrentHashMap.newKeySet();

    private volatile int pluginCount;

    /** Batches rescan requests so a burst of them results in one scan. */
    private final Coalescer rescan;

    public PermissionCatalog(ShadowPerms core) {
        this.core = core;
        // Rescans run on the global scheduler.
        this.rescan = new Coalescer(task -> core.tasks().global(task), this::scan);
    }

    /**
     * Rebuilds the catalog: every loaded plugin's declared permissions, then
     * anything else already in Bukkit's own permission table, then every node
     * observed at runtime.
     */
    public synchronized void scan() {
        if (!core.config().catalogEnabled) return;
        // Clearing before the refill lets a reader that is not synchronized see a partly rebuilt
        // catalog until this scan finishes.
        entries.clear();
        Set<String> plugins = new LinkedHashSet<>();

        // 1) Plugin metadata first — these carry descriptions and defaults.
        for (Plugin plugin : core.plugin().getServer().getPluginManager().getPlugins()) {
            String owner = plugin.getName();
            List<Permission> declared = plugin.getPluginMeta().getPermissions();
            if (declared == null || declared.isEmpty()) continue;
            plugins.add(owner);
            for (Permission permission : declared) {
                put(permission, owner);
            }
        }

        // 2) Whatever Bukkit has registered beyond that. A node already added
        //    from plugin metadata is not overwritten.
        for (Permission permission : core.plugin().getServer().getPluginManager().getPermissions()) {
            String node = permission.getName().toLowerCase(Locale.ROOT);
            // The key is lowercased before the check, so a Bukkit permission differing only in
            // case from a metadata node never replaces the metadata entry.
            if (!entries.containsKey(node)) put(permission, ownerOf(node));
        }

        // 3) Keep everything ever observed at runtime, even if the scan above
        //    didn't surface it.
        for (String node : undeclared) {
            // Runtime-only entries carry an empty description and a null default, so callers that
            // read defaultValue must allow for null.
            entries.putIfAbsent(node, new CatalogEntry(node, ownerOf(node), "", null, false));
        }

        // Only plugins that declared at least one permission are counted, because plugins with no
        // permissions are skipped before being added.
        pluginCount = plugins.size();
    }

    /** Queue a re-scan on the global scheduler; a burst of requests coalesces into one scan. */
    public void scanSoon() {
        if (core.plugin().isEnabled()) rescan.request();
    }

    private void put(Permission permission, String owner) {
        String node = permission.getName().toLowerCase(Locale.ROOT);
        entries.put(node, new CatalogEntry(node, owner,
                permission.getDescription() == null ? "" : permission.getDescription(),
                permission.getDefault(), true));
    }

    /** Best-effort owner derivation from the node's first segment. */
    private String ownerOf(String node) {
        int dot = node.indexOf('.');
        // For "essentials.home.other" the prefix is "essentials", and a node with no dot is used
        // whole as its prefix.
        String prefix = dot < 0 ? node : node.substring(0, dot);
        for (Plugin plugin : core.plugin().getServer().getPluginManager().getPlugins()) {
            if (plugin.getName().equalsIgnoreCase(prefix)) return plugin.getName();
        }
        // A node starting with a dot gives an empty prefix, and "?" is used for it so the owner is
        // never blank.
        return prefix.isEmpty() ? "?" : prefix;
    }

    /**
     * Records a checked node that the scan didn't catch. Capped so this set
     * can't grow unbounded.
     */
    public void observe(String node) {
        if (!core.config().catalogIncludeUndeclared) return;
        // The size check and the add are separate steps, so concurrent callers can push the set
        // slightly past the cap.
        if (undeclared.size() >= UNDECLARED_CAP) return;
        // Keys are lowercased only when a scan writes them, and this lookup uses the node as
        // given, so a mixed-case node that is already catalogued can still be recorded here.
        if (entries.containsKey(node)) return; // already known, not an observation
        undeclared.add(node);
    }

    /** Folds accumulated observations into the catalog. */
    public synchronized void absorbObserved() {
        // Observations are not cleared after being folded in, so a later scan puts them back as
        // well.
        if (undeclared.isEmpty()) return;
        for (String node : undeclared) {
            entries.putIfAbsent(node, new CatalogEntry(node, ownerOf(node), "", null, false));
        }
    }

    public int size() {
        return entries.size();
    }

    public int pluginCount() {
        // Whichever is larger: plugins seen by the last scan or distinct owners present.
        return Math.max(pluginCount, owners().size());
    }

    public CatalogEntry get(String node) {
        return entries.get(node.toLowerCase(Locale.ROOT));
    }

    /** Nodes containing {@code query}, ordered prefix-then-shorter-then-alphabetical. */
    public List<CatalogEntry> search(String query, int limit) {
        String needle = query.toLowerCase(Locale.ROOT);
        List<CatalogEntry> matches = new ArrayList<>();
        for (CatalogEntry entry : entries.values()) {
            if (entry.node().contains(needle)
                    || entry.description().toLowerCase(Locale.ROOT).contains(needle)
                    || entry.owner().toLowerCase(Locale.ROOT).contains(needle)) {
                matches.add(entry);
            }
        }
        // Searching for "fly" ranks "fly.speed" before "admin.fly" because it starts with the
        // query, and shorter nodes come next; the alphabetical tie-break keeps the order stable.
        matches.sort(Comparator
                .comparingInt((CatalogEntry entry) -> entry.node().startsWith(needle) ? 0 : 1)
                .thenComparingInt(entry -> entry.node().length())
                .thenComparing(CatalogEntry::node));
        // The returned list is a view backed by matches and is not copied.
        return matches.size() > limit ? matches.subList(0, limit) : matches;
    }

    /** Nodes starting with {@code prefix}, alphabetical. */
    public List<String> startingWith(String prefix, int limit) {
        String needle = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        // tailMap begins at the first key that is at or after the prefix, and every key that
        // starts with the prefix sorts together, so the first miss ends the run.
        for (String node : entries.tailMap(needle).keySet()) {
            if (!node.startsWith(needle)) break;
            out.add(node);
            if (out.size() >= limit) break;
        }
        return out;
    }

    /** Every entry contributed by one plugin (case-insensitive). */
    public List<CatalogEntry> byOwner(String owner) {
        List<CatalogEntry> out = new ArrayList<>();
        for (CatalogEntry entry : entries.values()) {
            if (entry.owner().equalsIgnoreCase(owner)) out.add(entry);
        }
        return out;
    }

    /** Owner -> node count, largest first. */
    public Map<String, Integer> owners() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (CatalogEntry entry : entries.values()) {
            counts.merge(entry.owner(), 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey()));
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : sorted) {
            out.put(entry.getKey(), entry.getValue());
        }
        return out;
    }

    /**
     * Distinct entries one level below {@code prefix}: leaf nodes in full,
     * deeper nodes as their next dotted prefix (ending in the dot).
     */
    public List<String> childrenOf(String prefix) {
        String needle = prefix.toLowerCase(Locale.ROOT);
        Set<String> children = new LinkedHashSet<>();
        for (String node : entries.tailMap(needle).keySet()) {
            if (!node.startsWith(needle)) break;
            // A prefix that does not end in a dot still works, but then the child segment is
            // measured from partway through a node name.
            String rest = node.substring(needle.length());
            int dot = rest.indexOf('.');
            // With prefix "a." the key "a.b.c" gives "a.b." and the key "a.d" gives "a.d"; the set
            // drops duplicate branches.
            children.add(dot < 0 ? node : node.substring(0, needle.length() + dot + 1));
        }
        return new ArrayList<>(children);
    }
}
