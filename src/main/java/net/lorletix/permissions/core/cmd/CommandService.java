package net.lorletix.permissions.core.cmd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.core.gui.menus.MainMenu;
import net.lorletix.permissions.core.util.Guards;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The {@code /shadowpermissions} command (alias {@code /perm}). The bare command opens the main
 * menu; {@code prompt}, {@code confirm} and {@code cancel} answer confirmation prompts.
 * Built before the transfer, hook, task and API services, so the constructor touches none.
 */
public final class CommandService implements CommandExecutor, TabCompleter {

    private static final List<String> SUBCOMMANDS = List.of("prompt", "confirm", "cancel");

    private final ShadowPerms core;

    public CommandService(ShadowPerms core) {
        this.core = core;
    }

    public void register() {
        PluginCommand command = core.plugin().getCommand("shadowpermissions");
        command.setExecutor(this);
        command.setTabCompleter(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            bare(sender);
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "prompt" -> {
                if (args.length < 3 || !(args[2].equalsIgnoreCase("yes") || args[2].equalsIgnoreCase("no"))) {
                    core.lang().prefixed(sender, "command.usage-line", "usage", "/perm prompt <token> yes|no");
                } else {
                    core.prompts().resolve(sender, args[1], args[2].equalsIgnoreCase("yes"));
                }
            }
            case "confirm" -> core.prompts().resolveLatest(sender, true);
            case "cancel" -> core.prompts().resolveLatest(sender, false);
            default -> usage(sender);
        }
        return true;
    }

    /** A player with the node gets the main menu while menus are on; anyone else the usage list. */
    private void bare(CommandSender sender) {
        if (!(sender instanceof Player player) || !core.config().guiEnabled) {
            usage(sender);
            return;
        }
        if (!Guards.hasCommand(player, "shadowperms.command.gui")) {
            core.lang().prefixed(player, "general.no-permission", "node", "shadowperms.command.gui");
            return;
        }
        new MainMenu(core, player).open();
    }

    private void usage(CommandSender sender) {
        core.lang().send(sender, "command.usage");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            for (String sub : SUBCOMMANDS) {
                if (sub.startsWith(args[0].toLowerCase(Locale.ROOT))) {
                    out.add(sub);
                }
            }
        }
        return out;
    }
}
