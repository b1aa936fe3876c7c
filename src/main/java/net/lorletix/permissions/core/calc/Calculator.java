package net.lorletix.permissions.core.calc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.api.model.NodeType;
import net.lorletix.permissions.core.config.Config;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.HolderImpl;
import net.lorletix.permissions.core.model.HolderStore;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.core.text.Text;

/**
 * Computes {@link CachedData} for a holder. The fold works in two passes: the
 * inheritance chain is collected breadth-first, and the groups are then
 * replayed in ascending weight order so that heavier groups override lighter
 * ones. The holder itself is applied last.
 */
public final class Calculator {

    private final Config config;
    private final HolderStore store;
    private final Logger logger;

    // report each bad relation only once until the diagnostics are reset, not on every rebuild
    private final Set<String> reportedMissing = ConcurrentHashMap.newKeySet();
    private final Set<String> reportedCycles = ConcurrentHashMap.newKeySet();

    public Calculator(Config config, HolderStore store, Logger logger) {
        this.config = config;
        this.store = store;
        this.logger = logger;
    }

    /**
     * Builds the full data for {@code holder} under {@code situation}.
     */
    public CachedData build(HolderImpl holder, ContextSet situation) {
        return build(holder, situation, true, false);
    }

    /**
     * As {@link #build(HolderImpl, ContextSet)}, with or without the inherited groups and with or
     * without nodes that have expired.
     */
    public CachedData build(HolderImpl holder, ContextSet situation, boolean inherit, boolean includeExpired) {
        List<Contributor> chain = buildChain(holder, situation, includeExpired);
        if (!inherit) {
            chain = chain.subList(chain.size() - 1, chain.size());
        }

        Map<String, CachedData.Resolution> permissions = new HashMap<>();
        Map<String, CachedData.Resolution> wildcards = new HashMap<>();
        Map<String, MetaCandidate> metaWinners = new LinkedHashMap<>();
        List<ResolvedMeta.PrioritizedValue> prefixStack = new ArrayList<>();
        List<ResolvedMeta.PrioritizedValue> suffixStack = new ArrayList<>();
        Set<String> inherited = new LinkedHashSet<>();

        for (Contributor contributor : chain) {
            if (contributor.holder instanceof GroupImpl group) inherited.add(group.name());
            applyContributor(contributor, situation, includeExpired, permissions, wildcards, metaWinners, prefixStack, suffixStack);
        }
        if (!inherit) {
            // The holder's own groups are its direct parents.
            parentNodes(holder, situation, includeExpired).forEach(parent -> inherited.add(parent.inheritedGroup()));
        }

        Map<String, String> metaValues = new LinkedHashMap<>();
        for (Map.Entry<String, MetaCandidate> e : metaWinners.entrySet()) {
            metaValues.put(e.getKey(), e.getValue().value);
        }

        // stacks: highest priority first; on ties the higher weight wins
        // (a user's own values count as the highest weight)
        Comparator<ResolvedMeta.PrioritizedValue> order =
                Comparator.comparingInt(ResolvedMeta.PrioritizedValue::priority).reversed()
                        .thenComparing(Comparator.comparingInt(ResolvedMeta.PrioritizedValue::weight).reversed());
        prefixStack.sort(order);
        suffixStack.sort(order);

        String prefix = joinMeta(prefixStack, config.prefixFormat, false);
        String suffix = joinMeta(suffixStack, config.suffixFormat, true);

        return new CachedData(
                Map.copyOf(permissions),
                Map.copyOf(wildcards),
                new ResolvedMeta(prefix, suffix, Map.copyOf(metaValues), List.copyOf(prefixStack), List.copyOf(suffixStack)),
                Set.copyOf(inherited),
                config.wildcardMode == Config.WildcardMode.SHALLOW);
    }

