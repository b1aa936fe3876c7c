/* Stand-in for the Paper/Bukkit API (not the real one): only the members ShadowPermissions and bStats call. */
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Attachments and the declared defaults of the server's permissions, as a player's permissible. */
public class PermissibleBase implements Permissible {
    private final ServerOperator opable;
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    private volatile Map<String, PermissionAttachmentInfo> permissions = new LinkedHashMap<>();

    public PermissibleBase(ServerOperator opable) {
        this.opable = opable;
        recalculatePermissions();
    }

    @Override
    public boolean isOp() {
        return opable != null && opable.isOp();
    }

    @Override
    public void setOp(boolean value) {
        if (opable == null) {
            throw new UnsupportedOperationException("Cannot change op value as no ServerOperator is set");
        }
        opable.setOp(value);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return permissions.containsKey(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean isPermissionSet(Permission permission) {
        return isPermissionSet(permission.getName());
    }

    @Override
    public boolean hasPermission(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        PermissionAttachmentInfo info = permissions.get(key);
        if (info != null) {
            return info.getValue();
        }
        Permission declared = Bukkit.getServer().getPluginManager().getPermission(key);
        return (declared != null ? declared.getDefault() : Permission.DEFAULT_PERMISSION).getValue(isOp());
    }

    @Override
    public boolean hasPermission(Permission permission) {
        PermissionAttachmentInfo info = permissions.get(permission.getName().toLowerCase(Locale.ROOT));
        return info != null ? info.getValue() : permission.getDefault().getValue(isOp());
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalArgumentException("Plugin " + plugin + " is disabled");
        }
        PermissionAttachment attachment = new PermissionAttachment(plugin, this);
        attachments.add(attachment);
        recalculatePermissions();
        return attachment;
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        // Unlike Bukkit, the attachment's removal callback is never run here.
        if (!attachments.remove(attachment)) {
            throw new IllegalArgumentException("Given attachment is not part of Permissible object " + opable);
        }
        recalculatePermissions();
    }

    @Override
    public void recalculatePermissions() {
        Map<String, PermissionAttachmentInfo> fresh = new LinkedHashMap<>();
        // With no server set, defaults are skipped rather than failing as in Bukkit. A lookup of
        // an unset name in hasPermission still needs a server.
        if (Bukkit.getServer() != null) {
            // Children of declared permissions are never expanded, for defaults or for attachment
            // entries, whereas Bukkit also grants each granted permission's children.
            for (Permission declared : Bukkit.getServer().getPluginManager().getPermissions()) {
                if (declared.getDefault().getValue(isOp())) {
                    String key = declared.getName().toLowerCase(Locale.ROOT);
                    fresh.put(key, new PermissionAttachmentInfo(this, key, null, true));
                }
            }
        }
        for (PermissionAttachment attachment : attachments) {
            for (Map.Entry<String, Boolean> entry : attachment.getPermissions().entrySet()) {
                fresh.put(entry.getKey(), new PermissionAttachmentInfo(this, entry.getKey(), attachment, entry.getValue()));
            }
        }
        permissions = fresh;
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return new LinkedHashSet<>(permissions.values());
    }
}
