package net.lorletix.permissions.api.model;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Something that owns nodes and parent links: a {@link User} or a {@link Group}.
 */
public interface PermissionHolder {

    String identifier();

    String displayName();

    /**
     * Every node this holder has, whatever its contexts.
     */
    Set<Node> nodes();

    Set<Node> nodes(NodeType type);

    /** @return the nodes that apply under {@code contexts} */
    Set<Node> applicableNodes(ContextSet contexts);

    /**
     * Looks up a node by key under exactly these contexts.
     */
    Optional<Node> node(String key, ContextSet contexts);

    boolean hasNode(String key, ContextSet contexts);

    /** Sets {@code node} on this holder. */
    boolean setNode(Node node);

    /** Removes {@code key} under {@code contexts}. */
    boolean unsetNode(String key, ContextSet contexts);

    /**
     * Returns the number of nodes removed.
     */
    int clearNodes();

    int clearNodes(NodeType type);

    /** @return the direct parent group names */
    Set<String> parents();

    /**
     * An expiry of 0 makes the parent link permanent, matching Node.PERMANENT.
     */
    boolean addParent(String group, ContextSet contexts, long expiry);

    boolean removeParent(String group, ContextSet contexts);

    /** @return this holder's own meta value for {@code key} */
    Optional<String> ownMeta(String key);

    boolean setMeta(String key, String value, ContextSet contexts, long expiry);

    boolean unsetMeta(String key, ContextSet contexts);

    boolean setPrefix(int priority, String prefix, ContextSet contexts, long expiry);

    boolean setSuffix(int priority, String suffix, ContextSet contexts, long expiry);

    /** @return this holder's own prefix */
    String ownPrefix();

    /** @return this holder's own suffix */
    String ownSuffix();

    /** Asynchronously persists this holder. */
    CompletableFuture<Void> save();
}
