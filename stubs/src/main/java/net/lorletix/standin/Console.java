/* Stand-in server (not Paper): the host part that loads and runs the plugin jar, no more. */
package net.lorletix.standin;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissibleBase;

/** The console: an operator that prints what it is sent. */
final class Console extends PermissibleBase implements CommandSender {
    Console() {
        super(null);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(Component message) {
        Out.message("Console", message);
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }
}
