/*
 * Edits a track's ordered group list in place: each click on an entry removes, moves up or moves
 * down that group, then publishes the track and redraws. The add button opens a group picker whose
 * choice is appended, and the delete button asks for confirmation before removing the track. Every
 * change is sent through sync right away.
 */
package net.lorletix.permissions.core.gui.menus;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.core.gui.Menu;
import net.lorletix.permissions.core.model.TrackImpl;

import org.bukkit.entity.Player;

/**
 * A track's group ladder: left-click an entry to move it up, right-click to move
 * it down, shift+right-click to remove it, or append groups. Every change is
 * published right away; there is no save step.
 */
public final class TrackEditMenu extends Menu {

    private final TrackImpl track;

    public TrackEditMenu(ShadowPerms core, Player viewer, TrackImpl track) {
        super(core, viewer);
        this.track = track;
    }

    @Override
    protected Component title() {
        return core.lang().get(viewer, "gui.track-editor.title", "track", track.name());
    }

    @Override
    protected int rows() { return 5; }

    @Override
    protected void build() {
        List<String> groups = track.groups();
        // Only the first 27 groups are drawn, in slots 0–26; later groups still belong to the
        // track but get no icon.
        for (int i = 0; i < groups.size() && i < 27; i++) {
            String group = groups.get(i);
            // Positions are one-based and also set the stack size, so the third group shows a
            // stack of 3.
            int position = i + 1;
            set(i, icon("track-editor.entry").amount(position)
                    .name(core.lang().get(viewer, "gui.track-editor.entry.name",
                            "position", position, "group", group))
                    .lore(core.lang().getList(viewer, "gui.track-editor.entry.lore"))
                    .build(), event -> {
                // Shift+right is checked before the plain right-click branch, so removing never
                // also moves a group down; a shift+left click falls through to the move-up branch.
                if (event.isShiftClick() && event.isRightClick()) {
                    track.remove(group);
                    core.sync().publishTrack(track.name());
                    refresh();
                } else if (event.isLeftClick() && position > 1) {
                    // A move is a remove followed by an insert at the position one lower; the
                    // first entry cannot move up.
                    track.remove(group);
                    track.insert(group, position - 1);
                    core.sync().publishTrack(track.name());
                    refresh();
                } else if (event.isRightClick() && position < groups.size()) {
                    track.remove(group);
                    track.insert(group, position + 1);
                    core.sync().publishTrack(track.name());
                    refresh();
                }
            });
        }

        // Append a group to the end of the ladder.
        set(31, icon("common.create").name(core.lang().get(viewer, "gui.track-editor.add.name"))
                .lore(core.lang().getList(viewer, "gui.track-editor.add.lore")).build(),
                event -> new GroupPickerMenu(core, viewer, name -> {
                    track.append(name);
                    core.sync().publishTrack(track.name());
                    open();
                }).parent(this).open());

        set(35, icon("common.delete").name(core.lang().get(viewer, "gui.track-editor.delete.name")).build(),
                event -> new ConfirmMenu(core, viewer,
                        core.lang().get(viewer, "gui.confirm.delete-track", "track", track.name()),
                        () -> {
                            // After deleting, everything is published and the track list opens in
                            // place of this editor, since its track no longer exists.
                            core.holders().deleteTrack(track.name());
                            core.sync().publishAll();
                            new TrackListMenu(core, viewer).open();
                        },
                        this::open).open());

        addBackButton(36);
        addCloseButton(44);
    }
}
