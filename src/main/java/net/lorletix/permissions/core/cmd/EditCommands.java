/*
 * Parses and carries out the user, group and track sub-commands. user and group first find the
 * holder, a user possibly loaded asynchronously through resolveUser, then holder checks the
 * action, safe mode and weight protection before dispatching to permission, parent, meta, move or
 * setWeight. Node writes share set and unset, which hand the change to NodeChanges and only reply
 * when it went through; multi-node removals fire each node's event through allowed and publish
 * once at the end. Confirmation prompts defer clearing, wildcard grants and deletions, so their
 * events and writes run when the sender answers. Group and track creation, deletion and ladder
 * edits are audited and published to sync.
 */
package net.lorletix.permissions.core.cmd;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.event.ShadowGroupCreateEvent;
import net.lorletix.permissions.api.event.ShadowGroupDeleteEvent;
import net.lorletix.permissions.api.event.ShadowNodeChangeEvent;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.api.model.NodeType;
import net.lorletix.permissions.core.audit.AuditService;
import net.lorletix.permissions.core.gui.menus.TrackListMenu;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.HolderImpl;
import net.lorletix.permissions.core.model.TrackImpl;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.core.text.Text;
import net.lorletix.permissions.core.util.Durations;
import net.lorletix.permissions.core.util.Guards;
import net.lorletix.permissions.core.util.NodeChanges;
import net.lorletix.permissions.core.util.Uuids;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The user, group and track rows of the command: node, parent and meta edits, track moves,
 * group and track creation and removal. Each edit goes through the guards, then fires its event,
 * is audited and published through the step the menus and Vault take too ({@link NodeChanges}).
 */
final class EditCommands {

    private final ShadowPerms core;

    EditCommands(ShadowPerms core) {
        this.core = core;
    }

    // ---------------------------------------------------------------------------------------------
    // user <user> ... / group <group> ...
    // ---------------------------------------------------------------------------------------------

    void user(CommandSender sender, String[] args) {
        if (args.length < 3) {
            help(sender, "user");
            return;
        }
        // The rest of the command runs in the callback once the user is found and loaded, possibly
        // later and after a storage lookup.
        resolveUser(sender, args[1], user -> holder(sender, user, args));
    }

    void group(CommandSender sender, String[] args) {
        if (args.length < 3) {
            help(sender, "group");
            return;
        }
        // Group names are matched lower-cased; an unknown name stops with a message echoing the
        // typed form.
        GroupImpl group = core.holders().group(args[1].toLowerCase(Locale.ROOT));
        if (group == null) {
            core.lang().prefixed(sender, "general.unknown-group", "group", args[1]);
            return;
        }
        holder(sender, group, args);
    }

    private void holder(CommandSender sender, HolderImpl holder, String[] args) {
        String action = args[2].toLowerCase(Locale.ROOT);
        // rest is everything after the action word, e.g. [set, fly, true] for user Steve
        // permission set fly true.
        String[] rest = Arrays.copyOfRange(args, 3, args.length);
        // info is handled before the safe-mode and weight checks, so it still works in safe mode
        // and on protected holders.
        if (action.equals("info")) {
            info(sender, holder);
            return;
        }
        boolean user = holder instanceof UserImpl;
        // promote and demote exist only for users and setweight only for groups; any other word,
        // or one used on the wrong kind of holder, shows the matching help.
        boolean known = switch (action) {
            case "permission", "parent", "meta" -> true;
            case "promote", "demote" -> user;
            case "setweight" -> !user;
            default -> false;
        };
        if (!known) {
            help(sender, user ? "user" : "group");
            return;
        }
        if (refusesWrite(sender)) {
            return;
        }
        // canEdit is checked once here for every write action; a refusal is reported as weight
        // protection.
        if (!Guards.canEdit(core, sender, holder)) {
            core.lang().prefixed(sender, "error.weight-protection");
            return;
        }
        switch (action) {
            case "permission" -> permission(sender, holder, rest);
            case "parent" -> parent(sender, holder, rest);
            case "meta" -> meta(sender, holder, rest);
            case "promote", "demote" -> move(sender, (UserImpl) holder, rest, action.equals("promote"));
            // Only setweight reaches default, and known let it through only for a non-user, which
            // here is the group passed in by group().
            default -> setWeight(sender, (GroupImpl) holder, rest);
        }
    }

