/*
 * Lets a viewer build a context set by toggling entries in a six-row chest menu and then hand the
 * result to a callback. Slot 4 shows the current selection. Slots 9–35 hold toggles for worlds,
 * gamemodes and suggested values of other known keys, filled in that order until the area is full.
 * The bottom row holds buttons to reset, clear, type a set by hand and apply. Every click handler
 * replaces the single mutable field `current` and then rebuilds the menu. Only the apply button
 * passes `current` to `onDone`.
 */
package net.lorletix.permissions.core.gui.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.core.gui.Menu;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * A checklist-style picker for the server's known contexts: every world the server has,
 * each gamemode, plus the suggested values of any other known context key.
 * Toggling entries and confirming yields a {@link ContextSet}. The result is handed to the
 * caller rather than applied directly.
 */
public final class ContextEditMenu extends Menu {

    /**
     * Called only by the apply button in slot 51, with whatever set is selected at that moment.
     */
    private final Consumer<ContextSet> onDone;
    /**
     * Never mutated in place: each handler assigns a new set, from with(), removeValue(), the
     * viewer's live contexts or deserialize().
     */
    private ContextSet current;

    public ContextEditMenu(ShadowPerms core, Player viewer, ContextSet initial,
                           Consumer<ContextSet> onDone) {
        super(core, viewer);
        // A null initial set becomes the empty set, so build() and removeValue() can use `current`
        // without null checks.
        this.current = initial == null ? ContextSet.empty() : initial;
        this.onDone = onDone;
    }

    @Override
    protected Component title() {
        return core.lang().get(viewer, "gui.context.title");
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        set(4, icon("context.current")
                .name(core.lang().get(viewer, "gui.context.current.name"))
                .lore(core.lang().getList(viewer, "gui.context.current.lore",
                        "context", current.isEmpty()
                                ? core.lang().raw(viewer, "gui.common.global")
                                : fit(current.serialize())))
                .build());

        // Toggle entries share slots 9-35; anything beyond is still reachable through manual entry.
        int slot = 9;
        // World toggles appear only when the contextWorld config flag is set, and gamemode toggles
        // only when contextGamemode is set.
        if (core.config().contextWorld) {
            for (World world : core.plugin().getServer().getWorlds()) {
                // Slot 36 is the first slot past the toggle area; break ends this loop only, and
                // the later loops run the same check.
                if (slot >= 36) {
                    break;
                }
                // Stored lowercase (for example "World_Nether" becomes "world_nether"), while the
                // label still shows the original name.
                String value = world.getName().toLowerCase(Locale.ROOT);
                // Captured when the menu is built, so a click removes the pair if it was shown
                // selected and adds it otherwise.
                boolean selected = current.contains("world", value);
                set(slot++, icon(selected ? "context.world-on" : "context.world-off")
                        .name(core.lang().get(viewer, "gui.context.world.name", "world", world.getName()))
                        .lore(core.lang().getList(viewer, "gui.context.toggle-lore"))
                        .glow(selected)
                        .build(), event -> {
                    current = selected ? removeValue("world", value) : current.with("world", value);
                    refresh();
                });
            }
        }
        if (core.config().contextGamemode) {
            for (GameMode mode : GameMode.values()) {
                if (slot >= 36) {
                    break;
                }
                String value = mode.name().toLowerCase(Locale.ROOT);
                boolean selected = current.contains("gamemode", value);
                set(slot++, icon(selected ? "context.gamemode-on" : "context.gamemode-off")
                        .name(core.lang().get(viewer, "gui.context.gamemode.name", "gamemode", value))
                        .glow(selected)
                        .build(), event -> {
                    current = selected ? removeValue("gamemode", value) : current.with("gamemode", value);
                    refresh();
                });
            }
        }
        // Other known context keys, offered for one-click re-use.
        for (String key : core.contexts().knownKeys()) {
            // World and gamemode are skipped because they are handled above; once the area is
            // full, continue skips every remaining key without adding slots.
            if (key.equals("world") || key.equals("gamemode") || slot >= 36) {
                continue;
            }
            for (String value : core.contexts().suggestions(key)) {
                if (slot >= 36) {
                    break;
                }
                // Key and value are both lowercased before matching and storing, so a suggestion
                // "Server=Lobby" is toggled as server=lobby.
                String lowerKey = key.toLowerCase(Locale.ROOT);
                String lowerValue = value.toLowerCase(Locale.ROOT);
                boolean selected = current.contains(lowerKey, lowerValue);
                set(slot++, icon(selected ? "context.custom-on" : "context.custom-off")
                        .name(core.lang().get(viewer, "gui.context.custom.name", "key", lowerKey, "value", lowerValue))
                        .glow(selected)
                        .build(), event -> {
                    current = selected ? removeValue(lowerKey, lowerValue) : current.with(lowerKey, lowerValue);
                    refresh();
                });
            }
        }

        set(45, icon("context.here").name(core.lang().get(viewer, "gui.context.here.name"))
                .lore(core.lang().getList(viewer, "gui.context.here.lore"))
                .build(), event -> {
            // Replaces the whole selection with the viewer's present contexts; the selection is
            // not merged.
            current = core.contexts().current(viewer);
            refresh();
        });
        set(47, icon("context.global").name(core.lang().get(viewer, "gui.context.global.name"))
                .lore(core.lang().getList(viewer, "gui.context.global.lore"))
                .build(), event -> {
            current = ContextSet.empty();
            refresh();
        });
        set(49, icon("common.manual-input")
                .name(core.lang().get(viewer, "gui.context.manual.name"))
                .build(), event -> core.menus().requestInput(viewer, "gui.input.context",
                current.serialize(), value -> {
                    // The typed text replaces the selection wholesale, and the menu is then
                    // reopened with open().
                    current = ContextSet.deserialize(value);
                    open();
                }));
        set(51, icon("common.apply").name(core.lang().get(viewer, "gui.context.apply.name")).build(),
                event -> onDone.accept(current));
        addBackButton(53);
    }

    /** Returns a copy of the current set with one {@code key=value} pair removed. */
    private ContextSet removeValue(String key, String value) {
        // Rebuilds the set by copying every pair except one exact, case-sensitive match; callers
        // pass lowercased keys and values.
        ContextSet.Builder builder = ContextSet.builder();
        for (String pair : current.pairs()) {
            // Splits at the first '=', so "world=nether" gives key "world" and value "nether", and
            // any later '=' stays in the value.
            int eq = pair.indexOf('=');
            String pairKey = pair.substring(0, eq);
            String pairValue = pair.substring(eq + 1);
            if (!(pairKey.equals(key) && pairValue.equals(value))) {
                builder.add(pairKey, pairValue);
            }
        }
        return builder.build();
    }

    /** The context pairs currently chosen. */
    public List<String> chosen() {
        // Returns a fresh list, so changes the caller makes to it do not touch `current`.
        return new ArrayList<>(current.pairs());
    }
}
