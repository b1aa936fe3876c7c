/*
 * Routes the root command and its optional extra aliases to EditCommands and AdminCommands, and
 * supplies tab completion. onCommand lower-cases the first word, checks the per-sub-command node
 * except for the three prompt answers, then dispatches; unknown words fall back to the usage list,
 * and the bare command opens the main menu or shows usage. Tab completion works in two steps:
 * suggestions picks every word valid at the last argument's position from the words before it and
 * the loaded groups, tracks, users, nodes and contexts, and matching keeps those starting with
 * what was typed, ignoring case.
 */
package net.lorletix.permissions.core.cmd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.core.gui.menus.MainMenu;
import net.lorletix.permissions.core.io.MigrationService;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.TrackImpl;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.core.util.Durations;
import net.lorletix.permissions.core.util.Guards;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The {@code /shadowpermissions} command (alias {@code /perm}). The bare command opens the main
 * menu; {@code prompt}, {@code confirm} and {@code cancel} answer confirmation prompts; the
 * user, group and track rows are in {@link EditCommands}, the rest in {@link AdminCommands}.
 * Every other sub-command needs {@code shadowperms.command.<name>}.
 * Built before the transfer, hook, task and API services, so the constructor touches none.
 */
public final class CommandService implements CommandExecutor, TabCompleter {

    /**
     * Known sub-commands, in the order the first argument's completions list them; a word missing
     * here skips the permission check and falls through to usage.
     */
    private static final List<String> SUBCOMMANDS = List.of("prompt", "confirm", "cancel", "user", "group",
            "creategroup", "deletegroup", "createtrack", "deletetrack", "track", "ops", "audit", "undo", "migrate",
            "export", "import", "backup", "starter", "verbose", "reload", "sync", "info", "search", "bulk");

    private final ShadowPerms core;
    private final EditCommands edits;
    private final AdminCommands admin;

    public CommandService(ShadowPerms core) {
        this.core = core;
        // EditCommands is built first because AdminCommands takes it for help replies and the
        // safe-mode check.
        this.edits = new EditCommands(core);
        this.admin = new AdminCommands(core, edits);
    }

    /**
     * Sets the executor of the root command; with {@code compatibility.luckperms-aliases} and no
     * LuckPerms installed, {@code /lp} and {@code /luckperms} answer too.
     */
    public void register() {
        // Expects shadowpermissions to be declared as a plugin command; the aliases below are a
        // separate Command object registered at runtime.
        PluginCommand command = core.plugin().getCommand("shadowpermissions");
        command.setExecutor(this);
        command.setTabCompleter(this);
        // The aliases are added only when the config asks for them and the hook manager reports no
        // LuckPerms.
        if (core.config().luckPermsAliases && !core.hooks().isLuckPermsPresent()) {
            // Both overrides forward to this service, so the aliases execute and complete exactly
            // like the root command.
            Command aliases = new Command("lp") {
                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    return onCommand(sender, this, label, args);
                }

                @Override
                public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                    return onTabComplete(sender, this, alias, args);
                }
            };
            aliases.setAliases(List.of("luckperms"));
            // The plugin's lower-cased name is the fallback prefix, so the command also answers as
            // that prefix, a colon, and lp.
            core.plugin().getServer().getCommandMap().register(core.plugin().getName().toLowerCase(Locale.ROOT), aliases);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true here and below keeps Bukkit from printing the usage text from plugin.yml.
        if (args.length == 0) {
            bare(sender);
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Prompt answers need no node, so anyone asked can answer, and unknown words skip the
        // check and reach usage. Example: /perm reload needs shadowperms.command.reload.
        if (!List.of("prompt", "confirm", "cancel").contains(sub) && SUBCOMMANDS.contains(sub)
                && !Guards.hasCommand(sender, "shadowperms.command." + sub)) {
            core.lang().prefixed(sender, "general.no-permission", "node", "shadowperms.command." + sub);
            return true;
        }
        switch (sub) {
            case "prompt" -> {
                // Expects prompt <id> yes|no; yes or no is matched ignoring case, and any other
                // word shows help.
                if (args.length < 3 || !(args[2].equalsIgnoreCase("yes") || args[2].equalsIgnoreCase("no"))) {
                    edits.help(sender, "prompt");
                } else {
                    core.prompts().resolve(sender, args[1], args[2].equalsIgnoreCase("yes"));
                }
            }
            // confirm and cancel answer the sender's latest open prompt without needing its id.
            case "confirm" -> core.prompts().resolveLatest(sender, true);
            case "cancel" -> core.prompts().resolveLatest(sender, false);
            case "user" -> edits.user(sender, args);
            case "group" -> edits.group(sender, args);
            case "creategroup" -> edits.createGroup(sender, args);
            case "deletegroup" -> edits.deleteGroup(sender, args);
            case "createtrack" -> edits.createTrack(sender, args);
            case "deletetrack" -> edits.deleteTrack(sender, args);
            case "track" -> edits.track(sender, args);
            case "ops" -> admin.ops(sender);
            case "audit" -> admin.audit(sender, args);
            case "undo" -> admin.undo(sender, args);
            case "migrate" -> admin.migrate(sender, args);
            case "export" -> admin.export(sender, args);
            case "import" -> admin.importFile(sender, args);
            case "backup" -> admin.backup(sender);
            case "starter" -> admin.starter(sender);
            case "verbose" -> admin.verbose(sender, args);
            case "reload" -> admin.reload(sender);
            case "sync" -> admin.sync(sender);
            case "info" -> admin.info(sender);
            case "search" -> admin.search(sender, args);
            case "bulk" -> admin.bulk(sender, args);
            default -> usage(sender);
        }
        return true;
    }

