/*
 * Shows a six-row, paged chest menu of all tracks, in one of two modes chosen by whether a subject
 * user was given. Without a subject, clicking a track opens its editor and a create button asks
 * for a new track name. With a subject, clicks promote or demote that user along the track and the
 * result is reported in chat. Page buttons change page and call open(), and build() clamps the
 * page to a valid one.
 */
package net.lorletix.permissions.core.gui.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.service.TrackManager;
import net.lorletix.permissions.core.gui.Menu;
import net.lorletix.permissions.core.model.TrackImpl;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.core.util.Guards;

import org.bukkit.entity.Player;

/** Lists tracks: plain tracks for everyone, or promote/demote for a specific user. */
public final class TrackListMenu extends Menu {

    /**
     * Slots 0-44 hold track entries; the bottom row, slots 45-53, holds the controls.
     */
    private static final int PAGE_SIZE = 45;

    /**
     * Fixed at construction; decides the title, the entry lore key, the click action and whether
     * the create button appears.
     */
    private final UserImpl subject; // null = plain track listing/creation
    private int page;

    public TrackListMenu(ShadowPerms core, Player viewer) {
        this(core, viewer, null);
    }

    public TrackListMenu(ShadowPerms core, Player viewer, UserImpl subject) {
        super(core, viewer);
        this.subject = subject;
    }

    @Override
    protected Component title() {
        return subject == null
                ? core.lang().get(viewer, "gui.tracks.title")
                : core.lang().get(viewer, "gui.tracks.title-user", "user", subject.username());
    }

    @Override
    protected int rows() { return 6; }

    @Override
    protected void build() {
        List<TrackImpl> tracks = new ArrayList<>(core.holders().tracks());
        // Ceiling division with at least one page: 46 tracks give (46 + 44) / 45 = 2 pages, and no
        // tracks still give 1 page.
        int pages = Math.max(1, (tracks.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps a page left over from an earlier build, so page 1 after the list shrank to 45
        // tracks becomes page 0.
        page = Math.max(0, Math.min(page, pages - 1));
        int from = page * PAGE_SIZE;

        if (tracks.isEmpty()) {
            set(22, icon("common.empty").name(core.lang().get(viewer, "gui.tracks.empty")).build());
        }
        for (int i = 0; i < PAGE_SIZE && from + i < tracks.size(); i++) {
            TrackImpl track = tracks.get(from + i);
            set(i, icon("tracks.entry").name(core.lang().get(viewer, "gui.tracks.entry.name",
                            "track", track.name()))
                    .lore(core.lang().getList(viewer,
                            subject == null ? "gui.tracks.entry.lore" : "gui.tracks.entry.lore-user",
                            "groups", track.groups().isEmpty()
                                    ? core.lang().raw(viewer, "gui.common.none")
                                    : fit(String.join(" -> ", track.groups())),
                            "current", subject == null ? "" : currentOn(track)))
                    .build(), event -> {
                // With no subject the track opens its editor with this menu as parent; otherwise
                // right-click demotes and any other click promotes.
                if (subject == null) {
                    new TrackEditMenu(core, viewer, track).parent(this).open();
                } else if (event.isRightClick()) {
                    move(track, false); // demote
                } else {
                    move(track, true);  // promote
                }
            });
        }

        addBackButton(45);
        if (page > 0) {
            set(46, icon("common.page-previous").name(core.lang().get(viewer, "gui.common.previous-page")).build(),
                    event -> { page--; open(); });
        }
        if (subject == null) {
            set(49, icon("common.create").name(core.lang().get(viewer, "gui.tracks.create")).build(), event ->
                    core.menus().requestInput(viewer, "gui.input.track-name", "", name -> {
                        // Input is trimmed and lower-cased first. An empty result creates nothing
                        // and reports no error. A valid name creates the track and publishes
                        // through sync. An invalid one reports the raw input.
                        String clean = name.trim().toLowerCase(Locale.ROOT);
                        if (clean.isEmpty() || Guards.validName(clean)) {
                            if (!clean.isEmpty()) {
                                core.holders().createTrack(clean);
                                core.sync().publishAll();
                            }
                        } else {
                            core.lang().prefixed(viewer, "error.bad-name", "value", name);
                        }
                        // Runs on every branch, so the listing reopens whether or not a track was
                        // created.
                        open();
                    }));
        }
        if (page < pages - 1) {
            set(52, icon("common.page-next").name(core.lang().get(viewer, "gui.common.next-page")).build(),
                    event -> { page++; open(); });
        }
        addCloseButton(53);
    }

    /** The first of the user's parent groups that is on the track. */
    private String currentOn(TrackImpl track) {
        // Parent order decides the answer when the user has several groups on the same track; with
        // none on it, the raw 'none' text is shown.
        for (String parent : subject.parents()) {
            if (track.contains(parent)) return parent;
        }
        return core.lang().raw(viewer, "gui.common.none");
    }

    private void move(TrackImpl track, boolean up) {
        // A move refused by Guards.canMoveOnTrack sends the weight-protection error and never
        // reaches the track API.
        if (!Guards.canMoveOnTrack(core, viewer, subject, track, up)) {
            core.lang().prefixed(viewer, "error.weight-protection");
            return;
        }
        CompletableFuture<TrackManager.MoveResult> future = up
                ? core.api().tracks().promote(subject, track.name())
                : core.api().tracks().demote(subject, track.name());
        // The promote or demote future completes later, so the chat report and the menu refresh
        // are handed to core.tasks().player for the viewer.
        future.thenAccept(result -> core.tasks().player(viewer, () -> {
            report(result, up);
            refresh();
        }));
    }

    private void report(TrackManager.MoveResult result, boolean up) {
        core.lang().prefixed(viewer, reportKey(result, up),
                "user", subject.username(), "from", result.from(), "to", result.to());
    }

    /** The lang key that reports a promote or demote result; the command layer uses it too. */
    public static String reportKey(TrackManager.MoveResult result, boolean up) {
        // A switch expression over the status enum with no default, so a new status value fails
        // compilation until it gets a key; SUCCESS and END_OF_TRACK also depend on the direction.
        return switch (result.status()) {
            case SUCCESS -> up ? "track.promoted" : "track.demoted";
            case ADDED_TO_FIRST -> "track.added-to-first";
            case END_OF_TRACK -> up ? "track.at-top" : "track.at-bottom";
            case AMBIGUOUS -> "track.ambiguous";
            case UNKNOWN_TRACK -> "track.unknown";
            case REFUSED -> "track.refused";
        };
    }
}
