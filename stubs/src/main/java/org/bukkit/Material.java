/* Stand-in for the Paper/Bukkit API (not the real one): only the members ShadowPermissions and bStats call. */
package org.bukkit;

import java.util.Locale;

/** The materials the plugin names, plus the air kinds; not the game's full list. */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR,
    ARROW, BARREL, BARRIER, BEACON, BEDROCK, BOOK, BOOKSHELF, CANDLE, CHEST, CLOCK, COMPARATOR, COMPASS,
    EMERALD, ENCHANTED_BOOK, ENDER_CHEST, ENDER_PEARL, FILLED_MAP, GOLDEN_HELMET, GRAY_STAINED_GLASS_PANE,
    GRAY_WOOL, HOPPER, IRON_BARS, IRON_CHAIN, LADDER, LEATHER_HELMET, LEVER, LIGHT_GRAY_DYE, LIGHT_GRAY_WOOL,
    LIME_CANDLE, LIME_CONCRETE, LIME_DYE, LIME_STAINED_GLASS_PANE, LIME_WOOL, MAP, NAME_TAG, NETHERITE_HELMET,
    NETHER_STAR, OAK_SIGN, PAPER, PLAYER_HEAD, RAIL, REDSTONE_TORCH, RED_CONCRETE, RED_DYE,
    RED_STAINED_GLASS_PANE, SPECTRAL_ARROW, STONE, SUNFLOWER, TNT, WHITE_BANNER, WHITE_WOOL, WRITABLE_BOOK,
    YELLOW_BANNER;

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public static Material matchMaterial(String name) {
        // Bukkit also drops other non-word characters; here they stay and give null.
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
