package net.lorletix.permissions.core.gui.menus;

import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.core.gui.Menu;
import net.lorletix.permissions.core.util.Durations;

import org.bukkit.entity.Player;

/**
 * Pick a duration: common preset durations or a manual entry. The result is an absolute
 * expiry in epoch millis ({@code 0} = permanent), handed to the caller's callback.
 */
public final class DurationMenu extends Menu {

    /** Preset durations offered, in seconds: 5m, 30m, 1h, 6h, 1d, 7d, 30d. */
    private static final long[] PRESETS = {300, 1800, 3600, 21600, 86400, 604800, 2592000};

    private final Consumer<Long> onDone;
    private final long initial;

    /**
     * @param initialExpiry the current expiry in epoch millis, or {@code 0} for a
     *                      permanent / not-yet-set expiry; presets extend from whichever is later
     *                      of this and now.
     * @param onDone        receives the chosen expiry in epoch millis ({@code 0} = permanent).
     */
    public DurationMenu(ShadowPerms core, Player viewer, long initialExpiry,
                        Consumer<Long> onDone) {
        super(core, viewer);
        this.initial = initialExpiry;
        this.onDone = onDone;
    }

    @Override
    protected Component title() {
        return core.lang().get(viewer, "gui.duration.title");
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    protected void build() {
        // Zero means permanent, so any nonzero expiry, even one already past, counts as temporary.
        boolean temporary = initial != 0;
        set(4, icon("duration.current")
                .name(core.lang().get(viewer, "gui.duration.current.name"))
                .lore(core.lang().getList(viewer, "gui.duration.current.lore",
                        "expiry", temporary ? core.lang().formatDuration(viewer,
                                initial - System.currentTimeMillis())
                                : core.lang().raw(viewer, "duration.permanent")))
                .build());

        for (int i = 0; i < PRESETS.length; i++) {
            long seconds = PRESETS[i];
            set(9 + i, icon("duration.preset").amount(Math.min(64, i + 1))
                    .name(core.lang().get(viewer, "gui.duration.preset.name",
                            "duration", core.lang().formatDuration(viewer, seconds * 1000)))
                    .lore(core.lang().getList(viewer, temporary
                            ? "gui.duration.preset.lore-extend"
                            : "gui.duration.preset.lore-set"))
                    .build(), event -> {
                // Extending never counts from a past expiry: with an expiry five minutes ago and
                // the 1h preset, the new expiry is now plus 3600000 ms, not the old one plus an
                // hour.
                long base = temporary ? Math.max(initial, System.currentTimeMillis())
                        : System.currentTimeMillis();
                onDone.accept(base + seconds * 1000);
            });
        }

        // Make it permanent.
        set(20, icon("duration.permanent")
                .name(core.lang().get(viewer, "gui.duration.permanent.name"))
                .lore(core.lang().getList(viewer, "gui.duration.permanent.lore"))
                .build(), event -> onDone.accept(0L));

        // Manual duration.
        set(22, icon("common.manual-input")
                .name(core.lang().get(viewer, "gui.duration.custom.name"))
                .lore(core.lang().getList(viewer, "gui.duration.custom.lore"))
                .build(), event -> core.menus().requestInput(viewer, "gui.input.duration", "", value -> {
                    // An empty input cancels and reopens the menu instead of being reported as an
                    // error.
                    if (value.isEmpty()) {
                        open();
                        return;
                    }
                    long seconds = Durations.parseSeconds(value,
                            core.lang().durationAliases(core.lang().languageOf(viewer)));
                    // parseSeconds signals an unparsable value with INVALID; the viewer is told and
                    // the menu reopens, so the callback is not called.
                    if (seconds == Durations.INVALID) {
                        core.lang().prefixed(viewer, "error.bad-duration", "value", value);
                        open();
                        return;
                    }
                    // Manual durations always count from now through toExpiry, unlike the presets,
                    // which extend an existing expiry.
                    onDone.accept(Durations.toExpiry(seconds));
                }));
        addBackButton(27);
        addCloseButton(35);
    }
}