    /**
     * Breadth-first collection of all contributing groups, sorted by weight.
     * Cycles and unknown group names are skipped (with one warning).
     */
    private List<Contributor> buildChain(HolderImpl holder, ContextSet situation, boolean includeExpired) {
        Set<String> visited = new LinkedHashSet<>();
        Deque<Step> queue = new ArrayDeque<>();
        // A group building its own data marks itself visited so a parent pointing back to it is
        // not applied twice.
        if (holder instanceof GroupImpl self) visited.add(self.name());

        for (Node parent : parentNodes(holder, situation, includeExpired)) {
            queue.add(new Step(parent.inheritedGroup(), 1));
        }
        // users without parents inherit the default group
        if (queue.isEmpty() && holder instanceof UserImpl && config.autoAssignDefault) {
            queue.add(new Step(store.defaultGroupName(), 1));
        }

        List<GroupImpl> groups = new ArrayList<>();
        while (!queue.isEmpty()) {
            Step step = queue.poll();
            // Steps beyond the depth limit are reported as a cycle and dropped, even if they are
            // merely deep.
            if (step.depth > config.maxInheritanceDepth) {
                reportCycle(holder.identifier(), step.group);
                continue;
            }
            // Breadth-first order means the shortest path to a group is the one kept; later
            // duplicates are skipped.
            if (!visited.add(step.group)) continue;
            GroupImpl group = store.group(step.group);
            if (group == null) {
                reportMissing(holder.identifier(), step.group);
                continue;
            }
            groups.add(group);
            for (Node parent : parentNodes(group, situation, includeExpired)) {
                String name = parent.inheritedGroup();
                if (visited.contains(name)) {
                    // Only a group listing itself as a parent is reported; other revisits are
                    // silently skipped.
                    if (name.equals(group.name())) reportCycle(group.name(), name);
                    continue;
                }
                queue.add(new Step(name, step.depth + 1));
            }
        }

        // weight ascending, so that heavier groups are applied later and win
        groups.sort(Comparator.comparingInt(GroupImpl::weight).thenComparing(GroupImpl::name));

        List<Contributor> chain = new ArrayList<>(groups.size() + 1);
        for (GroupImpl group : groups) {
            chain.add(new Contributor(group, "group:" + group.name(), group.weight(), group.weight()));
        }
        // the holder itself as the last, strongest contributor
        if (holder instanceof GroupImpl self) {
            chain.add(new Contributor(holder, "group:" + self.name(), self.weight(), self.weight()));
        } else {
            // A user's own nodes have weight 0 for permissions but rank highest when meta stacks
            // are sorted.
            chain.add(new Contributor(holder, "user", 0, Integer.MAX_VALUE));
        }
        return chain;
    }

    /** The holder's parent nodes that apply in the situation, expired ones too when asked. */
    private static List<Node> parentNodes(HolderImpl holder, ContextSet situation, boolean includeExpired) {
        return includeExpired ? holder.rawNodes().stream().filter(n -> n.type() == NodeType.INHERITANCE && n.value()
                && n.contexts().isSatisfiedBy(situation)).toList() : holder.parentNodes(situation);
    }

    /**
     * Applies all applicable nodes of a contributor onto the accumulators. Within
     * a single holder, the more specific node wins.
     */
    private void applyContributor(Contributor contributor, ContextSet situation, boolean includeExpired,
                                  Map<String, CachedData.Resolution> permissions,
                                  Map<String, CachedData.Resolution> wildcards,
                                  Map<String, MetaCandidate> metaWinners,
                                  List<ResolvedMeta.PrioritizedValue> prefixStack,
                                  List<ResolvedMeta.PrioritizedValue> suffixStack) {
        // local deduplication: per permission only the strongest node of this holder
        Map<String, Node> best = new LinkedHashMap<>();
        List<Node> metaNodes = new ArrayList<>();
        Iterable<Node> nodes = includeExpired
                ? contributor.holder.rawNodes().stream().filter(n -> n.contexts().isSatisfiedBy(situation)).toList()
                : contributor.holder.applicableNodes(situation);
        for (Node node : nodes) {
            NodeType type = node.type();
            // Inheritance, weight and display name nodes shape the chain or the holder, not the
            // permission table.
            if (type == NodeType.INHERITANCE || type == NodeType.WEIGHT || type == NodeType.DISPLAY_NAME) continue;
            if (type.isMetaLike()) { metaNodes.add(node); continue; }
            Node current = best.get(node.key());
            if (current == null || isMoreSpecific(node, current)) best.put(node.key(), node);
        }

        for (Node node : best.values()) {
            var resolution = new CachedData.Resolution(node, contributor.origin, contributor.weight);
            // With wildcard mode OFF, wildcard nodes land in the exact table and match only their
            // literal key.
            if (node.isWildcard() && config.wildcardMode != Config.WildcardMode.OFF) {
                // key ends with .* → base "a.b.", or the global "*" → ""
                String key = node.key().equals("*") ? "" : node.key().substring(0, node.key().length() - 1);
                // Later contributors overwrite earlier ones, which is how heavier groups and the
                // holder win.
                wildcards.put(key, resolution);
            } else {
                permissions.put(node.key(), resolution);
            }
        }

        // meta: prefix and suffix values stack by priority along the
        // inheritance chain; meta key-values go by context specificity.
        Map<String, MetaCandidate> ownMeta = new LinkedHashMap<>();
        for (Node node : metaNodes) {
            // Negated prefix, suffix and meta nodes contribute nothing.
            if (!node.value()) continue;
            switch (node.type()) {
                case PREFIX -> prefixStack.add(new ResolvedMeta.PrioritizedValue(
                        node.metaPriority().orElse(0), node.metaValue(),
                        contributor.origin, contributor.metaWeight));
                case SUFFIX -> suffixStack.add(new ResolvedMeta.PrioritizedValue(
                        node.metaPriority().orElse(0), node.metaValue(),
                        contributor.origin, contributor.metaWeight));
                case META -> {
                    MetaCandidate current = ownMeta.get(node.metaKey());
                    int specificity = node.contexts().keyCount();
                    // The >= lets a later node of equal specificity replace an earlier one within
                    // this holder.
                    if (current == null || specificity >= current.specificity) {
                        ownMeta.put(node.metaKey(), new MetaCandidate(node.metaValue(), specificity));
                    }
                }
                default -> { }
            }
        }
        // Whole meta keys are overwritten by later contributors, regardless of specificity across
        // holders.
        metaWinners.putAll(ownMeta);
    }

