/*
 * Carries out the operator, audit, undo, migration, transfer, backup, starter, verbose, reload,
 * sync, info, search and bulk sub-commands that CommandService routes here. Storage-heavy steps go
 * through offThread, which runs a supplier through the plugin's async task runner and delivers
 * either the result or the failure's message through forSender. Migrate and bulk chain two such
 * hops around a confirmation prompt, so a payload or count is shown before anything is written.
 * Argument errors fall back to EditCommands.help, and the writing commands ask
 * EditCommands.refusesWrite first so safe mode stops them. After a write, depending on the
 * command, holder caches are invalidated, the injector is reinstalled, an audit entry is recorded
 * or a sync is published.
 */
package net.lorletix.permissions.core.cmd;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.event.ShadowUserRecalculateEvent;
import net.lorletix.permissions.core.audit.AuditService;
import net.lorletix.permissions.core.gui.menus.AuditMenu;
import net.lorletix.permissions.core.gui.menus.OperatorsMenu;
import net.lorletix.permissions.core.io.MigrationService;
import net.lorletix.permissions.core.io.TransferService;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.core.setup.StarterSetup;
import net.lorletix.permissions.core.storage.StorageService;
import net.lorletix.permissions.core.text.Text;
import net.lorletix.permissions.core.util.NodeChanges;
import net.lorletix.permissions.hook.HookManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The operator, audit, undo, migration, transfer and maintenance rows of the command. Work that
 * reads or writes storage runs off the main thread; replies go back to the sender's thread.
 */
final class AdminCommands {

    /** Audit rows a console page lists, as many as the audit menu shows. */
    private static final int AUDIT_PAGE = 45;

    private final ShadowPerms core;
    /**
     * Shared with CommandService; used here only for help replies and the safe-mode check.
     */
    private final EditCommands edits;

    AdminCommands(ShadowPerms core, EditCommands edits) {
        this.core = core;
        this.edits = edits;
    }

    /** Runs {@code work} off the main thread and hands its result to {@code reply} on the sender's. */
    private <T> void offThread(CommandSender sender, Supplier<T> work, Consumer<T> reply) {
        // The executor lambda sends the supplier to core.tasks().async rather than the common
        // pool. whenComplete fires for both outcomes, and both branches are moved onto the
        // sender's thread through forSender before anything is sent.
        CompletableFuture.supplyAsync(work, runnable -> core.tasks().async(runnable))
                .whenComplete((result, failure) -> core.tasks().forSender(sender, () -> {
                    if (failure != null) {
                        // getMessage may be null; String.valueOf then yields the text null instead
                        // of throwing.
                        core.lang().prefixed(sender, "command.failed", "reason", Text.literal(String.valueOf(failure.getMessage())));
                    } else {
                        reply.accept(result);
                    }
                }));
    }

    /**
     * Reads args[index] as a count: the fallback when the argument is absent, the parsed value
     * floored at 0 when it is a number, and -1 when it is not. Example: audit 3 gives 3, audit -5
     * gives 0, audit x gives -1; each caller shows help for results below its own minimum.
     */
    private int number(String[] args, int index, int fallback) {
        try {
            return args.length > index ? Math.max(0, Integer.parseInt(args[index])) : fallback;
        } catch (NumberFormatException notANumber) {
            return -1;
        }
    }

