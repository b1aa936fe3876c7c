package net.lorletix.permissions.core.gui;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * A small fluent builder for GUI item stacks: set the material, name, lore and
 * flags, then {@link #build()}.
 */
public final class Icon {
    private final ItemStack item;
    private final List<Component> lore = new ArrayList<>();

    private Icon(final Material material) {
        this.item = new ItemStack(material);
    }

    /**
     * Starts an icon with the given material.
     *
     * @param material the item type
     * @return a new icon builder
     */
    public static Icon of(final Material material) {
        return new Icon(material);
    }

    /**
     * Starts an icon from a material name, with a fallback for unknown names.
     *
     * @param materialName the material name to match
     * @param fallback     the material used when the name does not match
     * @return a new icon builder
     */
    public static Icon of(final String materialName, final Material fallback) {
        // Material names are matched in upper case, so "stone" and "STONE" give the same material.
        final Material material = Material.matchMaterial(materialName.toUpperCase(Locale.ROOT));
        return new Icon(material == null ? fallback : material);
    }

    /**
     * Starts a player-head icon for a player. The owner's profile is applied
     * when its textures are known or can be completed from the cache; any
     * failure leaves a plain head.
     *
     * @param owner the player the head represents
     * @return a new icon builder
     */
    public static Icon head(final OfflinePlayer owner) {
        final Icon icon = new Icon(Material.PLAYER_HEAD);
        final ItemMeta meta = icon.item.getItemMeta();
        // When the meta is not a SkullMeta the head is returned without a profile.
        if (meta instanceof SkullMeta skull) {
            try {
                final PlayerProfile profile = owner.getPlayerProfile();
                // The head is given the profile only when it has textures or cached data fills
                // them in.
                if (profile.hasTextures() || profile.completeFromCache(false, false)) {
                    skull.setPlayerProfile(profile);
                    icon.item.setItemMeta(skull);
                }
            } catch (Throwable ignored) {
                // Fall back to a plain head.
            }
        }
        return icon;
    }

    /**
     * Sets a single-line display name, forcing italics off.
     *
     * @param name the display name
     * @return this icon, for chaining
     */
    public Icon name(final Component name) {
        final ItemMeta meta = this.item.getItemMeta();
        // Item names render in italics unless this is switched off.
        meta.displayName(name.decoration(TextDecoration.ITALIC, false));
        this.item.setItemMeta(meta);
        return this;
    }

    /**
     * Appends one lore line, forcing italics off.
     *
     * @param line the lore line
     * @return this icon, for chaining
     */
    public Icon lore(final Component line) {
        // Every lore line has italics off, including those added through the list overload.
        this.lore.add(line.decoration(TextDecoration.ITALIC, false));
        return this;
    }

    /**
     * Appends several lore lines.
     *
     * @param lines the lore lines
     * @return this icon, for chaining
     */
    public Icon lore(final List<Component> lines) {
        for (final Component line : lines) {
            this.lore(line);
        }
        return this;
    }

    /**
     * Appends a blank lore line.
     *
     * @return this icon, for chaining
     */
    public Icon blank() {
        this.lore.add(Component.empty());
        return this;
    }

    /**
     * Sets the stack amount, clamped to the valid 1..64 range.
     *
     * @param amount the stack amount
     * @return this icon, for chaining
     */
    public Icon amount(final int amount) {
        // With amount 0 the stack gets 1, with 100 it gets 64.
        this.item.setAmount(Math.max(1, Math.min(64, amount)));
        return this;
    }

    /**
     * Adds the enchantment-glint override, used to mark active toggles.
     *
     * @param glowing true to add the glint
     * @return this icon, for chaining
     */
    public Icon glow(final boolean glowing) {
        if (glowing) {
            final ItemMeta meta = this.item.getItemMeta();
            meta.setEnchantmentGlintOverride(true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            this.item.setItemMeta(meta);
        }
        return this;
    }

    /**
     * Builds the item, applying the accumulated lore and hiding the noisy
     * default tooltips so the custom lore is the only thing shown.
     *
     * @return the built item stack
     */
    public ItemStack build() {
        final ItemMeta meta = this.item.getItemMeta();
        if (!this.lore.isEmpty()) {
            // Lore is set only when lines were added, so an icon with no lore keeps its existing
            // lore.
            meta.lore(this.lore);
        }
        // Flags are added on every build, so they hold even for icons without custom lore.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        this.item.setItemMeta(meta);
        // The same stack is returned on each call, not a copy.
        return this.item;
    }
}
