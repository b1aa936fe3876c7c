/*
 * Shows a three-row yes/no dialog: the question sits in slot 4, slot 11 runs onConfirm and slot 15
 * runs onCancel. What happens after either choice is left entirely to the callbacks the caller
 * passes in.
 */
package net.lorletix.permissions.core.gui.menus;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.core.gui.Menu;

import org.bukkit.entity.Player;

/** Diálogo de confirmación genérico de la GUI. */
public final class ConfirmMenu extends Menu {

    private final Component question;
    private final Runnable onConfirm;
    private final Runnable onCancel;

    public ConfirmMenu(ShadowPerms core, Player viewer, Component question, Runnable onConfirm, Runnable onCancel) {
        super(core, viewer);
        this.question = question;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    @Override
    protected Component title() {
        return core.lang().get(viewer, "gui.confirm.title");
    }

    @Override
    protected int rows() {
        return 3;
    }

    @Override
    protected void build() {
        set(4, icon("common.question")
                .name(question)
                .lore(core.lang().getList(viewer, "gui.confirm.explain"))
                .build());
        set(11, icon("common.confirm-yes")
                .name(core.lang().get(viewer, "gui.confirm.yes")).build(), event -> onConfirm.run());
        set(15, icon("common.confirm-no")
                .name(core.lang().get(viewer, "gui.confirm.no")).build(), event -> onCancel.run());
    }
}
