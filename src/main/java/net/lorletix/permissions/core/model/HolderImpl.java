package net.lorletix.permissions.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.permissions.api.event.ShadowNodeChangeEvent;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.api.model.NodeType;
import net.lorletix.permissions.api.model.PermissionHolder;

/**
 * Node storage for permission holders, including context-filtered bulk node edits.
 */
public abstract class HolderImpl implements PermissionHolder {

    /**
     * Maps each node to itself so that lookups, replacements and removals by an equal node
     * read and write the full stored row.
     */
    protected final ConcurrentHashMap<Node, Node> nodes =
            new ConcurrentHashMap<>();
    /**
     * Set by every markChanged; cleared only by replaceNodesSilently or clearDirty, not by
     * loadNode.
     */
    private volatile boolean dirty;

    /** Called by subclasses after every mutation (invalidate caches, schedule persistence). */
    protected abstract void onChanged();

    // ---- Nodes -------------------------------------------------------------

    @Override
    public Set<Node> nodes() {
        // Expiry is judged once per call against a single timestamp, so one result never mixes two
        // clocks.
        long now = System.currentTimeMillis();
        Set<Node> out = new LinkedHashSet<>();
        for (Node n : nodes.values()) if (!n.hasExpired(now)) out.add(n);
        return out;
    }

    /** All stored rows, including expired. */
    public Set<Node> rawNodes() { return Set.copyOf(nodes.values()); }

    @Override
    public Set<Node> nodes(NodeType type) {
        long now = System.currentTimeMillis();
        Set<Node> out = new LinkedHashSet<>();
        for (Node n : nodes.values()) {
            if (!n.hasExpired(now) && n.type() == type) out.add(n);
        }
        return out;
    }

    @Override
    public Set<Node> applicableNodes(ContextSet situation) {
        long now = System.currentTimeMillis();
        Set<Node> out = new LinkedHashSet<>();
        for (Node n : nodes.values()) {
            if (!n.hasExpired(now) && n.contexts().isSatisfiedBy(situation)) out.add(n);
        }
        return out;
    }

    @Override
    public Optional<Node> node(String key, ContextSet contexts) {
        // Only equality matters for the probe; the value true and expiry 0 are placeholders, and
        // the stored row comes back from the map.
        Node n = nodes.get(new Node(key, true, contexts, 0));
        return n == null || n.hasExpired(System.currentTimeMillis()) ? Optional.empty() : Optional.of(n);
    }

    @Override
    public boolean hasNode(String key, ContextSet contexts) {
        return node(key, contexts).isPresent();
    }

    /** The API's edit: asks the node change event first, and a cancel skips it. */
    @Override
    public boolean setNode(Node node) {
        ShadowNodeChangeEvent.Action action = nodes.containsKey(node) ? ShadowNodeChangeEvent.Action.REPLACE
                : ShadowNodeChangeEvent.Action.ADD;
        return !frozen() && store().allows(new ShadowNodeChangeEvent(this, node, action, null)) && putNode(node);
    }

    /** Sets the node without the event, for edits that asked it already or that no one makes by hand. */
    public boolean putNode(Node node) {
        if (frozen()) return false;
        // The returned value counts as changed when it is new or its value or expiry differs;
        // re-putting an identical row returns false and fires no save or invalidation.
        Node prev = nodes.put(node, node);
        boolean changed = prev == null
                || prev.value() != node.value() || prev.expiry() != node.expiry();
        if (changed) markChanged();
        return changed;
    }

    /** Store a node loaded from persistence without marking the holder changed. */
    public void loadNode(Node node) {
        nodes.put(node, node);
    }

    /**
     * Replaces all nodes with the given ones without calling onChanged() (same contract as
     * loadNode), and clears the dirty flag: the values just came from persistence.
     */
    public void replaceNodesSilently(Iterable<Node> fresh) {
        // drop keys no longer present, then put every fresh row — keys in both sets
        // stay present throughout (no absence window).
        Map<Node, Node> freshRows = new HashMap<>();
        // Duplicate equal rows in fresh collapse to the last one given.
        for (Node n : fresh) freshRows.put(n, n);
        // Retaining before putting means a key present in both sets is never absent from the map,
        // so concurrent readers never see it vanish.
        nodes.keySet().retainAll(freshRows.keySet());
        nodes.putAll(freshRows);
        dirty = false;
    }

