/*
 * Stand-in for Paper's org.bukkit.Material: a few blocks and items, enough for the stats files
 * used here. Unknown names match nothing.
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    STONE(true), COBBLESTONE(true), DIRT(true), GRASS_BLOCK(true), SAND(true), GRAVEL(true),
    OAK_LOG(true), OAK_PLANKS(true), GLASS(true), TORCH(true), CRAFTING_TABLE(true), FURNACE(true),
    CHEST(true), DEEPSLATE(true), NETHERRACK(true),
    DIAMOND_PICKAXE(false), IRON_PICKAXE(false), DIAMOND_SWORD(false), BOW(false), ARROW(false),
    BREAD(false), STICK(false), WATER_BUCKET(false), ENDER_PEARL(false);

    private final boolean block;

    Material(boolean block) { this.block = block; }

    public boolean isBlock() { return block; }

    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
