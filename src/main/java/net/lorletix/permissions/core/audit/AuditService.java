package net.lorletix.permissions.core.audit;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.HolderImpl;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.core.setup.EssentialsNodeMigration;
import net.lorletix.permissions.core.storage.StorageService;
import net.lorletix.permissions.core.text.Text;
import net.lorletix.permissions.core.util.Uuids;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Change tracking and undo. Every tracked change stores the opposite
 * operation; undo executes it directly.
 */
public final class AuditService {

    /**
     * Field separator for undo data is the ASCII unit separator, which is unlikely to occur in
     * node keys, names or serialized contexts.
     */
    private static final char SEP = 31;
    public static final int TARGET_USER = 0;
    public static final int TARGET_GROUP = 1;
    public static final int TARGET_TRACK = 2;
    public static final int TARGET_SYSTEM = 3;

    private final ShadowPerms core;

    public AuditService(ShadowPerms core) {
        this.core = core;
    }

    // ---- recording -------------------------------------------------------

    /**
     * Stores a change and immediately notifies online admins with the matching
     * {@code shadowperms.notify.changes} permission.
     */
    public void record(CommandSender actor, int targetType, String target, String action,
                       String detail, String undoData) {
        // When auditing is off or storage is disconnected, nothing is stored and no admin is
        // notified.
        if (!core.config().auditEnabled || !core.storage().isConnected()) return;
        // A null actor is recorded as "System"; only players get an actor UUID, so console and
        // other senders store null.
        String actorName = actor == null ? "System" : actor.getName();
        String actorUuid = actor instanceof Player p ? p.getUniqueId().toString() : null;
        StorageService.AuditRow row = new StorageService.AuditRow(
                0, System.currentTimeMillis(), actorUuid, actorName,
                targetType, target, action, detail, undoData);
        // The insert runs asynchronously, so notifications may go out before the row is persisted
        // and the row id is assigned by storage, not the zero passed here.
        core.storage().async(() -> core.storage().insertAudit(row));
        notifyWatchers(actorName, target, action, detail);
    }

    private void notifyWatchers(String actorName, String target, String action, String detail) {
        // player permissions and names are read on their entity thread
        core.tasks().global(() -> {
            for (Player admin : core.plugin().getServer().getOnlinePlayers()) {
                core.tasks().onPlayerThread(admin, () -> {
                    if (!admin.hasPermission("shadowperms.notify.changes")) return;
                    if (admin.getName().equals(actorName)) return; // do not announce your own change
                    core.lang().prefixed(admin,
                            "audit.notify",
                            "actor", Text.literal(actorName),
                            "target", Text.literal(target),
                            "action", Text.literal(action),
                            "detail", Text.literal(Text.truncate(detail, 60)));
                });
            }
        });
    }

    /**
     * Records a node change together with its stored inverse.
     */
    public void recordNodeChange(CommandSender actor, HolderImpl holder,
                                 Node applied, Node replaced, String action) {
        // Anything that is not a group is recorded as a user target.
        int type = holder instanceof GroupImpl ? TARGET_GROUP : TARGET_USER;
        String target = holder.identifier();
        // A removal has no applied node, so the removed one is named instead.
        String detail = action + ' ' + (applied != null ? applied : replaced != null ? replaced : "");
        // A replaced node is restored by setting it back, and an applied node under another key or
        // contexts is unset too; a purely new node is undone by unsetting it; with neither there
        // is no undo data and the entry cannot be reverted.
        String undo = replaced != null
                ? encodeSet(type, target, replaced) + (applied != null && !applied.equals(replaced)
                        ? SEP + applied.key() + SEP + applied.contexts().serialize() : "")
                : applied != null ? encodeUnset(type, target, applied) : null;
        record(actor, type, target, action, detail, undo);
    }

    public void recordWeightChange(CommandSender actor, GroupImpl group, int oldWeight, int newWeight) {
        // Undo data layout is WEIGHT, group name, old weight, which apply() reads as p[1] and
        // p[2].
        String undo = "WEIGHT" + SEP + group.name() + SEP + oldWeight;
        record(actor, TARGET_GROUP, group.name(), "weight", oldWeight + " -> " + newWeight, undo);
    }

    // ---- reading & undo --------------------------------------------------

    public CompletableFuture<List<StorageService.AuditRow>> list(int limit, int offset) {
        return core.storage().supply(() -> core.storage().loadAudit(limit, offset));
    }

    /**
     * Removes entries older than the configured retention; runs asynchronously.
     */
    public void prune() {
        int days = core.config().auditRetentionDays;
        if (days <= 0) return;
        // The long literal keeps the multiplication in long; for 30 days the cutoff is now minus
        // 2,592,000,000 ms, which would overflow int.
        long cutoff = System.currentTimeMillis() - days * 86_400_000L;
        core.storage().async(() -> core.storage().pruneAudit(cutoff));
    }