    /** The API's removal: asks the node change event first, and a cancel skips it. */
    @Override
    public boolean unsetNode(String key, ContextSet contexts) {
        Node existing = nodes.get(new Node(key, true, contexts, 0));
        return existing != null && !frozen()
                && store().allows(new ShadowNodeChangeEvent(this, existing, ShadowNodeChangeEvent.Action.REMOVE, null))
                && dropNode(key, contexts);
    }

    /** Removes the node without the event, as {@link #putNode} sets one. */
    public boolean dropNode(String key, ContextSet contexts) {
        if (frozen()) return false;
        Node removed = nodes.remove(new Node(key, true, contexts, 0));
        if (removed != null) { markChanged(); return true; }
        return false;
    }

    /** Remove the stored node equal to the given one. */
    public boolean removeNode(Node node) {
        boolean removed = nodes.remove(node) != null;
        if (removed) markChanged();
        return removed;
    }

    @Override
    public int clearNodes() {
        if (frozen()) return 0;
        // The count is taken before clear, so it includes expired rows.
        int n = nodes.size();
        if (n > 0) { nodes.clear(); markChanged(); }
        return n;
    }

    @Override
    public int clearNodes(NodeType type) {
        if (frozen()) return 0;
        int removed = 0;
        // Iterates over a copy so removal from the live map during the loop is safe.
        for (Node n : List.copyOf(nodes.keySet())) {
            if (n.type() == type) { nodes.remove(n); removed++; }
        }
        if (removed > 0) markChanged();
        return removed;
    }

    /**
     * Bulk-remove nodes matching an exact context set and/or node type (null matches any).
     * Returns the count removed (0 = no-op, no dirty/invalidation).
     */
    public int clearNodes(NodeType type, ContextSet contexts) {
        int removed = 0;
        for (Node n : List.copyOf(nodes.keySet())) {
            if (type != null && n.type() != type) continue;
            if (contexts != null && !n.contexts().equals(contexts)) continue;
            nodes.remove(n);
            removed++;
        }
        if (removed > 0) markChanged();
        return removed;
    }

    // ---- Parents -----------------------------------------

    @Override
    public Set<String> parents() {
        Set<String> out = new LinkedHashSet<>();
        for (Node n : nodes(NodeType.INHERITANCE)) {
            // Only nodes with value true count as parents; negated inheritance nodes are skipped.
            if (n.value()) out.add(n.inheritedGroup());
        }
        return out;
    }

    /** Parent nodes (with their full contexts) applicable in a situation. */
    public List<Node> parentNodes(ContextSet situation) {
        List<Node> out = new ArrayList<>();
        for (Node n : applicableNodes(situation)) {
            if (n.type() == NodeType.INHERITANCE && n.value()) out.add(n);
        }
        return out;
    }

    @Override
    public boolean addParent(String group, ContextSet contexts, long expiry) {
        return putNode(Node.builder("group." + group.toLowerCase(Locale.ROOT))
                .value(true).contexts(contexts).expiry(expiry).build());
    }

    @Override
    public boolean removeParent(String group, ContextSet contexts) {
        return dropNode("group." + group.toLowerCase(Locale.ROOT), contexts);
    }

    /** Remove the inheritance node for this parent in ANY context. */
    public boolean clearParentEverywhere(String group) {
        String key = "group." + group.toLowerCase(Locale.ROOT);
        boolean removed = false;
        for (Node n : List.copyOf(nodes.keySet())) {
            if (n.key().equals(key)) { nodes.remove(n); removed = true; }
        }
        if (removed) markChanged();
        return removed;
    }

    /**
     * Retargets inheritance nodes from one group to another, keeping their contexts and
     * expiry. Returns true if any node changed.
     */
    public boolean renameParent(String from, String to) {
        String fromKey = "group." + from.toLowerCase(Locale.ROOT);
        String toKey = "group." + to.toLowerCase(Locale.ROOT);
        boolean changed = false;
        // The full row is taken from remove so its contexts and expiry carry over to the new key.
        for (Node n : List.copyOf(nodes.keySet())) {
            if (!n.key().equals(fromKey)) continue;
            Node full = nodes.remove(n);
            if (full != null) {
                // If toKey already exists in the same contexts, that row is replaced by the
                // retargeted one.
                Node retargeted = full.toBuilder().key(toKey).build();
                nodes.put(retargeted, retargeted);
                changed = true;
            }
        }
        if (changed) markChanged();
        return changed;
    }

