/* Stand-in server (not Paper): the host part that loads and runs the plugin jar, no more. */
package net.lorletix.standin;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/** An online player; every permission check goes through the current value of {@link #perm}. */
final class StandInPlayer implements Player {
    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final Locale locale;
    /** The permissible a permissions plugin may swap. */
    private PermissibleBase perm;
    private volatile World world;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean online = true;
    private volatile InventoryView open;
    private final InventoryView crafting;

    StandInPlayer(StandInServer server, UUID id, String name, Locale locale, World world) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.locale = locale;
        this.world = world;
        this.crafting = new StandInInventory.View(new StandInInventory(null, 5, Component.text("Crafting")), this);
        this.perm = new PermissibleBase(this);
    }

    void offline() {
        online = false;
    }

    void world(World value) {
        world = value;
    }

    void gameMode(GameMode value) {
        gameMode = value;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Locale locale() {
        return locale;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        // Always throws in this stub, where Paper returns the player's profile.
        throw new UnsupportedOperationException("no profiles on the stand-in server");
    }

    @Override
    public void sendMessage(Component message) {
        Out.message(name, message);
    }

    @Override
    public boolean isOp() {
        return server.isOp(id);
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(id, name, value);
        perm.recalculatePermissions();
    }

    // --- permissions, through the swappable field ----------------------------

    @Override
    public boolean isPermissionSet(String node) {
        return perm.isPermissionSet(node);
    }

    @Override
    public boolean isPermissionSet(Permission permission) {
        return perm.isPermissionSet(permission);
    }

    @Override
    public boolean hasPermission(String node) {
        return perm.hasPermission(node);
    }

    @Override
    public boolean hasPermission(Permission permission) {
        return perm.hasPermission(permission);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        return perm.addAttachment(plugin);
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        perm.removeAttachment(attachment);
    }

    @Override
    public void recalculatePermissions() {
        perm.recalculatePermissions();
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return perm.getEffectivePermissions();
    }

    // --- inventories ---------------------------------------------------------

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired here, so a listener can neither see nor cancel the
        // opening, unlike a real server, which calls that event first and lets a cancelled event
        // stop the inventory from opening.
        closeInventory();
        InventoryView view = new StandInInventory.View(inventory, this);
        open = view;
        return view;
    }

    @Override
    public void closeInventory() {
        InventoryView view = open;
        if (view != null) {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
            if (open == view) {
                open = null;
            }
        }
    }

    /** The menu-like view that is open, or null. */
    InventoryView openMenu() {
        return open;
    }

    @Override
    public InventoryView getOpenInventory() {
        InventoryView view = open;
        return view != null ? view : crafting;
    }

    // --- scheduling ----------------------------------------------------------

    @Override
    public EntityScheduler getScheduler() {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 0);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                if (!online) {
                    return null;
                }
                return server.scheduler().later(plugin, t -> {
                    if (online) {
                        task.accept(t);
                    } else if (retired != null) {
                        retired.run();
                    }
                }, delayTicks);
            }
        };
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
