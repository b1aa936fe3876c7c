package net.lorletix.permissions.listener;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.event.ShadowUserLoadEvent;
import net.lorletix.permissions.api.event.ShadowUserRecalculateEvent;
import net.lorletix.permissions.core.model.UserImpl;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginEnableEvent;

/**
 * Player lifecycle: users are loaded at login and their injection installed at join, removed
 * at quit; world and game-mode changes refresh their contexts; chat answers menu input; and
 * plugins enabling later are scanned for the catalog.
 */
public final class PlayerListener implements Listener {

    private final ShadowPerms core;

    public PlayerListener(ShadowPerms core) {
        this.core = core;
    }

    /** Registers the handlers and loads the players already online. */
    public void register() {
        core.plugin().getServer().getPluginManager().registerEvents(this, core.plugin());
        for (Player player : core.plugin().getServer().getOnlinePlayers()) {
            // Players already online get no login event, so they are loaded here. Installing runs
            // on the player's own task once loading ends.
            core.holders().loadUser(player.getUniqueId(), player.getName())
                    .thenAccept(user -> core.tasks().player(player, () -> loaded(player, user)));
        }
    }

    /** Loads the user before the player is in the world, so their first checks have data. */
    @EventHandler(priority = EventPriority.LOW)
    public void onLogin(AsyncPlayerPreLoginEvent event) {
        // Blocking is acceptable on the asynchronous pre-login thread. LOW runs before NORMAL
        // handlers, so the user is loaded even if a later handler refuses the login.
        UserImpl user = core.holders().loadUserBlocking(event.getUniqueId(), event.getName());
        core.plugin().getServer().getPluginManager().callEvent(new ShadowUserLoadEvent(user, true));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UserImpl user = core.holders().user(player.getUniqueId());
        if (user != null) {
            // Keeps the stored name current when the player joins under a new name.
            core.holders().setUsername(user, player.getName());
            install(player, user);
            return;
        }
        // Not loaded at login (the login was refused or came before enable): load it now.
        core.holders().loadUser(player.getUniqueId(), player.getName())
                .thenAccept(loaded -> core.tasks().player(player, () -> loaded(player, loaded)));
    }

    private void loaded(Player player, UserImpl user) {
        // The player may have left while the user was loading; nothing is installed then.
        if (!player.isOnline()) {
            return;
        }
        core.plugin().getServer().getPluginManager().callEvent(new ShadowUserLoadEvent(user, false));
        install(player, user);
    }

    private void install(Player player, UserImpl user) {
        core.injector().install(player);
        // Fills the data for the player's current contexts before the recalculate event fires.
        user.data(core.contexts().current(player));
        core.plugin().getServer().getPluginManager().callEvent(
                new ShadowUserRecalculateEvent(user, ShadowUserRecalculateEvent.Reason.LOAD, false));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        core.injector().remove(event.getPlayer());
        // Only the injection and cached contexts are dropped here; the user is not unloaded by
        // this handler.
        core.contexts().invalidate(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // The world change event fires after the move, so the refresh can run at once.
        refresh(event.getPlayer());
    }

    /** The new game mode applies after the event, so the refresh runs on the next tick. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        Player player = event.getPlayer();
        core.tasks().playerLater(player, () -> refresh(player), 1L);
    }

    private void refresh(Player player) {
        core.contexts().refresh(player);
        UserImpl user = core.holders().user(player.getUniqueId());
        if (user != null) {
            core.plugin().getServer().getPluginManager().callEvent(
                    new ShadowUserRecalculateEvent(user, ShadowUserRecalculateEvent.Reason.CONTEXT_CHANGED, false));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // LOWEST lets menu input be cancelled before other chat handlers see it. Already cancelled
        // messages are skipped.
        if (core.menus().consumeChat(event.getPlayer(), event.getMessage())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginEnable(PluginEnableEvent event) {
        // Its own enable is excluded; scanSoon runs once for several plugins enabling close
        // together.
        if (core.config().catalogScanOnEnable && event.getPlugin() != core.plugin()) {
            core.catalog().scanSoon();
        }
    }
}