    void ops(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            core.lang().prefixed(sender, "command.player-only");
            return;
        }
        new OperatorsMenu(core, player).open();
    }

    void audit(CommandSender sender, String[] args) {
        // Pages are one-based on the command line and zero-based here: audit alone gives 0 and
        // audit 3 gives 2, while audit 0 and audit x both end below 0 and show help.
        int page = number(args, 1, 1) - 1;
        if (page < 0) {
            edits.help(sender, "audit");
            return;
        }
        // Players get the audit menu opened at the same page; only other senders, such as the
        // console, get the text list below.
        if (sender instanceof Player player) {
            new AuditMenu(core, player, page).open();
            return;
        }
        // Fetches at most AUDIT_PAGE rows starting at page * AUDIT_PAGE, so page index 2 asks for
        // rows 90 to 134; the lines are sent from the sender's thread.
        core.audit().list(AUDIT_PAGE, page * AUDIT_PAGE).thenAccept(rows -> core.tasks().forSender(sender, () -> {
            // A null or empty result, including a page past the last entry, gives the single empty
            // message.
            if (rows == null || rows.isEmpty()) {
                core.lang().prefixed(sender, "command.audit.empty");
                return;
            }
            // One clock reading serves the whole page, so each line's age is that same instant
            // minus the row's timestamp.
            long now = System.currentTimeMillis();
            for (StorageService.AuditRow row : rows) {
                core.lang().send(sender, "command.audit.line", "id", row.id(), "actor", Text.literal(row.actorName()),
                        "action", Text.literal(row.action()), "target", Text.literal(row.target()),
                        "detail", Text.literal(row.detail()), "when", core.lang().formatDuration(sender, now - row.timestamp()));
            }
        }));
    }

    void undo(CommandSender sender, String[] args) {
        // Defaults to undoing one entry; undo 0, a negative number and a non-number all come out
        // below 1 and show help.
        int count = number(args, 1, 1);
        if (count < 1) {
            edits.help(sender, "undo");
            return;
        }
        if (edits.refusesWrite(sender)) {
            return;
        }
        // Nothing is undone until the sender answers the prompt; the count also fills the prompt
        // text, and the cancel branch only reports.
        core.prompts().askKey(sender, "command.confirm.undo", () -> core.audit().undo(sender, count)
                .thenAccept(report -> core.tasks().forSender(sender, () -> {
                    core.lang().prefixed(sender, "audit.undone", "count", report.undone(), "skipped", report.skipped());
                    // After the report is sent, cached holders are invalidated, then the injector
                    // is reinstalled for all and a full sync published, in that order.
                    core.holders().invalidateAll();
                    core.injector().installAll();
                    core.sync().publishAll();
                })), () -> core.lang().prefixed(sender, "prompt.cancelled"), "count", count);
    }

    // --- migration and transfer ------------------------------------------------------------------

    void migrate(CommandSender sender, String[] args) {
        if (args.length < 2) {
            edits.help(sender, "migrate");
            return;
        }
        if (edits.refusesWrite(sender)) {
            return;
        }
        // The source name is lower-cased before the payload is built; replace as the third word,
        // in any case, switches the apply step to replace mode, and any other third word is
        // ignored.
        String source = args[1].toLowerCase(Locale.ROOT);
        boolean replace = args.length > 2 && args[2].equalsIgnoreCase("replace");
        // First hop: builds the migration payload off the main thread without writing anything;
        // its group, track, user and node counts fill the confirmation prompt.
        offThread(sender, () -> core.transfer().migrations().build(source), payload -> {
            // A null payload means the source yielded nothing; the reply lists every source
            // MigrationService offers.
            if (payload == null) {
                core.lang().prefixed(sender, "command.migrate.no-data", "source", Text.literal(source),
                        "sources", String.join(", ", MigrationService.sources()));
                return;
            }
            // Second hop, run only after the sender confirms: when the config asks for it, the
            // backup is taken before apply, so it holds the data as it stood before the migration.
            core.prompts().askKey(sender, "command.confirm.migrate", () -> offThread(sender, () -> {
                if (core.config().backupBeforeMigrate) {
                    core.transfer().backup("pre-migrate");
                }
                return core.transfer().migrations().apply(payload, replace);
            }, report -> report(sender, report)), () -> core.lang().prefixed(sender, "prompt.cancelled"),
                    "source", Text.literal(source), "groups", payload.groups(), "tracks", payload.tracks(),
                    "users", payload.users(), "nodes", payload.nodes());
        });
    }

    /**
     * Shared by migrate and import: records one system audit entry summarising the counts,
     * reinstalls the injector, sends the report and then each note the transfer produced, in
     * order.
     */
    private void report(CommandSender sender, TransferService.Report report) {
        core.audit().record(sender, AuditService.TARGET_SYSTEM, "storage", "import",
                report.groups() + " groups, " + report.tracks() + " tracks, " + report.users() + " users", null);
        core.injector().installAll();
        core.lang().prefixed(sender, "command.transfer.report", "groups", report.groups(), "tracks", report.tracks(),
                "users", report.users(), "nodes", report.nodes());
        for (TransferService.Note note : report.notes()) {
            core.lang().send(sender, note.key(), note.args());
        }
    }

    void export(CommandSender sender, String[] args) {
        // Only the word users, in any case, includes users in the export; any other second word
        // gives a plain export.
        boolean users = args.length > 1 && args[1].equalsIgnoreCase("users");
        // The file name is fixed on the calling thread, so its timestamp is taken when the command
        // runs, not when the write starts.
        File file = new File(core.transfer().exportsFolder(), "export-" + TransferService.timestamp() + ".json");
        offThread(sender, () -> {
            try {
                return core.transfer().export(file, users);
            } catch (IOException failed) {
                // A Supplier can't throw checked exceptions, so the IOException is wrapped;
                // offThread then reports it through its failure branch.
                throw new UncheckedIOException(failed);
            }
        }, written -> core.lang().prefixed(sender, "command.export.done", "file", Text.literal(written.getName())));
    }

    void importFile(CommandSender sender, String[] args) {
        if (args.length < 2) {
            edits.help(sender, "import");
            return;
        }
        if (edits.refusesWrite(sender)) {
            return;
        }
        File file = new File(core.transfer().exportsFolder(), new File(args[1]).getName());
        // Checked on the calling thread before any prompt; a missing file or a directory gives the
        // no-file message with the stripped name.
        if (!file.isFile()) {
            core.lang().prefixed(sender, "command.import.no-file", "file", Text.literal(file.getName()));
            return;
        }
        boolean replace = args.length > 2 && args[2].equalsIgnoreCase("replace");
        core.prompts().askKey(sender, replace ? "command.confirm.import-replace" : "command.confirm.import",
                () -> offThread(sender, () -> {
                    // Unlike migrate, a replacing import always backs up first, whatever the
                    // config says; a merging import takes no backup.
                    if (replace) {
                        core.transfer().backup("pre-import");
                    }
                    try {
                        return core.transfer().importFrom(file, replace);
                    } catch (IOException failed) {
                        throw new UncheckedIOException(failed);
                    }
                }, report -> report(sender, report)),
                () -> core.lang().prefixed(sender, "prompt.cancelled"), "file", Text.literal(file.getName()));
    }

    void backup(CommandSender sender) {
        offThread(sender, () -> core.transfer().backup("manual"), file -> {
            // A null file from backup is reported as a failure with backup as the reason.
            if (file == null) {
                core.lang().prefixed(sender, "command.failed", "reason", Text.literal("backup"));
            } else {
                core.lang().prefixed(sender, "command.backup.done", "file", Text.literal(file.getName()));
            }
        });
    }

    void starter(CommandSender sender) {
        if (edits.refusesWrite(sender)) {
            return;
        }
        // Runs on the calling thread, unlike the other storage work in this class, and the result
        // counts go straight into the reply.
        StarterSetup.Result result = core.starter().apply();
        // An empty skipped list is shown as the localised none word instead of an empty string.
        core.lang().prefixed(sender, "command.starter.done", "groups", result.groups(), "tracks", result.tracks(),
                "nodes", result.nodes(), "skipped", result.skipped().isEmpty()
                        ? core.lang().raw(sender, "gui.common.none") : String.join(", ", result.skipped()));
    }

    // --- diagnostics and maintenance -------------------------------------------------------------

    void verbose(CommandSender sender, String[] args) {
        // With no mode the empty string matches neither branch, so help is shown.
        String mode = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        if (mode.equals("on")) {
            // Filter and player are optional words three and four; an empty one is shown as * in
            // the reply.
            String filter = args.length > 2 ? args[2] : "";
            String player = args.length > 3 ? args[3] : "";
            core.verbose().enable(sender, filter, player);
            core.lang().prefixed(sender, "command.verbose.on", "filter", Text.literal(filter.isEmpty() ? "*" : filter),
                    "player", Text.literal(player.isEmpty() ? "*" : player));
        } else if (mode.equals("off")) {
            // disable reports whether the sender had verbose on, which picks between the off and
            // not-on replies.
            core.lang().prefixed(sender, core.verbose().disable(sender) ? "command.verbose.off" : "command.verbose.not-on");
        } else {
            edits.help(sender, "verbose");
        }
    }

    void reload(CommandSender sender) {
        // Config problems are sent right after the config load and before lang().load(), so they
        // use the language data from before this reload.
        core.config().load();
        for (String problem : core.config().problems()) {
            core.lang().send(sender, "command.reload.problem", "problem", Text.literal(problem));
        }
        core.lang().load();
        core.theme().reload();
        core.calculator().resetDiagnostics();
        // From here the order is: rehook, invalidate context and holder caches, reinstall the
        // injector, then recalculate each online player.
        core.hooks().rehook();
        core.contexts().invalidateAll();
        core.holders().invalidateAll();
        core.injector().installAll();
        // Only online players whose user is loaded are recalculated, each with the RELOAD reason.
        for (Player player : core.plugin().getServer().getOnlinePlayers()) {
            UserImpl user = core.holders().user(player.getUniqueId());
            if (user != null) {
                NodeChanges.recalculated(core, user, ShadowUserRecalculateEvent.Reason.RELOAD);
            }
        }
        // The count is the number of config problems found, zero for a clean reload.
        core.lang().prefixed(sender, "command.reload.done", "count", core.config().problems().size());
    }

    void sync(CommandSender sender) {
        // With sync off only the message is sent; otherwise a poll is forced and done is reported
        // once forcePoll returns.
        if (!core.sync().isEnabled()) {
            core.lang().prefixed(sender, "command.sync.off");
            return;
        }
        core.sync().forcePoll();
        core.lang().prefixed(sender, "command.sync.done");
    }

    void info(CommandSender sender) {
        // Only the storage figures are gathered off-thread: the ping is -1 while storage is
        // disconnected, and the user count is taken either way; groups, tracks and modes are read
        // in the reply.
        offThread(sender, () -> new long[] {core.storage().isConnected() ? core.storage().ping() : -1, core.storage().countUsers()},
                figures -> {
                    // The mode shows ATTACHMENT while the injector is in fallback mode, otherwise
                    // the configured engine mode's name.
                    core.lang().send(sender, "command.info.plugin", "version", core.api().pluginVersion(),
                            "backend", core.storage().backendName(),
                            "state", core.lang().raw(sender, core.storage().isConnected() ? "gui.status.connected" : "gui.status.disconnected"),
                            "ping", figures[0], "users", figures[1], "groups", core.holders().groups().size(),
                            "tracks", core.holders().tracks().size(),
                            "safemode", core.lang().raw(sender, core.isSafeMode() ? "common.yes" : "common.no"),
                            "mode", core.injector().isFallbackMode() ? "ATTACHMENT" : core.config().engineMode.name());
                    // The suite hook is shown under its localised label; each status is the first
                    // line of its localised list for the hook's key and detail, turned into plain
                    // text and trimmed.
                    for (Map.Entry<String, HookManager.HookStatus> hook : core.hooks().statuses().entrySet()) {
                        core.lang().send(sender, "command.info.hook", "name", HookManager.SUITE.equals(hook.getKey())
                                ? core.lang().raw(sender, "info.hook-suite") : hook.getKey(),
                                "status", Text.plain(core.lang().getList(sender, "gui.status.hook." + hook.getValue().key(),
                                        "detail", hook.getValue().detail()).get(0)).trim());
                    }
                });
    }

    void search(CommandSender sender, String[] args) {
        if (args.length < 2) {
            edits.help(sender, "search");
            return;
        }
        String node = args[1].toLowerCase(Locale.ROOT);
        // Matching loaded holders are collected on the calling thread, before the flush; only the
        // stored count comes from storage.
        List<String> holders = core.holders().holdersWithNode(node);
        offThread(sender, () -> {
            // Edits not yet written would be missing from the stored count.
            core.holders().flushDirtyAndWait();
            return core.storage().countNodeEverywhere(node);
        }, stored -> {
            // A negative stored count is shown as 0.
            core.lang().prefixed(sender, "command.search.header", "node", Text.literal(node), "count", Math.max(stored, 0));
            for (String holder : holders) {
                core.lang().send(sender, "command.search.line", "holder", Text.literal(holder));
            }
        });
    }

    void bulk(CommandSender sender, String[] args) {
        // rename needs a from and a to (four words, e.g. bulk rename a.b c.d), delete needs a from
        // (three words); anything else shows help.
        String mode = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        boolean rename = mode.equals("rename") && args.length > 3;
        if (!rename && !(mode.equals("delete") && args.length > 2)) {
            edits.help(sender, "bulk");
            return;
        }
        if (edits.refusesWrite(sender)) {
            return;
        }
        // Both node keys are lower-cased; for delete, to stays empty and only fills the prompt
        // text.
        String from = args[2].toLowerCase(Locale.ROOT);
        String to = rename ? args[3].toLowerCase(Locale.ROOT) : "";
        // First hop only counts stored uses of the node for the prompt; nothing is changed until
        // the sender confirms.
        offThread(sender, () -> {
            // The rewrite works on storage and reloads from it, so pending edits are written first.
            core.holders().flushDirtyAndWait();
            return core.storage().countNodeEverywhere(from);
        }, count -> core.prompts().askKey(sender,
                rename ? "command.confirm.bulk-rename" : "command.confirm.bulk-delete",
                () -> offThread(sender, () -> {
                    // Flushed again because edits can have been made while the prompt waited.
                    core.holders().flushDirtyAndWait();
                    // changed is the number the storage call returns; a negative value is shown as
                    // 0 in the reply.
                    int changed = rename ? core.storage().replaceNodeEverywhere(from, to) : core.storage().deleteNodeEverywhere(from);
                    // Groups, tracks and loaded users are read again, so no old node is saved back.
                    core.holders().loadAll();
                    core.holders().reloadCachedUsers();
                    return changed;
                }, changed -> {
                    // Back on the sender's thread: caches are invalidated, a full sync published,
                    // then the audit entry and the reply; a rename's audit detail reads from ->
                    // to.
                    core.holders().invalidateAll();
                    core.sync().publishAll();
                    core.audit().record(sender, AuditService.TARGET_SYSTEM, from, rename ? "bulk-rename" : "bulk-delete",
                            rename ? from + " -> " + to : from, null);
                    core.lang().prefixed(sender, "command.bulk.done", "count", Math.max(changed, 0));
                }), () -> core.lang().prefixed(sender, "prompt.cancelled"),
                "node", Text.literal(from), "to", Text.literal(to), "count", Math.max(count, 0)));
    }
}
