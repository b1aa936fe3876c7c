package net.lorletix.permissions.core.prompt;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.lorletix.permissions.ShadowPerms;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Click-to-confirm prompts for destructive commands, with a typed
 * confirm/cancel fallback for console. Pending prompts are kept in memory
 * with a timeout and bound to the sender that created them.
 */
public final class Prompts {

    /**
     * Prompts from ask use this window; inputButtons takes its deadline from the caller instead.
     */
    private static final long TIMEOUT_MILLIS = 60_000L;

    private final ShadowPerms core;
    /**
     * Keyed by the short token that goes into the button command. Concurrent because clicks arrive
     * as commands while expiry sweeps run from other calls.
     */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    public Prompts(ShadowPerms core) {
        this.core = core;
    }

    /**
     * Show a confirmation prompt. The action only runs when the sender
     * confirms it, and only once.
     */
    public void ask(CommandSender sender, Component question, Runnable onConfirm, Runnable onCancel) {
        if (skipsConfirmation(sender)) {
            // Operators who've disabled the safety net, and holders of the
            // bypass permission, get no prompt — print the question (so the
            // outcome is still known) and run straight away.
            sender.sendMessage(core.lang().render(sender, "<prefix>").append(question));
            core.lang().send(sender, "prompt.auto-confirmed");
            if (onConfirm != null) {
                onConfirm.run();
            }
            return;
        }

        expireOld();
        String token = newToken();
        // The prompt is bound to the sender's owner id, so only the same player, or console for
        // every non-player sender, can resolve it.
        pending.put(token, new Pending(ownerOf(sender), onConfirm, onCancel, System.currentTimeMillis() + TIMEOUT_MILLIS));

        sender.sendMessage(core.lang().render(sender, "<prefix>").append(question));
        sender.sendMessage(buttons(sender, token));
        sendConsoleFallback(sender);
    }

    /** Lang-key variant of {@link #ask(CommandSender, Component, Runnable, Runnable)}. */
    public void askKey(CommandSender sender, String key, Runnable onConfirm, Runnable onCancel, Object... placeholders) {
        ask(sender, core.lang().get(sender, key, placeholders), onConfirm, onCancel);
    }

    /**
     * Non-player senders can't click the buttons, so they get a plain-text
     * hint naming the confirm and cancel commands.
     */
    private void sendConsoleFallback(CommandSender sender) {
        if (sender instanceof Player) {
            return;
        }
        core.lang().send(sender, "prompt.console-hint",
                "confirm", "perm confirm", "cancel", "perm cancel");
    }

    /**
     * Build a yes / no button pair for an input flow whose deadline is chosen
     * by the caller instead of the normal timeout. The buttons are returned so
     * the caller can place them in its own message.
     *
     * <p>Pass a {@code null} {@code yesKey} to get only the no button.
     */
    public Component inputButtons(CommandSender sender, long deadline,
                                  String yesKey, Runnable onYes,
                                  String noKey, Runnable onNo,
                                  Object... placeholders) {
        expireOld();
        String token = newToken();
        // The deadline is stored as given. One already in the past is dropped by the next sweep,
        // and any resolve on it reports expired.
        pending.put(token, new Pending(ownerOf(sender), onYes, onNo, deadline));

        // The no button is built first because it is returned on its own when yesKey is null.
        Component cancel = labelled(sender, token, noKey, false, placeholders);
        if (yesKey == null) {
            return cancel;
        }
        return Component.text()
                .append(labelled(sender, token, yesKey, true, placeholders))
                .append(core.lang().get(sender, "prompt.separator"))
                .append(cancel)
                .build();
    }

    /** Resolve the latest pending prompt for {@code sender} as if they clicked it. */
    public boolean resolveLatest(CommandSender sender, boolean confirmed) {
        expireOld();
        UUID owner = ownerOf(sender);
        // The most recent still-pending token for this sender wins, regardless
        // of how its random id sorts lexically.
        String latest = null;
        // Picks the largest deadline rather than the newest insertion. With inputButtons
        // deadlines, a prompt with a later deadline can win over one created afterwards.
        long best = Long.MIN_VALUE;
        for (Map.Entry<String, Pending> entry : pending.entrySet()) {
            if (entry.getValue().owner().equals(owner) && entry.getValue().deadline() > best) {
                best = entry.getValue().deadline();
                latest = entry.getKey();
            }
        }
        if (latest == null) {
            core.lang().prefixed(sender, "prompt.nothing-pending");
            return false;
        }
        return resolve(sender, latest, confirmed);
    }