    private void info(CommandSender sender, HolderImpl holder) {
        String parents = String.join(", ", holder.parents());
        int nodes = holder.nodes().size();
        if (holder instanceof UserImpl user) {
            // Inherited groups, prefix and suffix come from the user's computed data for
            // situationOf(user); parents and the node count are the holder's own.
            var data = user.data(core.holders().situationOf(user));
            core.lang().send(sender, "command.info.user", "user", Text.literal(user.username()),
                    "uuid", user.uniqueId().toString(), "primary", core.api().primaryGroup(user.uniqueId()),
                    "parents", orNone(sender, parents), "groups", orNone(sender, String.join(", ", data.inheritedGroups())),
                    "prefix", Text.parse(data.meta().prefix()), "suffix", Text.parse(data.meta().suffix()), "nodes", nodes);
        } else {
            GroupImpl group = (GroupImpl) holder;
            core.lang().send(sender, "command.info.group", "group", group.name(),
                    "display", Text.parse(group.displayName()), "weight", group.weight(),
                    "parents", orNone(sender, parents), "prefix", Text.parse(group.ownPrefix()),
                    "suffix", Text.parse(group.ownSuffix()), "nodes", nodes);
        }
    }

    private String orNone(CommandSender sender, String list) {
        return list.isEmpty() ? core.lang().raw(sender, "gui.common.none") : list;
    }

    // --- permission set|unset|clear ------------------------------------------------------------

    private void permission(CommandSender sender, HolderImpl holder, String[] args) {
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        if (sub.equals("clear")) {
            // clear takes only contexts; with none given, only context-free permission nodes
            // match.
            ContextSet contexts = contexts(args, 1);
            // The prompt's count is taken now; the loop below re-reads the nodes when the sender
            // confirms, so the two numbers can differ.
            long count = holder.nodes(NodeType.PERMISSION).stream().filter(n -> n.contexts().equals(contexts)).count();
            core.prompts().askKey(sender, "command.confirm.clear", () -> {
                int removed = 0;
                for (Node node : holder.nodes(NodeType.PERMISSION)) {
                    // Each node's remove event is fired; a node whose event is cancelled stays and
                    // is not counted.
                    if (node.contexts().equals(contexts) && allowed(sender, holder, node, ShadowNodeChangeEvent.Action.REMOVE)) {
                        holder.dropNode(node.key(), node.contexts());
                        core.audit().recordNodeChange(sender, holder, null, node, "unset");
                        removed++;
                    }
                }
                // One publish after all removals, even when none were removed.
                publish(holder);
                core.lang().prefixed(sender, "command.node.cleared", "count", removed, "holder", Text.literal(name(holder)));
            }, () -> core.lang().prefixed(sender, "prompt.cancelled"), "count", count, "holder", Text.literal(name(holder)));
            return;
        }
        // set and unset both need a key after them; permission set alone shows help.
        if (args.length < 2 || !(sub.equals("set") || sub.equals("unset"))) {
            help(sender, "permission");
            return;
        }
        String key = args[1].toLowerCase(Locale.ROOT);
        if (sub.equals("unset")) {
            unset(sender, holder, key, contexts(args, 2));
            return;
        }
        // Optional words after the key are read in the order value, duration, contexts. Example:
        // set fly false 1d world=nether gives value false, a one-day expiry and world=nether; set
        // fly world=nether gives true, permanent, world=nether.
        int at = 2;
        boolean value = true;
        if (args.length > at && (args[at].equalsIgnoreCase("true") || args[at].equalsIgnoreCase("false"))) {
            value = Boolean.parseBoolean(args[at++].toLowerCase(Locale.ROOT));
        }
        // [duration] is the next word unless it is a context.
        Long expiry = args.length > at && !args[at].contains("=") ? expiry(sender, args[at++]) : Long.valueOf(Node.PERMANENT);
        // A word that is neither a value, a context nor a duration was already reported as
        // bad-duration by expiry, so this only stops.
        if (expiry == null) {
            return;
        }
        Node node;
        try {
            // An IllegalArgumentException from the builder becomes the bad-format reply.
            node = Node.builder(key).value(value).contexts(contexts(args, at)).expiry(expiry).build();
        } catch (IllegalArgumentException malformed) {
            core.lang().prefixed(sender, "error.bad-format");
            return;
        }
        // canGrant decides whether this sender may hand out the node; refusalKey picks the message
        // for that node.
        if (!Guards.canGrant(core, sender, node)) {
            core.lang().prefixed(sender, Guards.refusalKey(node), "node", Text.literal(key));
            return;
        }
        // Wildcard nodes wait for a prompt; set runs only on yes, and it checks safe mode again at
        // that point.
        if (Guards.needsWildcardConfirmation(node)) {
            core.prompts().askKey(sender, "command.confirm.wildcard", () -> set(sender, holder, node, "set"),
                    () -> core.lang().prefixed(sender, "prompt.cancelled"), "node", Text.literal(key),
                    "holder", Text.literal(name(holder)));
            return;
        }
        set(sender, holder, node, "set");
    }

