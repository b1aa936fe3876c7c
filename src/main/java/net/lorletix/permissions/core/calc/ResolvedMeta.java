package net.lorletix.permissions.core.calc;

import java.util.List;
import java.util.Map;

/**
 * The aggregated display data of a holder: the final prefix and suffix strings,
 * the priority-sorted prefix and suffix stacks, and a key-value table in which
 * the most specific match wins.
 */
public record ResolvedMeta(
        String prefix,
        String suffix,
        Map<String, String> values,
        List<ResolvedMeta.PrioritizedValue> prefixStack,
        List<ResolvedMeta.PrioritizedValue> suffixStack) {

    /**
     * A single stacking entry: priority, value, its origin and weight.
     */
    public record PrioritizedValue(int priority, String value, String origin, int weight) { }

    /**
     * A single shared instance is safe to reuse because its maps and lists are immutable.
     */
    private static final ResolvedMeta EMPTY =
            new ResolvedMeta("", "", Map.of(), List.of(), List.of());

    public static ResolvedMeta empty() {
        return EMPTY;
    }
}