    /** A player with the node gets the main menu while menus are on; anyone else the usage list. */
    private void bare(CommandSender sender) {
        // Non-players and servers with menus off get the usage list, not a permission error.
        if (!(sender instanceof Player player) || !core.config().guiEnabled) {
            usage(sender);
            return;
        }
        if (!Guards.hasCommand(player, "shadowperms.command.gui")) {
            core.lang().prefixed(player, "general.no-permission", "node", "shadowperms.command.gui");
            return;
        }
        // The menus edit as they go, so in safe mode they stay closed.
        if (edits.refusesWrite(player)) {
            return;
        }
        new MainMenu(core, player).open();
    }

    private void usage(CommandSender sender) {
        core.lang().send(sender, "command.usage");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the last word is used for filtering; it is lower-cased so matching compares
        // lower-case on both sides.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return matching(suggestions(args), last);
    }

    /**
     * Keeps each option whose lower-cased form starts with typed, in the original case and order.
     */
    private static List<String> matching(Collection<String> options, String typed) {
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(typed)) {
                out.add(option);
            }
        }
        return out;
    }

    /** Every word that may stand at the last argument's position, before filtering. */
    private Collection<String> suggestions(String[] args) {
        // at is the zero-based position being completed: 0 is the sub-command, 1 its target, and
        // so on.
        int at = args.length - 1;
        if (at == 0) {
            return SUBCOMMANDS;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (at == 1) {
            return switch (sub) {
                case "user" -> users();
                case "group", "deletegroup" -> groups();
                case "track", "deletetrack" -> tracks();
                case "migrate" -> MigrationService.sources();
                case "import" -> exportFiles();
                case "export" -> List.of("users");
                case "verbose" -> List.of("on", "off");
                case "bulk" -> List.of("rename", "delete");
                case "search" -> core.holders().knownNodeKeys();
                default -> List.of();
            };
        }
        // Both migrate and import take replace as their optional third word.
        if (at == 2 && (sub.equals("migrate") || sub.equals("import"))) {
            return List.of("replace");
        }
        if (at == 2 && sub.equals("bulk")) {
            return core.holders().knownNodeKeys();
        }
        // For track: the action at 2, a group at 3, nothing later; the track name itself was
        // completed at 1.
        if (sub.equals("track")) {
            return at == 2 ? List.of("info", "append", "insert", "remove") : at == 3 ? groups() : List.of();
        }
        // Only user and group have deeper argument trees; every other sub-command offers nothing
        // from here on.
        if (!sub.equals("user") && !sub.equals("group")) {
            return List.of();
        }
        // Actions common to users and groups, plus promote and demote for users or setweight for
        // groups, the same split EditCommands.holder accepts.
        if (at == 2) {
            List<String> actions = new ArrayList<>(List.of("info", "permission", "parent", "meta"));
            actions.addAll(sub.equals("user") ? List.of("promote", "demote") : List.of("setweight"));
            return actions;
        }
        String action = args[2].toLowerCase(Locale.ROOT);
        if (at == 3) {
            return switch (action) {
                case "permission" -> List.of("set", "unset", "clear");
                case "parent" -> List.of("add", "remove");
                case "meta" -> List.of("set", "unset", "setprefix", "setsuffix", "removeprefix", "removesuffix");
                case "promote", "demote" -> tracks();
                default -> List.of();
            };
        }
        // From position 4 on, completions depend on both the action and its verb.
        String verb = args[3].toLowerCase(Locale.ROOT);
        if (at == 4 && action.equals("permission") && !verb.equals("clear")) {
            // Up to 50 catalog nodes beginning with the typed text are merged with keys already in
            // use; the TreeSet sorts them and drops duplicates.
            Set<String> nodes = new TreeSet<>(core.catalog().startingWith(args[4], 50));
            nodes.addAll(core.holders().knownNodeKeys());
            return nodes;
        }
        if (at == 4 && action.equals("parent")) {
            return groups();
        }
        List<String> tail = new ArrayList<>();
        // For user Steve permission set fly, position 5 may be a value, a duration or a context,
        // so true and false come first in the list.
        if (at == 5 && action.equals("permission") && verb.equals("set")) {
            tail.addAll(List.of("true", "false"));
        }
        // Durations are offered up to position 6 for permission set, since the value may be left
        // out, and only at 5 for parent add, matching where EditCommands reads an optional
        // duration.
        if ((action.equals("permission") && verb.equals("set") && at <= 6) || (action.equals("parent") && verb.equals("add") && at == 5)) {
            tail.addAll(Durations.suggestions());
        }
        // Context completions are added at every remaining position of user and group commands:
        // until an = is typed each known key is offered as key=, after it the values known for
        // that key, e.g. world=nether.
        String typed = args[at];
        int equals = typed.indexOf('=');
        if (equals < 0) {
            for (String key : core.contexts().knownKeys()) {
                tail.add(key + "=");
            }
        } else {
            String key = typed.substring(0, equals);
            for (String value : core.contexts().suggestions(key)) {
                tail.add(key + "=" + value);
            }
        }
        return tail;
    }

    private List<String> exportFiles() {
        // File.list returns null when the exports folder is missing or unreadable, which gives an
        // empty list here.
        String[] names = core.transfer().exportsFolder().list((folder, name) -> name.endsWith(".json"));
        return names == null ? List.of() : List.of(names);
    }

    private List<String> groups() {
        return core.holders().groups().stream().map(GroupImpl::name).toList();
    }

    private List<String> tracks() {
        return core.holders().tracks().stream().map(TrackImpl::name).toList();
    }

    /** Online players and loaded users; stored names too when not on the main thread. */
    private Set<String> users() {
        // The TreeSet sorts the names and keeps a name once when it is both online and loaded.
        Set<String> out = new TreeSet<>();
        for (Player player : core.plugin().getServer().getOnlinePlayers()) {
            out.add(player.getName());
        }
        for (UserImpl user : core.holders().loadedUsers()) {
            // Loaded users without a stored name are skipped.
            if (user.rawUsername() != null) {
                out.add(user.rawUsername());
            }
        }
        // The storage search uses empty search text and is capped at 50 names.
        if (!core.plugin().getServer().isPrimaryThread()) {
            out.addAll(core.storage().searchUsernames("", 50));
        }
        return out;
    }
}
