package net.lorletix.permissions.hook;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.core.text.Text;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

/**
 * The external bridges in one place: the Shadow suite, PlaceholderAPI and Vault (the
 * chat and permission providers). Detects a co-installed LuckPerms. A failed or disabled
 * hook reports a status line instead of blocking enable.
 */
public final class HookManager {

    /** Stable status key for the optional Shadow suite hook row. */
    public static final String SUITE = "Shadow suite";

    /** One line of the boot report: a status lang key and a short detail suffix. */
    public record HookStatus(String key, String detail) {

        /** A status with a known lang key and no detail suffix. */
        static HookStatus of(final String key) {
            return new HookStatus(key, "");
        }

        /** A failed status carrying a truncated exception message. */
        static HookStatus failed(final String key, final Throwable throwable) {
            // The message is null-tolerant through String.valueOf and is cut to 34 characters so
            // it fits the boot report line.
            return new HookStatus(key, Text.truncate(String.valueOf(throwable.getMessage()), 34));
        }
    }
    private final ShadowPerms core;
    private final Map<String, HookStatus> statuses = new LinkedHashMap<>();
    private final SuiteBridge suite;

    private Object vaultPermission; // the provider instance, when registered
    private Object vaultChat;
    private Object papi; // our PlaceholderExpansion, when registered

    /** Creates the hook manager; providers are created on {@code hookAll}. */
    public HookManager(final ShadowPerms core) {
        this.core = core;
        this.suite = new SuiteBridge(core);
    }

    /** The Shadow suite bridge. */
    public SuiteBridge suite() {
        return this.suite;
    }

    /** The boot report statuses, in insertion order. */
    public Map<String, HookStatus> statuses() {
        // Returns a read-only snapshot, so later hook runs do not show through to an earlier
        // caller.
        return Collections.unmodifiableMap(new LinkedHashMap<>(this.statuses));
    }

    /** Runs every hook and records its status. */
    public void hookAll() {
        this.hookVault();
        this.hookPlaceholderApi();
        this.hookLuckPerms();
        this.suite.attach();
        // The suite status row is refreshed after every attach so the report matches the bridge
        // state.
        this.statuses.put(SUITE, new HookStatus(this.suite.status(), ""));
    }

    /** Re-attempts the bridges that are not attached (Vault, PlaceholderAPI, Shadow suite). */
    public void rehook() {
        // The Vault state is tracked by the permission provider alone, because both providers are
        // set together.
        if (this.vaultPermission == null) {
            this.hookVault();
        }
        if (this.papi == null) {
            this.hookPlaceholderApi();
        }
        if (!this.suite.isAttached()) {
            this.suite.attach();
            this.statuses.put(SUITE, new HookStatus(this.suite.status(), ""));
        }
    }

    /** Unregisters the placeholder expansion, the suite bridge and the Vault providers. */
    public void unhookAll() {
        if (this.vaultPermission != null) {
            // This removes every service the plugin registered, not only the two Vault providers.
            this.core.plugin().getServer().getServicesManager().unregisterAll(this.core.plugin());
            this.vaultPermission = null;
            this.vaultChat = null;
        }
        if (this.papi instanceof PapiHook expansion) {
            try {
                // Failures are swallowed so that the later teardown steps still run.
                expansion.unregister();
            } catch (final Throwable ignored) {
                // best effort
            }
            this.papi = null;
        }
        this.suite.detach();
    }

    /** Registers the Vault permission and chat providers when Vault is present and enabled. */
    private void hookVault() {
        if (!this.core.config().vaultHook) {
            this.statuses.put("Vault", HookStatus.of("disabled"));
            return;
        }
        if (this.core.plugin().getServer().getPluginManager().getPlugin("Vault") == null) {
            this.statuses.put("Vault", HookStatus.of("absent"));
            return;
        }
        try {
            // The chat provider is built on this permission instance, so both share one view of
            // the data.
            final VaultPermission permission = new VaultPermission(this.core);
            final Chat chat = new VaultChat(this.core, permission);
            // Highest priority makes these providers win over other registered Vault providers.
            this.core.plugin().getServer().getServicesManager().register(
                    Permission.class, permission, this.core.plugin(), ServicePriority.Highest);
            this.core.plugin().getServer().getServicesManager().register(
                    Chat.class, chat, this.core.plugin(), ServicePriority.Highest);
            // The fields are only set after both registrations succeed. If the chat registration
            // fails after the permission one succeeds, the field stays null and rehook tries
            // again.
            this.vaultPermission = permission;
            this.vaultChat = chat;
            this.statuses.put("Vault", HookStatus.of("vault-ok"));
            this.core.logger().info("Registered as the Vault permission and chat provider.");
        } catch (final Throwable throwable) {
            this.statuses.put("Vault", HookStatus.failed("failed", throwable));
            this.core.logger().warning("Could not register the Vault providers: " + throwable.getMessage());
        }
    }

    /** Registers the PlaceholderAPI expansion when present, enabled and accepted. */
    private void hookPlaceholderApi() {
        if (!this.core.config().papiHook) {
            this.statuses.put("PlaceholderAPI", HookStatus.of("disabled"));
            return;
        }
        if (this.core.plugin().getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
            this.statuses.put("PlaceholderAPI", HookStatus.of("absent"));
            return;
        }
        try {
            final PapiHook expansion = new PapiHook(this.core);
            // register() may refuse the expansion. In that case papi stays null and rehook will
            // try again.
            if (expansion.register()) {
                this.papi = expansion;
                this.statuses.put("PlaceholderAPI", HookStatus.of("papi-ok"));
            } else {
                this.statuses.put("PlaceholderAPI", HookStatus.of("papi-refused"));
            }
        } catch (final Throwable throwable) {
            this.statuses.put("PlaceholderAPI", HookStatus.failed("failed", throwable));
        }
    }

    /** Reports but never touches a co-installed LuckPerms. */
    private void hookLuckPerms() {
        // The status is reported only: nothing is registered or changed for LuckPerms.
        final Plugin luckPerms = this.core.plugin().getServer().getPluginManager().getPlugin("LuckPerms");
        if (luckPerms == null) {
            this.statuses.put("LuckPerms", HookStatus.of("absent"));
            return;
        }
        this.statuses.put("LuckPerms", HookStatus.of("luckperms-present"));
        this.core.logger().warning("LuckPerms is installed alongside ShadowPermissions.");
        this.core.logger().warning("Two permission managers overwrite each other's data on the player object and produce unpredictable results.");
        this.core.logger().warning("Run \"/perm migrate luckperms\", then remove one of the two.");
    }

    /** @return true when LuckPerms is installed on the server */
    public boolean isLuckPermsPresent() {
        return this.core.plugin().getServer().getPluginManager().getPlugin("LuckPerms") != null;
    }

    /** @return true when we registered the Vault providers */
    public boolean isVaultHooked() {
        return this.vaultPermission != null;
    }

    /** @return true when our PlaceholderAPI expansion is registered */
    public boolean isPapiHooked() {
        return this.papi != null;
    }
}
