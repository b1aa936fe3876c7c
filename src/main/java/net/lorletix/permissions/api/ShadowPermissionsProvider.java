package net.lorletix.permissions.api;

import java.util.Optional;

/**
 * Access point for third-party plugins.
 *
 * <p>The instance is registered here by ShadowPermissions and also in the
 * Bukkit services manager.</p>
 */
public final class ShadowPermissionsProvider {

    /**
     * Volatile so a registration made on the main thread is visible to async callers at once.
     */
    private static volatile ShadowPermissionsAPI instance;

    private ShadowPermissionsProvider() {
    }

    /** The API, or an empty optional when ShadowPermissions is not loaded. */
    public static Optional<ShadowPermissionsAPI> getIfPresent() {
        // Empty both before enable and after disable, since unregister clears the instance.
        return Optional.ofNullable(instance);
    }

    /** The API, or a descriptive exception when ShadowPermissions is not loaded. */
    public static ShadowPermissionsAPI get() {
        // Read once into a local so a concurrent unregister cannot turn the checked value null
        // before it is returned.
        ShadowPermissionsAPI api = instance;
        if (api == null) {
            throw new IllegalStateException("ShadowPermissions is not loaded. "
                    + "Use ShadowPermissionsProvider.getIfPresent() when the plugin is optional.");
        }
        return api;
    }

    public static boolean isPresent() {
        return instance != null;
    }

    /** Called by the plugin on enable. Replaces any previous registration. */
    public static void register(ShadowPermissionsAPI api) {
        // A second register simply overwrites the first; there is only ever one instance.
        instance = api;
    }

    /** Called by the plugin on disable. */
    public static void unregister() {
        instance = null;
    }
}
