/* Stand-in for the Paper/Bukkit API (not the real one): only the members ShadowPermissions and bStats call. */
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemFlag;

public interface ItemMeta {
    void displayName(Component name);

    Component displayName();

    void lore(List<Component> lore);

    List<Component> lore();

    void setEnchantmentGlintOverride(Boolean glint);

    void addItemFlags(ItemFlag... flags);
}