    public record UndoReport(int undone, int skipped, String example) {}

    /**
     * Reverts the most recent {@code count} recorded changes.
     */
    public CompletableFuture<UndoReport> undo(CommandSender actor, int count) {
        // Loads the newest count rows from offset 0 and reverts them in the order storage returns
        // them.
        return core.storage().supply(() -> core.storage().loadAudit(count, 0))
                .thenApply(rows -> {
                    if (rows == null || rows.isEmpty()) return new UndoReport(0, 0, "");
                    int done = 0, skipped = 0;
                    String lastProblem = "";
                    for (StorageService.AuditRow row : rows) {
                        Optional<String> problem = apply(actor, row);
                        if (problem.isEmpty()) {
                            done++;
                            // Only successfully reverted rows are deleted, so skipped rows stay
                            // and are retried by a later undo.
                            core.storage().deleteAudit(row.id());
                        } else {
                            skipped++;
                            lastProblem = problem.get();
                        }
                    }
                    // Only the last problem is reported, even when several rows were skipped.
                    return new UndoReport(done, skipped, lastProblem);
                });
    }

    /**
     * Undoes one change without touching the others.
     */
    public CompletableFuture<UndoReport> undoEntry(CommandSender actor, StorageService.AuditRow row) {
        return core.storage().supply(() -> {
            Optional<String> problem = apply(actor, row);
            if (problem.isEmpty()) {
                core.storage().deleteAudit(row.id());
                return new UndoReport(1, 0, "");
            }
            return new UndoReport(0, 1, problem.get());
        });
    }

    /**
     * Reverses a single row. Empty means success; otherwise the string names
     * the target or action that could not be reverted.
     */
    private Optional<String> apply(CommandSender actor, StorageService.AuditRow row) {
        String data = row.undoData();
        if (data == null || data.isBlank()) {
            return Optional.of(row.action()); // non-reversible operation
        }
        // The -1 limit keeps trailing empty fields, so an empty serialized context still occupies
        // its position.
        String[] p = data.split(String.valueOf(SEP), -1);
        // upgrade legacy node keys before replaying
        if (p.length > 3 && (p[0].equals("SET") || p[0].equals("UNSET"))) {
            p[3] = EssentialsNodeMigration.upgrade(p[3]);
        }
        // Missing fields or unparsable numbers throw here and are reported as the row's action
        // instead of aborting a batch undo.
        try {
            return switch (p[0]) {
                case "SET" -> {
                    HolderImpl holder = resolve(Integer.parseInt(p[1]), p[2]);
                    if (holder == null) yield Optional.of(row.target());
                    // Fields match encodeSet: type, target, key, value, contexts, expiry, then
                    // the applied node's key and contexts where it differs.
                    if (p.length > 8) holder.dropNode(p[7], ContextSet.deserialize(p[8]));
                    holder.putNode(new Node(p[3], Boolean.parseBoolean(p[4]),
                            ContextSet.deserialize(p[5]), Long.parseLong(p[6])));
                    yield Optional.empty();
                }
                case "UNSET" -> {
                    HolderImpl holder = resolve(Integer.parseInt(p[1]), p[2]);
                    if (holder == null) yield Optional.of(row.target());
                    // Fields match encodeUnset: type, target, key, contexts.
                    holder.dropNode(p[3], ContextSet.deserialize(p[4]));
                    yield Optional.empty();
                }
                case "WEIGHT" -> {
                    GroupImpl group = core.holders().group(p[1]);
                    if (group == null) yield Optional.of(row.target());
                    group.setWeight(Integer.parseInt(p[2]));
                    yield Optional.empty();
                }
                default -> Optional.of(row.action());
            };
        } catch (Exception exception) {
            return Optional.of(row.action()); // malformed undo data
        }
    }

    private HolderImpl resolve(int targetType, String target) {
        if (targetType == TARGET_GROUP) return core.holders().group(target);
        // User targets must be a UUID; any other string makes the row unrevertable.
        Optional<UUID> uuid = Uuids.parse(target);
        if (uuid.isEmpty()) return null;
        UserImpl user = core.holders().user(uuid.get());
        // An offline user is loaded blocking, which is acceptable because apply runs inside a
        // storage task.
        return user != null ? user : core.holders().loadUserBlocking(uuid.get(), null);
    }

    // ---- undo encoding ---------------------------------------------------

    private static String encodeSet(int type, String target, Node node) {
        // Field order here must stay in step with the indices read in apply().
        return "SET" + SEP + type + SEP + target + SEP + node.key() + SEP + node.value()
                + SEP + node.contexts().serialize() + SEP + node.expiry();
    }

    private static String encodeUnset(int type, String target, Node applied) {
        return "UNSET" + SEP + type + SEP + target + SEP + applied.key()
                + SEP + applied.contexts().serialize();
    }
}
