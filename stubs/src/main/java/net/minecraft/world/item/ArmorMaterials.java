// Stand-in for Minecraft's ArmorMaterials: the real game cannot be had here.
package net.minecraft.world.item;

public enum ArmorMaterials { LEATHER, CHAIN, IRON, GOLD, DIAMOND, TURTLE, NETHERITE }
