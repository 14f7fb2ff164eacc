// Stand-in for Minecraft's CraftingBookCategory: the real game cannot be had here.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory { BUILDING, REDSTONE, EQUIPMENT, MISC }