    // --- parent add|remove ---------------------------------------------------------------------

    private void parent(CommandSender sender, HolderImpl holder, String[] args) {
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        if (args.length < 2 || !(sub.equals("add") || sub.equals("remove"))) {
            help(sender, "parent");
            return;
        }
        // The group name is lower-cased; removal below doesn't require the group to still exist,
        // so a parent link to a deleted group can still be removed.
        String group = args[1].toLowerCase(Locale.ROOT);
        if (sub.equals("remove")) {
            // Checked only for removal; adding goes through canGrant instead.
            if (Guards.wouldLockOut(core, sender, holder, group)) {
                core.lang().prefixed(sender, "error.own-group");
                return;
            }
            // The inheritance node's key is unset in the contexts that follow the group name.
            unset(sender, holder, Node.inheritance(group).key(), contexts(args, 2));
            return;
        }
        if (core.holders().group(group) == null) {
            core.lang().prefixed(sender, "general.unknown-group", "group", Text.literal(args[1]));
            return;
        }
        int at = 2;
        // [duration] is the next word unless it is a context.
        Long expiry = args.length > at && !args[at].contains("=") ? expiry(sender, args[at++]) : Long.valueOf(Node.PERMANENT);
        if (expiry == null) {
            return;
        }
        // The inheritance node for the group gets the contexts after the optional duration, e.g.
        // parent add vip 30d server=lobby.
        Node node = Node.inheritance(group).toBuilder().contexts(contexts(args, at)).expiry(expiry).build();
        if (!Guards.canGrant(core, sender, node)) {
            core.lang().prefixed(sender, Guards.refusalKey(node), "node", Text.literal(node.key()));
            return;
        }
        set(sender, holder, node, "parent-add");
    }

    // --- meta ----------------------------------------------------------------------------------

