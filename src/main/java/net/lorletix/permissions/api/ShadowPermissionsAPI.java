package net.lorletix.permissions.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorletix.permissions.api.audit.AuditEntry;
import net.lorletix.permissions.api.catalog.PermissionCatalogView;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.TriState;
import net.lorletix.permissions.api.query.CheckResult;
import net.lorletix.permissions.api.query.QueryOptions;
import net.lorletix.permissions.api.service.ContextManager;
import net.lorletix.permissions.api.service.GroupManager;
import net.lorletix.permissions.api.service.TrackManager;
import net.lorletix.permissions.api.service.UserManager;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * The public surface of ShadowPermissions.
 *
 * <p>An implementation is available through {@link ShadowPermissionsProvider}
 * and as a Bukkit service:</p>
 *
 * <pre>{@code
 * RegisteredServiceProvider<ShadowPermissionsAPI> rsp =
 *         getServer().getServicesManager().getRegistration(ShadowPermissionsAPI.class);
 * if (rsp != null) {
 *     ShadowPermissionsAPI permsApi = rsp.getProvider();
 * }
 * }</pre>
 */
public interface ShadowPermissionsAPI {

    /** Version of this API surface. */
    int apiVersion();

    /** The plugin version string. */
    String pluginVersion();

    /** Whether the store is unreachable and the server runs on the local snapshot. */
    boolean safeMode();

    /**
     * The managers below are the entry points for reading and changing users, groups, tracks and
     * contexts.
     */
    UserManager users();

    GroupManager groups();

    TrackManager tracks();

    ContextManager contexts();

    /** Scanned server inventory of permissions. */
    PermissionCatalogView catalog();

    /** Recent permission changes as structured entries. */
    CompletableFuture<List<AuditEntry>> recentChanges(int limit);

    // ------------------------------------------------------------------
    // Queries.
    // ------------------------------------------------------------------

    /** The effective decision for {@code uuid} in the player's current contexts. */
    TriState check(UUID uuid, String node);

    /** The effective decision for {@code uuid} in explicit {@code options}. */
    TriState check(UUID uuid, String node, QueryOptions options);

    /** The full trace for {@code node}. */
    CheckResult explain(UUID uuid, String node, QueryOptions options);

    /** Bridge for code that only has a Bukkit {@link OfflinePlayer}. */
    boolean has(OfflinePlayer player, String node);

    /** The user's active prefix. */
    String prefix(UUID uuid);

    /** The user's active suffix. */
    String suffix(UUID uuid);

    /** Active meta value for {@code key}, if any. */
    Optional<String> meta(UUID uuid, String key);

    /** Effective meta map. */
    Map<String, String> allMeta(UUID uuid);

    /** Active prefixes. */
    List<String> prefixStack(UUID uuid);

    /** Active suffixes. */
    List<String> suffixStack(UUID uuid);

    /** Name of the primary group. */
    String primaryGroup(UUID uuid);

    /** Weight of the user. */
    int weight(UUID uuid);

    /** Groups held in the current contexts. */
    Set<String> groupsOf(UUID uuid);

    /** Groups held in explicit {@code options}. */
    Set<String> groupsOf(UUID uuid, QueryOptions options);

    /** Whether {@code group} is held in the current contexts. */
    boolean inGroup(UUID uuid, String group);

    /** Active numeric value for {@code key}, if any. */
    OptionalInt numeric(UUID uuid, String key);

    /** Active numeric value for {@code key}, or {@code fallback} when absent. */
    int numeric(UUID uuid, String key, int fallback);

    /** Active multiplier for {@code key}, or {@code fallback} when absent. */
    double multiplier(UUID uuid, String key, double fallback);

    /** The live server contexts of an online player. */
    ContextSet contextsOf(Player player);

    /** The contexts used for players that are not online. */
    ContextSet offlineContexts();
}