    // ---- Own meta / prefix / suffix ---------------------------------------

    /** Own (non-inherited) meta value for key, first anywhere. */
    @Override
    public Optional<String> ownMeta(String key) {
        String wanted = key.toLowerCase(Locale.ROOT);
        // Expired rows are already filtered out; the first match wins, whatever its contexts, and
        // iteration order is not defined.
        for (Node n : nodes(NodeType.META)) {
            if (n.value() && n.metaKey().equals(wanted)) return Optional.of(n.metaValue());
        }
        return Optional.empty();
    }

    @Override
    public boolean setMeta(String key, String value, ContextSet contexts, long expiry) {
        // Clears every value for this key in exactly these contexts first, because the value is
        // part of the node key, so "meta.k.a" and "meta.k.b" would otherwise coexist.
        unsetMeta(key, contexts); // one value per key per context
        // Only the key is lower-cased; the value keeps its case.
        return putNode(Node.builder("meta." + key.toLowerCase(Locale.ROOT) + "." + value)
                .value(true).contexts(contexts).expiry(expiry).build());
    }

    @Override
    public boolean unsetMeta(String key, ContextSet contexts) {
        if (frozen()) return false;
        String wanted = key.toLowerCase(Locale.ROOT);
        boolean removed = false;
        for (Node n : List.copyOf(nodes.keySet())) {
            if (n.type() == NodeType.META && n.metaKey().equals(wanted)
                    && n.contexts().equals(contexts)) {
                nodes.remove(n);
                removed = true;
            }
        }
        if (removed) markChanged();
        return removed;
    }

    @Override
    public boolean setPrefix(int priority, String value, ContextSet contexts, long expiry) {
        // Several values may share one priority and contexts, since the value is part of the key.
        return putNode(Node.builder("prefix." + priority + "." + value)
                .value(true).contexts(contexts).expiry(expiry).build());
    }

    @Override
    public boolean setSuffix(int priority, String value, ContextSet contexts, long expiry) {
        return putNode(Node.builder("suffix." + priority + "." + value)
                .value(true).contexts(contexts).expiry(expiry).build());
    }

    /** Remove prefix/suffix nodes with a given priority (null = any) in an exact context. */
    public boolean removeMetaPrefixed(NodeType type, Integer priority, ContextSet contexts) {
        boolean removed = false;
        for (Node n : List.copyOf(nodes.keySet())) {
            if (n.type() != type || !n.contexts().equals(contexts)) continue;
            // Rows with no priority map to Integer.MIN_VALUE, so they only match a priority
            // argument of MIN_VALUE.
            if (priority != null && n.metaPriority().orElse(Integer.MIN_VALUE) != priority.intValue()) continue;
            nodes.remove(n);
            removed = true;
        }
        if (removed) markChanged();
        return removed;
    }

    /** Highest-priority own (non-inherited) prefix, "" when none. */
    @Override
    public String ownPrefix() {
        return highestMeta(NodeType.PREFIX);
    }

    @Override
    public String ownSuffix() {
        return highestMeta(NodeType.SUFFIX);
    }

    private String highestMeta(NodeType type) {
        String best = "";
        // A strict > keeps the first of equal priorities. A prefix with no priority counts as 0,
        // so it loses to priority 1 and beats -1.
        int bestPriority = Integer.MIN_VALUE;
        for (Node n : nodes(type)) {
            if (!n.value()) continue;
            int priority = n.metaPriority().orElse(0);
            if (priority > bestPriority) {
                bestPriority = priority;
                best = n.metaValue();
            }
        }
        return best;
    }

    // ---- Dirty / persistence hooks -----------------------------------------

    /** In safe mode the store takes no changes, so the API's edits are refused here. */
    private boolean frozen() {
        return !store().writable();
    }

    /** The store this holder belongs to. */
    protected abstract HolderStore store();

    protected void markChanged() {
        dirty = true;
        onChanged();
    }

    public boolean isDirty() { return dirty; }
    public void clearDirty() { dirty = false; }

    @Override
    public CompletableFuture<Void> save() { return CompletableFuture.completedFuture(null); }
}