    private void meta(CommandSender sender, HolderImpl holder, String[] args) {
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        switch (sub) {
            case "set" -> {
                if (args.length < 3) {
                    help(sender, "meta");
                    return;
                }
                // Key and value are single words; contexts start at the fourth word.
                Node node = Node.meta(args[1], args[2]).toBuilder().contexts(contexts(args, 3)).build();
                // The value it replaces, if any, goes only once the event allowed the new one.
                Node old = holder.nodes(NodeType.META).stream()
                        .filter(n -> n.metaKey().equals(node.metaKey()) && n.contexts().equals(node.contexts())).findFirst().orElse(null);
                set(sender, holder, node, old, "set");
            }
            case "unset" -> {
                if (args.length < 2) {
                    help(sender, "meta");
                    return;
                }
                // The key is lower-cased and compared exactly against each node's metaKey in
                // exactly the given contexts.
                String wanted = args[1].toLowerCase(Locale.ROOT);
                ContextSet contexts = contexts(args, 2);
                Optional<Node> found = holder.nodes(NodeType.META).stream()
                        .filter(n -> n.metaKey().equals(wanted) && n.contexts().equals(contexts)).findFirst();
                if (found.isEmpty()) {
                    core.lang().prefixed(sender, "command.node.not-set", "node", Text.literal("meta." + wanted),
                            "holder", Text.literal(name(holder)));
                    return;
                }
                // Removed by the found node's full key, so unset looks up that same node.
                unset(sender, holder, found.get().key(), contexts);
            }
            case "setprefix", "setsuffix" -> {
                if (args.length < 3) {
                    help(sender, "meta");
                    return;
                }
                // The priority must be an integer; any other word gives bad-format.
                int priority;
                try {
                    priority = Integer.parseInt(args[1]);
                } catch (NumberFormatException notANumber) {
                    core.lang().prefixed(sender, "error.bad-format");
                    return;
                }
                // The text is every word after the priority joined with single spaces and passed
                // through Text.unquote, e.g. setprefix 10 [Admin] Team gives [Admin] Team.
                String text = Text.unquote(String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
                // Empty text is refused as bad-format rather than set.
                if (text.isEmpty()) {
                    core.lang().prefixed(sender, "error.bad-format");
                    return;
                }
                set(sender, holder, sub.equals("setprefix") ? Node.prefix(priority, text) : Node.suffix(priority, text), "set");
            }
            case "removeprefix", "removesuffix" -> {
                NodeType type = sub.equals("removeprefix") ? NodeType.PREFIX : NodeType.SUFFIX;
                // null means every priority; a given one must parse as an integer.
                Integer priority = null;
                if (args.length > 1) {
                    try {
                        priority = Integer.parseInt(args[1]);
                    } catch (NumberFormatException notANumber) {
                        core.lang().prefixed(sender, "error.bad-format");
                        return;
                    }
                }
                int removed = 0;
                for (Node node : holder.nodes(type)) {
                    // Only context-free nodes are removed; with a priority given, a node lacking
                    // one compares as Integer.MIN_VALUE and so is kept for any ordinary number.
                    if (node.contexts().isEmpty() && (priority == null || node.metaPriority().orElse(Integer.MIN_VALUE) == priority)
                            && allowed(sender, holder, node, ShadowNodeChangeEvent.Action.REMOVE)) {
                        holder.dropNode(node.key(), node.contexts());
                        core.audit().recordNodeChange(sender, holder, null, node, "unset");
                        removed++;
                    }
                }
                // Published once after the loop; the reply counts only nodes whose event was not
                // cancelled.
                publish(holder);
                core.lang().prefixed(sender, "command.node.cleared", "count", removed, "holder", Text.literal(name(holder)));
            }
            default -> help(sender, "meta");
        }
    }

    // --- shared node writes ---------------------------------------------------------------------

    /** Fires the node event; false (and a message) when a listener cancelled it. */
    private boolean allowed(CommandSender sender, HolderImpl holder, Node node, ShadowNodeChangeEvent.Action action) {
        return NodeChanges.allowed(core, sender, holder, node, action);
    }

    private void set(CommandSender sender, HolderImpl holder, Node node, String action) {
        set(sender, holder, node, null, action);
    }

    private void set(CommandSender sender, HolderImpl holder, Node node, Node replaced, String action) {
        // Safe mode is checked again because prompts can call this later; when NodeChanges.set
        // returns false, no success reply is sent.
        if (refusesWrite(sender) || !NodeChanges.set(core, sender, holder, node, replaced, action)) {
            return;
        }
        // Permanent nodes report a duration of 0; others the time left from now.
        core.lang().prefixed(sender, "command.node.set", "node", Text.literal(node.key()),
                "value", core.lang().raw(sender, node.value() ? "common.allowed" : "common.denied"),
                "holder", Text.literal(name(holder)), "context", contextText(sender, node.contexts()),
                "expiry", core.lang().formatDuration(sender, node.isPermanent() ? 0 : node.remaining(System.currentTimeMillis())));
    }

    private void unset(CommandSender sender, HolderImpl holder, String key, ContextSet contexts) {
        // Looks up the node by exact key and contexts; no match gives not-set.
        Optional<Node> existing = holder.node(key, contexts);
        if (existing.isEmpty()) {
            core.lang().prefixed(sender, "command.node.not-set", "node", Text.literal(key), "holder", Text.literal(name(holder)));
            return;
        }
        // When NodeChanges.unset returns false, no success reply is sent here.
        if (!NodeChanges.unset(core, sender, holder, existing.get())) {
            return;
        }
        core.lang().prefixed(sender, "command.node.unset", "node", Text.literal(key), "holder", Text.literal(name(holder)));
    }

    private void publish(HolderImpl holder) {
        NodeChanges.publish(core, holder);
    }

    /** The expiry of a typed duration, or null (and the message) when it is not one. */
    private Long expiry(CommandSender sender, String text) {
        // Duration words are parsed with the aliases of the sender's language; INVALID marks text
        // that isn't a duration, and valid seconds become an expiry through Durations.toExpiry.
        long seconds = Durations.parseSeconds(text, core.lang().durationAliases(core.lang().languageOf(sender)));
        if (seconds == Durations.INVALID) {
            core.lang().prefixed(sender, "error.bad-duration", "value", Text.literal(text));
            return null;
        }
        return Durations.toExpiry(seconds);
    }

    private String contextText(CommandSender sender, ContextSet contexts) {
        return contexts.isEmpty() ? core.lang().raw(sender, "gui.common.global") : contexts.serialize();
    }

    /**
     * Every word from index from onwards is joined with spaces and deserialized as one context
     * set; starting past the end gives the empty set.
     */
    private static ContextSet contexts(String[] args, int from) {
        return from >= args.length ? ContextSet.empty()
                : ContextSet.deserialize(String.join(" ", Arrays.copyOfRange(args, from, args.length)));
    }

    private static String name(HolderImpl holder) {
        // Users are named by username, other holders by identifier.
        return holder instanceof UserImpl user ? user.username() : holder.identifier();
    }

    // --- tracks and weight ---------------------------------------------------------------------

    private void move(CommandSender sender, UserImpl user, String[] args, boolean up) {
        if (args.length < 1) {
            help(sender, "user");
            return;
        }
        // Track names are lower-cased; an unknown track gives track.unknown with empty from and
        // to.
        TrackImpl track = core.holders().track(args[0].toLowerCase(Locale.ROOT));
        if (track == null) {
            core.lang().prefixed(sender, "track.unknown", "user", Text.literal(user.username()), "from", "", "to", "");
            return;
        }
        // canMoveOnTrack is checked with the direction, on top of the canEdit check holder already
        // made; the move returns a future whose result is reported on the sender's thread, with
        // the message key chosen by TrackListMenu.reportKey from the result and direction.
        if (!Guards.canMoveOnTrack(core, sender, user, track, up)) {
            core.lang().prefixed(sender, "error.weight-protection");
            return;
        }
        (up ? core.api().tracks().promote(user, track.name()) : core.api().tracks().demote(user, track.name()))
                .thenAccept(result -> core.tasks().onSenderThread(sender, () -> core.lang().prefixed(sender,
                        TrackListMenu.reportKey(result, up), "user", Text.literal(user.username()),
                        "from", result.from(), "to", result.to())));
    }

    private void setWeight(CommandSender sender, GroupImpl group, String[] args) {
        int weight;
        try {
            // A missing argument parses the empty string and fails like any non-number, showing
            // group help.
            weight = Integer.parseInt(args.length > 0 ? args[0] : "");
        } catch (NumberFormatException notANumber) {
            help(sender, "group");
            return;
        }
        // When canSetWeight refuses, the reply shows the asked value and the sender's own weight.
        if (!Guards.canSetWeight(core, sender, weight)) {
            core.lang().prefixed(sender, "error.weight-above-own", "value", weight, "own", Guards.weightOf(core, sender));
            return;
        }
        // The old weight is kept for the audit entry before the new one is set.
        int old = group.weight();
        group.setWeight(weight);
        core.audit().recordWeightChange(sender, group, old, weight);
        publish(group);
        core.lang().prefixed(sender, "command.group.weight-set", "group", group.name(), "value", weight);
    }

    // ---------------------------------------------------------------------------------------------
    // creategroup / deletegroup / createtrack / deletetrack / track
    // ---------------------------------------------------------------------------------------------

    /** The lower-cased name a create command was given, or null (and the message) when it can't be used. */
    private String newName(CommandSender sender, String[] args, String subcommand) {
        // Checks in order: argument present, safe mode, then validName on the lower-cased name;
        // the error echoes what was typed.
        if (args.length < 2) {
            help(sender, subcommand);
            return null;
        }
        if (refusesWrite(sender)) {
            return null;
        }
        String name = args[1].toLowerCase(Locale.ROOT);
        if (!Guards.validName(name)) {
            core.lang().prefixed(sender, "error.bad-name", "value", Text.literal(args[1]));
            return null;
        }
        return name;
    }

    void createGroup(CommandSender sender, String[] args) {
        String name = newName(sender, args, "creategroup");
        if (name == null) {
            return;
        }
        // Duplicate names are refused before the event fires.
        if (core.holders().group(name) != null) {
            core.lang().prefixed(sender, "group.exists", "group", name);
            return;
        }
        ShadowGroupCreateEvent event = new ShadowGroupCreateEvent(name, sender);
        // Listeners get the lower-cased name and the sender; a cancelled event leaves nothing
        // created.
        core.plugin().getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            core.lang().prefixed(sender, "command.group.cancelled", "group", name);
            return;
        }
        // The default parent is asked for before the group exists; an empty answer means no
        // inheritance line is sent.
        String inherits = core.holders().defaultParentFor(name);
        GroupImpl created = core.holders().createGroupWithDefaults(name);
        core.lang().prefixed(sender, "group.created", "group", name, "weight", created.weight());
        if (!inherits.isEmpty()) {
            core.lang().prefixed(sender, "group.created-inherits", "group", name, "parent", inherits);
        }
        core.audit().record(sender, AuditService.TARGET_GROUP, name, "creategroup",
                core.lang().plainDefault("audit.detail.group-created"), null);
        // Only this group is published, not a full sync.
        core.sync().publishGroup(name);
    }