    /** Resolve a prompt as if {@code sender} had clicked the corresponding button. */
    public boolean resolve(CommandSender sender, String token, boolean confirmed) {
        // Lookup happens before ownership is checked, so someone else's token leaves the prompt in
        // place for its owner.
        Pending prompt = pending.get(token);
        if (prompt == null) {
            core.lang().prefixed(sender, "prompt.expired");
            return false;
        }
        if (!prompt.owner().equals(ownerOf(sender))) {
            core.lang().prefixed(sender, "prompt.not-yours");
            return false;
        }
        // Removed before the deadline check and before running, so a second click or a concurrent
        // resolve finds nothing and the action runs at most once. A late click still consumes the
        // prompt.
        pending.remove(token);
        // Needed besides expireOld, because resolve does not sweep and a prompt can outlive its
        // deadline until the next sweep.
        if (System.currentTimeMillis() > prompt.deadline()) {
            core.lang().prefixed(sender, "prompt.expired");
            return false;
        }
        Runnable action = confirmed ? prompt.confirm() : prompt.cancel();
        if (action != null) {
            action.run();
        }
        return true;
    }

    /**
     * True when {@code sender} should not be asked for confirmation: either the
     * operator turned the gate off (confirm-destructive=false) or the sender
     * holds the bypass node. Whenever this is true the action runs immediately.
     */
    private boolean skipsConfirmation(CommandSender sender) {
        // The config gate is checked first, so with confirmation turned off the permission is
        // never consulted.
        return !core.config().confirmDestructive
                || sender.hasPermission("shadowperms.bypass.confirm");
    }

    /**
     * Drops every pending prompt of this owner without running any cancel action. For console this
     * clears prompts of all non-player senders.
     */
    public void clear(CommandSender sender) {
        UUID owner = ownerOf(sender);
        pending.entrySet().removeIf(entry -> entry.getValue().owner().equals(owner));
    }

    private void expireOld() {
        long now = System.currentTimeMillis();
        // Strict less-than keeps a prompt whose deadline equals now. resolve only rejects it once
        // the time is past the deadline.
        pending.entrySet().removeIf(entry -> entry.getValue().deadline() < now);
    }

    private Component buttons(CommandSender sender, String token) {
        return Component.text()
                .append(button(sender, token, true))
                .append(core.lang().get(sender, "prompt.separator"))
                .append(button(sender, token, false))
                .build();
    }

    private Component button(CommandSender sender, String token, boolean confirm) {
        return labelled(sender, token, confirm ? "prompt.confirm" : "prompt.cancel", confirm);
    }

    /** Build one clickable confirm/cancel button for a pending {@code token}, labelled from {@code key}. */
    private Component labelled(CommandSender sender, String token, String key, boolean yes, Object... placeholders) {
        // Both yes and no carry the same token, so answering either one consumes the whole prompt.
        String command = "/shadowpermissions prompt " + token + (yes ? " yes" : " no");
        return core.lang().get(sender, key + ".label", placeholders)
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(core.lang().get(sender, key + ".hover", placeholders)));
    }

    private UUID ownerOf(CommandSender sender) {
        // All non-player senders share one owner id and can therefore resolve each other's
        // prompts.
        return sender instanceof Player player ? player.getUniqueId() : CONSOLE;
    }

    private static String newToken() {
        // Keeps only the first 8 hex characters of a random UUID, so tokens are short but not
        // guaranteed unique. put would overwrite an earlier prompt with the same token.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private static final UUID CONSOLE = new UUID(0, 0);

    private record Pending(UUID owner, Runnable confirm, Runnable cancel, long deadline) {
    }
}
