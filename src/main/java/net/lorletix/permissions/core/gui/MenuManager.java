package net.lorletix.permissions.core.gui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Owns the GUI framework: it routes inventory clicks to their {@link Menu} by
 * holder, keeps the recently opened users, and turns the chat-input prompts
 * menus issue into callbacks.
 */
public final class MenuManager implements Listener {
    /**
     * At most nine users are kept, newest first.
     */
    private static final int RECENT_LIMIT = 9;
    private final ShadowPerms core;
    private final Map<UUID, PendingInput> pending = new ConcurrentHashMap<>();
    /**
     * ArrayDeque is not thread-safe; every access locks on the deque.
     */
    private final Deque<UUID> recent = new ArrayDeque<>();

    /**
     * Creates the menu manager.
     *
     * @param core the core providing the services menus are built from
     */
    public MenuManager(final ShadowPerms core) {
        this.core = core;
    }

    /**
     * Registers the inventory and quit listeners.
     */
    public void register() {
        this.core.plugin().getServer().getPluginManager().registerEvents(this, this.core.plugin());
    }

    /**
     * Closes every open menu and drops pending input.
     */
    public void closeAll() {
        for (final Player player : this.core.plugin().getServer().getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof Menu) {
                player.closeInventory();
            }
        }
        this.pending.clear();
    }

    // ---------------------------------------------------------------
    // Recently-opened users
    // ---------------------------------------------------------------

    /**
     * Records a user as recently opened, newest first, capped at nine.
     *
     * @param uuid the user that was opened
     */
    public void recordRecent(final UUID uuid) {
        synchronized (this.recent) {
            // The UUID is removed before being added again, so it appears only once, at the front.
            this.recent.remove(uuid);
            this.recent.addFirst(uuid);
            while (this.recent.size() > RECENT_LIMIT) {
                this.recent.removeLast();
            }
        }
    }

    /**
     * The recently opened users, newest first.
     *
     * @return an immutable list of user UUIDs
     */
    public List<UUID> recentUsers() {
        synchronized (this.recent) {
            return List.copyOf(this.recent);
        }
    }

    // ---------------------------------------------------------------
    // Click routing
    // ---------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onClick(final InventoryClickEvent event) {
        final Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Menu menu)) {
            return;
        }
        // Every click is cancelled once the top inventory is a menu, including clicks in the
        // player's own inventory, so nothing can be taken or placed.
        event.setCancelled(true);
        // Raw slots outside the top inventory, and the outside-click slot (-999), run no action.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= top.getSize()) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        menu.handle(event);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(final InventoryDragEvent event) {
        // Drags are cancelled even when they would only touch the player's own inventory.
        if (event.getView().getTopInventory().getHolder() instanceof Menu) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(final InventoryCloseEvent event) {
        final InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof Menu menu) {
            menu.closed();
        }
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        // Quitting drops the prompt, so the timeout task finds nothing and does nothing.
        this.pending.remove(event.getPlayer().getUniqueId());
    }

    // ---------------------------------------------------------------
    // In-inventory text input
    // ---------------------------------------------------------------

    /**
     * Asks a player to type a value in chat. The open menu closes and the
     * prompt shows the current value, if any, with a button to keep it.
     *
     * <p>A button under the prompt cancels it; an empty answer or
     * {@code cancel} also cancels. Both reopen the menu. Each request is bound
     * by a timeout which brings the menu back when it runs out.</p>
     *
     * @param player    the player who must type the value
     * @param promptKey the message prefix for the ask / example lines
     * @param initial   the current value; empty when there is none yet
     * @param onDone    receives the non-empty, trimmed reply
     */
    public void requestInput(final Player player, final String promptKey,
                             final String initial, final Consumer<String> onDone) {
        // The open menu is looked up before closing the inventory; after closing there is nothing
        // to reopen later.
        final Menu origin = this.openMenu(player);
        // An older prompt is dropped first, so its timeout and buttons see a different request and
        // do nothing.
        this.pending.remove(player.getUniqueId());
        this.core.prompts().clear(player);
        player.closeInventory();
        // Timeouts under ten seconds are raised to ten.
        final long seconds = Math.max(10L, this.core.config().guiInputTimeout);
        final long deadline = System.currentTimeMillis() + seconds * 1000L;
        final String current = initial == null ? "" : initial;
        final PendingInput request = new PendingInput(onDone, origin, deadline);
        this.pending.put(player.getUniqueId(), request);
        this.sendRequest(player, promptKey, current, request, deadline);
        this.expireLater(player, request, seconds);
    }

    private void sendRequest(final Player player, final String promptKey,
                             final String current, final PendingInput request, final long deadline) {
        this.blankLine(player);
        this.core.lang().prefixed(player, promptKey + ".ask");
        // The example is optional: a prompt without one simply doesn't show it.
        final String exampleKey = promptKey + ".example";
        final String example = this.core.lang().raw(player, exampleKey);
        // When the key is not translated, raw is taken to return the key itself, so no example
        // line is shown.
        if (!example.isEmpty() && !example.equals(exampleKey)) {
            this.core.lang().send(player, "gui.input.example", "example", example);
        }
        if (!current.isEmpty()) {
            this.core.lang().send(player, "gui.input.current", "value", current);
        }
        final Runnable cancel = () -> this.finish(player, request, null);
        // Without a current value there is no keep button, only cancel.
        final Runnable keep = current.isEmpty() ? null : () -> this.finish(player, request, current);
        player.sendMessage(this.core.prompts().inputButtons(player, deadline,
            keep == null ? null : "prompt.keep", keep,
            "prompt.cancel-input", cancel, "value", current));
        this.blankLine(player);
    }

    private void blankLine(final Player player) {
        if (this.core.config().guiInputSpacing) {
            player.sendMessage(Component.empty());
        }
    }

    /**
     * Resolves a pending input: restores the menu for a cancel and hands a
     * real reply to its callback.
     */
    private void finish(final Player player, final PendingInput request, final String text) {
        // The two-argument remove succeeds only for this exact request, so a reply, a button and
        // the timeout cannot all finish the same prompt.
        if (!this.pending.remove(player.getUniqueId(), request)) {
            return;
        }
        this.core.prompts().clear(player);
        if (text == null) {
            this.core.lang().prefixed(player, "gui.input.cancelled");
            this.reopen(request);
            return;
        }
        // The callback only ever receives a non-empty, trimmed reply; the menu is reopened only on
        // cancel or timeout.
        request.callback().accept(text);
    }

    private void expireLater(final Player player, final PendingInput request, final long seconds) {
        this.core.tasks().playerLater(player, () -> {
            if (!this.pending.remove(player.getUniqueId(), request)) {
                return;
            }
            this.core.prompts().clear(player);
            if (player.isOnline()) {
                this.core.lang().prefixed(player, "gui.input.timed-out");
                this.reopen(request);
            }
        }, (seconds * 20L) + 20L);
    }

    private void reopen(final PendingInput request) {
        if (request.origin() != null) {
            request.origin().open();
        }
    }

    private Menu openMenu(final Player player) {
        final InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
        return holder instanceof Menu menu ? menu : null;
    }

    /**
     * Intercepts a chat message as input for a pending prompt.
     *
     * @param player  the player who chatted
     * @param message the raw chat message
     * @return false when the player had no pending prompt; true when the
     *         message was consumed as the prompt's trimmed reply
     */
    public boolean consumeChat(final Player player, final String message) {
        final PendingInput input = this.pending.get(player.getUniqueId());
        if (input == null) {
            return false;
        }
        final String text = message.trim();
        final boolean cancelled = text.isEmpty() || text.equalsIgnoreCase("cancel");
        // Chat may arrive off the player's thread, so finishing is scheduled onto it and menus
        // open there.
        this.core.tasks().player(player, () -> this.finish(player, input, cancelled ? null : text));
        return true;
    }

    /**
     * Whether a player is currently answering an input prompt.
     *
     * @param player the player to check
     * @return true while a prompt is pending
     */
    public boolean hasPendingInput(final Player player) {
        return this.pending.containsKey(player.getUniqueId());
    }

    private record PendingInput(Consumer<String> callback, Menu origin, long deadline) {
    }
}
