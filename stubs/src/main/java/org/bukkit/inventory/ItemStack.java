/* Stand-in for the Paper/Bukkit API (not the real one): only the members ShadowPermissions and bStats call. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private int amount = 1;
    private Meta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy; changes take effect through {@link #setItemMeta}. */
    public ItemMeta getItemMeta() {
        // Never null here for any type, whereas Bukkit returns null meta for air.
        return meta == null ? new Meta(type == Material.PLAYER_HEAD) : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : ((Meta) itemMeta).clone();
        // Always reports success, while Bukkit returns false when the meta does not fit the item
        // type.
        return true;
    }

    private static final class Meta implements SkullMeta {
        private final boolean skull;
        private Component name;
        private List<Component> lore;
        private Boolean glint;
        private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
        private PlayerProfile profile;

        Meta(boolean skull) {
            this.skull = skull;
        }

        @Override
        public void displayName(Component value) {
            name = value;
        }

        @Override
        public Component displayName() {
            return name;
        }

        @Override
        public void lore(List<Component> value) {
            lore = value == null ? null : new ArrayList<>(value);
        }

        @Override
        public List<Component> lore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void setEnchantmentGlintOverride(Boolean value) {
            glint = value;
        }

        @Override
        public void addItemFlags(ItemFlag... value) {
            flags.addAll(List.of(value));
        }

        @Override
        public void setPlayerProfile(PlayerProfile value) {
            // Every meta in this stub implements SkullMeta. In Paper, only head metas are
            // SkullMeta at all.
            if (!skull) {
                throw new UnsupportedOperationException("not a skull");
            }
            profile = value;
        }

        @Override
        public Meta clone() {
            Meta copy = new Meta(skull);
            copy.name = name;
            copy.lore(lore);
            copy.glint = glint;
            copy.flags.addAll(flags);
            copy.profile = profile;
            return copy;
        }
    }
}
