package net.lorletix.permissions.core.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.core.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A chest-inventory menu: a title, a row count, a build step that places items,
 * and click actions keyed by slot. Subclasses describe one screen; {@link #open()}
 * renders it and {@link #refresh()} re-renders in place after a change.
 *
 * <p>Menus are their own {@link InventoryHolder}, which is how the
 * click router recognises them.</p>
 */
public abstract class Menu implements InventoryHolder {
    protected final ShadowPerms core;
    protected final Player viewer;
    /**
     * Slot to action map; redraw clears it, so actions never outlive the items placed with them.
     */
    private final Map<Integer, Consumer<InventoryClickEvent>> actions = new HashMap<>();
    private Inventory inventory;
    private Menu parent;

    protected Menu(final ShadowPerms core, final Player viewer) {
        this.core = core;
        this.viewer = viewer;
    }

    /**
     * The menu title shown at the top of the inventory.
     *
     * @return the title component
     */
    protected abstract Component title();

    /**
     * How many rows the inventory has.
     *
     * @return the row count
     */
    protected abstract int rows();

    /**
     * Places this menu's items and click actions. Called on open and on every
     * refresh, from a clean inventory.
     */
    protected abstract void build();

    /**
     * Sets the menu that the back button should return to.
     *
     * @param parent the parent menu
     * @return this menu, for chaining
     */
    public Menu parent(final Menu parent) {
        this.parent = parent;
        return this;
    }

    /**
     * The menu that opened this one, when there is one.
     *
     * @return the parent menu, or {@code null} for a root menu
     */
    public Menu parent() {
        return this.parent;
    }

    /**
     * Renders and opens the menu.
     */
    public void open() {
        // The menu is the holder, which is how MenuManager finds it in click, drag and close
        // events.
        this.inventory = Bukkit.createInventory(this, this.rows() * 9, this.title());
        this.redraw();
        this.viewer.openInventory(this.inventory);
    }

    /**
     * Re-renders the menu in place after a data change, opening it when it
     * has not been opened yet.
     */
    public void refresh() {
        if (this.inventory == null) {
            this.open();
            return;
        }
        this.redraw();
    }

    private void redraw() {
        // Actions and items are cleared before build, so every build starts from an empty
        // inventory.
        this.actions.clear();
        this.inventory.clear();
        this.build();
        // Filling runs after build so it only takes slots the menu left empty.
        if (this.core.config().guiFillEmpty) {
            this.fillEmpty();
        }
    }

    @Override
    public Inventory getInventory() {
        return this.inventory;
    }

    // ---------------------------------------------------------------
    // Building blocks for subclasses
    // ---------------------------------------------------------------

    /**
     * Starts an icon shaped by the active theme.
     *
     * @param themeKey the theme icon key
     * @return a new icon builder
     */
    protected Icon icon(final String themeKey) {
        return Icon.of(this.core.theme().icon(themeKey));
    }

    /**
     * Places an item at a slot with no click action.
     *
     * @param slot the inventory slot
     * @param item the item to place
     */
    protected void set(final int slot, final ItemStack item) {
        this.set(slot, item, null);
    }

    /**
     * Places an item at a slot with a click action. Out-of-range slots are
     * ignored rather than thrown.
     *
     * @param slot   the inventory slot
     * @param item   the item to place
     * @param action the click action, or null for no action
     */
    protected void set(final int slot, final ItemStack item, final Consumer<InventoryClickEvent> action) {
        // The bound uses rows() * 9, the size the inventory was created with.
        if (slot < 0 || slot >= this.rows() * 9) {
            return;
        }
        this.inventory.setItem(slot, item);
        if (action != null) {
            this.actions.put(slot, action);
        }
    }

    /**
     * Fills every empty slot with the themed filler item.
     */
    protected void fillEmpty() {
        final ItemStack filler = this.icon("common.filler").name(Component.empty()).build();
        // Empty slots read as null here; only those get the filler.
        for (int slot = 0; slot < this.rows() * 9; slot++) {
            if (this.inventory.getItem(slot) == null) {
                this.inventory.setItem(slot, filler);
            }
        }
    }

    /**
     * Shortens a string to 34 characters so it fits inside an item name.
     *
     * @param value the string
     * @return the shortened string
     */
    protected static String fit(final String value) {
        return Text.truncate(value, 34);
    }

    /**
     * Places a search/filter button. Clicking opens a chat prompt whose result
     * is passed to {@code onFilter}; right-clicking a set filter clears it. The
     * button glows while a filter is active, and shows the current filter in its lore.
     *
     * @param slot     the slot to place the button at
     * @param filter   the current filter (shown in the lore), or null
     * @param onFilter applies the submitted filter text
     */
    protected void addSearchButton(final int slot, final String filter,
                                   final Consumer<String> onFilter) {
        // Captured when the button is built, so a changed filter only shows after the menu is
        // redrawn.
        final boolean active = filter != null && !filter.isEmpty();
        this.set(slot,
            this.icon("common.search")
                .name(this.core.lang().get(this.viewer, "gui.common.search"))
                .lore(this.core.lang().getList(this.viewer,
                    active ? "gui.common.search-lore-active" : "gui.common.search-lore",
                    "filter", active ? filter : ""))
                .glow(active)
                .build(),
            event -> {
                // Right-clicking an active filter clears it by passing an empty string, with no
                // prompt.
                if (active && event.isRightClick()) {
                    onFilter.accept("");
                    return;
                }
                this.core.menus().requestInput(this.viewer, "gui.input.search", "", onFilter);
            });
    }

    /**
     * Places the back button, which returns to the parent menu. Does nothing
     * on a root menu.
     *
     * @param slot the slot to place the button at
     */
    protected void addBackButton(final int slot) {
        if (this.parent == null) {
            return;
        }
        this.set(slot, this.icon("common.back").name(this.core.lang().get(this.viewer, "gui.common.back")).build(),
            event -> this.parent.open());
    }

    /**
     * Places the close button, which closes the inventory.
     *
     * @param slot the slot to place the button at
     */
    protected void addCloseButton(final int slot) {
        this.set(slot, this.icon("common.close").name(this.core.lang().get(this.viewer, "gui.common.close")).build(),
            event -> this.viewer.closeInventory());
    }

    // ---------------------------------------------------------------
    // Click routing
    // ---------------------------------------------------------------

    /**
     * Routes a click to the action registered for its slot. Slots without an
     * action do nothing.
     *
     * @param event the click event
     */
    final void handle(final InventoryClickEvent event) {
        // The raw slot matches the index used in set; MenuManager only calls this with slots of
        // the top inventory.
        final Consumer<InventoryClickEvent> action = this.actions.get(event.getRawSlot());
        if (action != null) {
            action.accept(event);
        }
    }

    /**
     * Called when the inventory closes, for subclasses that need cleanup.
     */
    protected void onClose() {
    }

    /**
     * Internal close hook for {@link MenuManager}.
     */
    final void closed() {
        this.onClose();
    }
}
