package net.lorletix.permissions.core.setup;

import java.io.File;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.core.storage.NodePrefixRename;
import net.lorletix.permissions.core.storage.StorageService;

/**
 * One-time upgrade for installs brought over from ShadowBasics: permission
 * nodes under {@code shadowbasics.} are renamed to {@code shadowessentials.}.
 * A flag in the storage {@code meta} table makes it run once per server, at
 * startup, when storage is online.
 */
public final class EssentialsNodeMigration {

    /** Has the one-time ShadowBasics → ShadowEssentials node rename run here? */
    public static final String FLAG = "nodes-renamed-shadowessentials";

    public static final NodePrefixRename RULE =
            new NodePrefixRename("shadowbasics.", "shadowessentials.");

    private final ShadowPerms core;

    public EssentialsNodeMigration(ShadowPerms core) {
        this.core = core;
    }

    /** Apply the rename to one permission key, or return it unchanged. */
    public static String upgrade(String key) {
        return RULE.upgrade(key);
    }

    /**
     * Rename {@code shadowbasics.*} grants to {@code shadowessentials.*} once.
     * Cheap and idempotent: a flag records completion, and the common case (no
     * ShadowBasics grants at all) closes the ledger straight away.
     */
    public void migrateOnce() {
        StorageService storage = core.storage();
        // A null flag means not yet done. Without a storage connection the check is skipped
        // without setting the flag, so it runs again next start.
        if (!storage.isConnected() || storage.metaGet(FLAG) != null) {
            return;
        }
        int matching = storage.countNodesWithPrefix(RULE.from());
        // A negative count signals a failed scan, which is kept apart from zero so the flag is not
        // set wrongly.
        if (matching < 0) {
            // The scan itself failed — leave the ledger open and try again next start.
            return;
        }
        if (matching == 0) {
            storage.metaSet(FLAG, System.currentTimeMillis() + " nothing to rename");
            return;
        }

        // The backup, when enabled, is taken only once renaming is certain to be attempted. The
        // result is used only for its name in the log.
        File backup = core.config().backupBeforeMigrate ? core.transfer().backup("pre-shadowessentials-rename") : null;

        StorageService.PrefixRenameResult result = storage.renameNodePrefix(RULE);
        if (result == null) {
            // Nothing was renamed; try again on the next start.
            core.logger().warning("The " + RULE.from() + "* permissions could not be renamed to "
                    + RULE.to() + "*: nothing was changed, and it will be tried again at the next start.");
            return;
        }

        // The flag is written only after a non-null result, so a failed rename retries next start.
        // The counts are kept in the value for later inspection.
        storage.metaSet(FLAG, System.currentTimeMillis() + " renamed " + result.renamed()
                + " dropped " + result.dropped());
        core.logger().info("ShadowBasics is now ShadowEssentials: renamed " + result.renamed()
                + " permission node(s) from " + RULE.from() + "* to " + RULE.to() + "*"
                + (result.dropped() > 0
                ? ", dropped " + result.dropped() + " old one(s) the same group or player already had under the new name"
                : "")
                + ". Values, contexts and expiry are unchanged."
                + (backup != null ? " Backup taken before: " + backup.getName() : ""));

        // Storage changed underneath the in-memory holders: reload them, drop cached permissions,
        // then push to other servers. Publishing before reload would spread stale data.
        core.holders().loadAll();
        core.holders().invalidateAll();
        core.sync().publishAll();
    }
}