    /**
     * Whether {@code candidate} is more specific than {@code current}: first
     * by context key count (if enabled), then by the node's own specificity.
     */
    private boolean isMoreSpecific(Node candidate, Node current) {
        if (config.contextSpecificity) {
            int difference = candidate.contexts().keyCount() - current.contexts().keyCount();
            // With context specificity on, more context keys always win before node specificity is
            // consulted.
            if (difference != 0) return difference > 0;
        }
        return candidate.specificity() > current.specificity();
    }

    /**
     * Adds a configured edge space without doubling existing whitespace. Color
     * codes are ignored for the visible edge decision.
     */
    private String spaced(String value, boolean leading) {
        if (!config.metaAutoSpacing || value == null || value.isEmpty()) return value;
        String plain = Text.plain(Text.parse(value));
        if (plain.isEmpty()) return value;
        char edge = leading ? plain.charAt(0) : plain.charAt(plain.length() - 1);
        // A value whose visible edge is already whitespace is left unchanged, so spaces never
        // double.
        if (Character.isWhitespace(edge)) return value;
        return leading ? " " + value : value + " ";
    }

    /**
     * Renders a priority-sorted meta stack according to the configured format.
     */
    private String joinMeta(List<ResolvedMeta.PrioritizedValue> stack, Config.MetaFormat format, boolean leading) {
        if (stack.isEmpty()) return "";
        if (format == Config.MetaFormat.HIGHEST) return spaced(stack.get(0).value(), leading);
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (ResolvedMeta.PrioritizedValue v : stack) {
            // A concat limit of zero or less means no limit.
            if (config.concatLimit > 0 && shown >= config.concatLimit) break;
            if (sb.length() > 0) sb.append(config.concatSeparator);
            sb.append(spaced(v.value(), leading));
            shown++;
        }
        return sb.toString();
    }

    private void reportMissing(String holder, String group) {
        // Missing groups are remembered by group name alone, so one warning covers all holders
        // referencing it.
        if (reportedMissing.add(group)) {
            logger.warning("Holder \"" + holder + "\" inherits from group \"" + group
                    + "\", which does not exist. The reference is ignored.");
        }
    }

    private void reportCycle(String holder, String group) {
        // Cycles are remembered per holder and group pair.
        String key = holder + "->" + group;
        if (reportedCycles.add(key)) {
            logger.warning("Inheritance loop or excessive depth detected between \"" + holder
                    + "\" and \"" + group + "\". The branch is cut off.");
        }
    }

    /**
     * Clears the warning memory so that remaining inconsistencies are
     * reported anew.
     */
    public void resetDiagnostics() {
        reportedMissing.clear();
        reportedCycles.clear();
    }

    private record Contributor(HolderImpl holder, String origin, int weight, int metaWeight) { }

    private record Step(String group, int depth) { }

    private record MetaCandidate(String value, int specificity) { }
}