    void deleteGroup(CommandSender sender, String[] args) {
        if (args.length < 2) {
            help(sender, "deletegroup");
            return;
        }
        if (refusesWrite(sender)) {
            return;
        }
        GroupImpl group = core.holders().group(args[1].toLowerCase(Locale.ROOT));
        if (group == null) {
            core.lang().prefixed(sender, "general.unknown-group", "group", Text.literal(args[1]));
            return;
        }
        // The default group can't be deleted at all, whatever the sender's weight.
        if (group.isDefault()) {
            core.lang().prefixed(sender, "command.group.cannot-delete", "group", group.name());
            return;
        }
        if (!Guards.canEdit(core, sender, group)) {
            core.lang().prefixed(sender, "error.weight-protection");
            return;
        }
        // Everything inside runs on confirmation, so the delete event fires then, not when the
        // command was typed.
        core.prompts().askKey(sender, "gui.confirm.delete-group", () -> {
            ShadowGroupDeleteEvent event = new ShadowGroupDeleteEvent(group, sender);
            core.plugin().getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                core.lang().prefixed(sender, "command.group.cancelled", "group", group.name());
                return;
            }
            // false means the group was already gone by the time of confirmation, reported as
            // unknown.
            if (!core.holders().deleteGroup(group.name())) {
                core.lang().prefixed(sender, "general.unknown-group", "group", group.name());
                return;
            }
            core.audit().record(sender, AuditService.TARGET_GROUP, group.name(), "deletegroup",
                    core.lang().plainDefault("audit.detail.group-deleted"), null);
            // Publishes everything rather than just the one group.
            core.sync().publishAll();
            core.lang().prefixed(sender, "command.group.deleted", "group", group.name());
        }, () -> core.lang().prefixed(sender, "prompt.cancelled"), "group", group.name());
    }

    void createTrack(CommandSender sender, String[] args) {
        String name = newName(sender, args, "createtrack");
        if (name == null) {
            return;
        }
        if (core.holders().track(name) != null) {
            core.lang().prefixed(sender, "command.track.exists", "track", name);
            return;
        }
        // Track creation has no event and no prompt; it is audited and published at once.
        core.holders().createTrack(name);
        core.audit().record(sender, AuditService.TARGET_TRACK, name, "createtrack", name, null);
        core.sync().publishAll();
        core.lang().prefixed(sender, "command.track.created", "track", name);
    }

    void deleteTrack(CommandSender sender, String[] args) {
        if (args.length < 2) {
            help(sender, "deletetrack");
            return;
        }
        if (refusesWrite(sender)) {
            return;
        }
        TrackImpl track = core.holders().track(args[1].toLowerCase(Locale.ROOT));
        if (track == null) {
            core.lang().prefixed(sender, "command.track.unknown", "track", Text.literal(args[1]));
            return;
        }
        core.prompts().askKey(sender, "gui.confirm.delete-track", () -> {
            // Deletion happens only on confirmation; the captured track supplies the name for the
            // audit entry and reply.
            core.holders().deleteTrack(track.name());
            core.audit().record(sender, AuditService.TARGET_TRACK, track.name(), "deletetrack", track.name(), null);
            core.sync().publishAll();
            core.lang().prefixed(sender, "command.track.deleted", "track", track.name());
        }, () -> core.lang().prefixed(sender, "prompt.cancelled"), "track", track.name());
    }

    void track(CommandSender sender, String[] args) {
        if (args.length < 3) {
            help(sender, "track");
            return;
        }
        TrackImpl track = core.holders().track(args[1].toLowerCase(Locale.ROOT));
        if (track == null) {
            core.lang().prefixed(sender, "command.track.unknown", "track", Text.literal(args[1]));
            return;
        }
        String action = args[2].toLowerCase(Locale.ROOT);
        // info is read-only, so it is answered before the argument-count and safe-mode checks.
        if (action.equals("info")) {
            core.lang().prefixed(sender, "command.track.info", "track", track.name(), "groups", ladder(sender, track));
            return;
        }
        // append and remove need a group (four words), insert also a position (five), e.g. track
        // staff insert mod 2.
        if (!List.of("append", "insert", "remove").contains(action) || args.length < 4
                || (action.equals("insert") && args.length < 5)) {
            help(sender, "track");
            return;
        }
        if (refusesWrite(sender)) {
            return;
        }
        String groupName = args[3].toLowerCase(Locale.ROOT);
        // Removal needs only the name and no weight check; a group not on the track gives not-on.
        if (action.equals("remove")) {
            if (!track.remove(groupName)) {
                core.lang().prefixed(sender, "command.track.not-on", "track", track.name(), "group", Text.literal(groupName));
                return;
            }
        } else {
            GroupImpl group = core.holders().group(groupName);
            if (group == null) {
                core.lang().prefixed(sender, "general.unknown-group", "group", Text.literal(args[3]));
                return;
            }
            // Adding needs the group to exist and canAssign to let the sender hand it out.
            if (!Guards.canAssign(core, sender, group)) {
                core.lang().prefixed(sender, "error.weight-protection");
                return;
            }
            if (action.equals("append")) {
                track.append(groupName);
            } else {
                int position;
                try {
                    position = Integer.parseInt(args[4]);
                } catch (NumberFormatException notANumber) {
                    help(sender, "track");
                    return;
                }
                // Removing first turns insert into a move when the group is already on the track,
                // so it appears once.
                track.remove(groupName);
                track.insert(groupName, position);
            }
        }
        // The audit action is the sub-command word and its detail the group name; only this track
        // is published.
        core.audit().record(sender, AuditService.TARGET_TRACK, track.name(), action, groupName, null);
        core.sync().publishTrack(track.name());
        core.lang().prefixed(sender, "command.track.updated", "track", track.name(), "groups", ladder(sender, track));
    }

    private String ladder(CommandSender sender, TrackImpl track) {
        // Joins the ladder in order, e.g. default > member > mod; an empty track shows none.
        return track.groups().isEmpty() ? core.lang().raw(sender, "gui.common.none") : String.join(" > ", track.groups());
    }

    // ---------------------------------------------------------------------------------------------

    /** Safe mode refuses every change, with a message. */
    boolean refusesWrite(CommandSender sender) {
        // Callers stop when this returns true; the safe-mode message has already been sent.
        if (core.isSafeMode()) {
            core.lang().prefixed(sender, "command.safe-mode");
            return true;
        }
        return false;
    }

    void help(CommandSender sender, String subcommand) {
        // Help replies are keyed command.help.<subcommand>, e.g. command.help.track.
        core.lang().prefixed(sender, "command.help." + subcommand);
    }

    /**
     * Finds a user as the user list and operators menus do: a UUID, a loaded name, an online
     * player, a stored name, then an offline-mode UUID; then loads it and continues on the
     * sender's thread.
     */
    void resolveUser(CommandSender sender, String input, Consumer<UserImpl> then) {
        // A parsed UUID or a loaded name answers at once on the calling thread; otherwise an exact
        // online name supplies the UUID.
        Optional<UUID> uuid = Uuids.parse(input);
        UserImpl cached = uuid.isPresent() ? core.holders().user(uuid.get()) : core.holders().userByName(input);
        if (cached != null) {
            then.accept(cached);
            return;
        }
        Player online = core.plugin().getServer().getPlayerExact(input);
        if (uuid.isEmpty() && online != null) {
            uuid = Optional.of(online.getUniqueId());
        }
        Optional<UUID> known = uuid;
        // The storage step runs a name lookup only when no UUID is known yet; a null result counts
        // as empty.
        core.storage().supply(() -> known.isPresent() ? known : core.storage().findUuidByUsername(input))
                .thenAccept(found -> {
                    Optional<UUID> id = found == null ? Optional.empty() : found;
                    // With no match and proxy online mode off, a name-shaped input falls back to
                    // its offline-mode UUID, so a user never stored can still be loaded.
                    if (id.isEmpty() && !core.plugin().getServer().getServerConfig().isProxyOnlineMode()
                            && Uuids.looksLikeUsername(input)) {
                        id = Optional.of(Uuids.offlineUuid(input));
                    }
                    if (id.isEmpty()) {
                        core.tasks().forSender(sender, () -> core.lang().prefixed(sender, "general.unknown-user", "user", Text.literal(input)));
                        return;
                    }
                    // The name is passed to loadUser only when the input looks like a username,
                    // not a UUID string; the callback then runs on the sender's thread.
                    core.holders().loadUser(id.get(), Uuids.looksLikeUsername(input) ? input : null)
                            .thenAccept(user -> core.tasks().forSender(sender, () -> then.accept(user)));
                });
    }
}
