package net.lorletix.permissions.hook;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.service.GroupManager;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

/**
 * The bridge to the other Shadow suite plugins. Attaching finds the suite plugins that are
 * enabled, announces them when configured, and offers them the group manager as a service.
 * Built before the API exists, so the constructor only keeps the container.
 */
public final class SuiteBridge {

    /** A suite plugin this bridge knows, present or not; {@code role} is a lang suffix. */
    public record SuitePlugin(String name, String role, boolean present, String version) {}

    /** The suite plugins by name, with their role. */
    private static final String[][] KNOWN = {{"ShadowEssentials", "essentials"}};

    private final ShadowPerms core;
    private boolean attached;
    /**
     * The status before the first attach or after a refused attach; the keys are "suite-none",
     * "disabled" and "suite-ok".
     */
    private String status = "suite-none";

    public SuiteBridge(final ShadowPerms core) {
        this.core = core;
    }

    /** Every known suite plugin, whether present or absent. */
    public List<SuitePlugin> detect() {
        final List<SuitePlugin> out = new ArrayList<>();
        for (final String[] known : KNOWN) {
            // Looked up by the exact name in KNOWN; a plugin that is installed but not enabled
            // counts as absent.
            final Plugin plugin = this.core.plugin().getServer().getPluginManager().getPlugin(known[0]);
            final boolean present = plugin != null && plugin.isEnabled();
            // The version is read only when present, so a null plugin is never touched; absent
            // ones carry "".
            out.add(new SuitePlugin(known[0], known[1], present, present ? plugin.getPluginMeta().getVersion() : ""));
        }
        return out;
    }

    /** Attaches when the integration is enabled and a suite plugin is present. */
    public void attach() {
        // When disabled, nothing is registered and attached stays false.
        if (!this.core.config().suiteEnabled) {
            this.status = "disabled";
            return;
        }
        final List<SuitePlugin> present = this.detect().stream().filter(SuitePlugin::present).toList();
        if (present.isEmpty()) {
            this.status = "suite-none";
            return;
        }
        // The service is offered only once at least one suite plugin is present.
        if (this.core.config().suiteProvideGroupService) {
            this.core.plugin().getServer().getServicesManager().register(
                    GroupManager.class, this.core.api().groups(), this.core.plugin(), ServicePriority.Normal);
        }
        if (this.core.config().suiteAnnounce) {
            for (final SuitePlugin plugin : present) {
                this.core.logger().info("Shadow suite: linked with " + plugin.name() + " " + plugin.version() + ".");
            }
        }
        // Set last, after the service and the announcements.
        this.attached = true;
        this.status = "suite-ok";
    }

    public boolean isAttached() {
        return this.attached;
    }

    /** Detaches; the group service goes with the plugin's other services on unhook. */
    public void detach() {
        this.attached = false;
        // The status follows the config as it is now, so a setting changed since attach decides
        // the key.
        this.status = this.core.config().suiteEnabled ? "suite-none" : "disabled";
    }

    /** The status key, shown under {@code gui.status.hook.<status>}. */
    public String status() {
        return this.status;
    }
}
