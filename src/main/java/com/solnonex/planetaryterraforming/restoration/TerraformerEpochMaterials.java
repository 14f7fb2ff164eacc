/*
 * Defines the input material quotas for each terraformer epoch and which items count toward each
 * slot. Per-epoch tables hold quantity targets, water targets and display labels, indexed as
 * [epoch][slot]. The accessors return 0 or an empty string for any epoch outside 1 to 7 or any
 * slot outside 0 to 3. matches first requires a nonzero target for the slot, then tests the stack
 * against item groups that are shared across epochs.
 */
package com.solnonex.planetaryterraforming.restoration;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class TerraformerEpochMaterials {
    /**
     * Row index is the epoch and column is the slot. Column 3 is 0 in every row, so slot 3 never
     * accepts items, and epochs 4 and 5 only use slot 0.
     */
    private static final int[][] TARGETS = {
            {0, 0, 0, 0},
            {256, 128, 64, 0},
            {512, 256, 256, 0},
            {512, 256, 256, 0},
            {1024, 0, 0, 0},
            {1024, 0, 0, 0},
            {2048, 512, 1024, 0},
            {2048, 1024, 512, 0},
    };

    /**
     * Indexed by epoch; an epoch whose entry is 0 needs no water.
     */
    private static final int[] WATER_TARGETS = {0, 0, 0, 0, 64000, 128000, 0, 256000};

    /**
     * Row and column line up with TARGETS; a slot whose target is 0 has an empty label.
     */
    private static final String[][] LABELS = {
            {"", "", "", ""},
            {"Terracotta", "Stone", "Gravel", ""},
            {"Sand", "Sandstone", "Terracotta", ""},
            {"Dirt", "Clay/Mud", "Gravel", ""},
            {"Sand/Gravel", "", "", ""},
            {"Coal", "", "", ""},
            {"Seeds", "Saplings", "Dirt/Moss", ""},
            {"Dirt/Moss", "Seeds", "Saplings", ""},
    };

    private TerraformerEpochMaterials() {
    }

    public static int target(int epoch, int slot) {
        // Guards the array bounds, so epoch 0, epoch 8 or slot 4 yield 0 instead of throwing.
        return epoch >= 1 && epoch <= 7 && slot >= 0 && slot < 4 ? TARGETS[epoch][slot] : 0;
    }

    public static int waterTarget(int epoch) {
        return epoch >= 1 && epoch <= 7 ? WATER_TARGETS[epoch] : 0;
    }

    public static String label(int epoch, int slot) {
        return epoch >= 1 && epoch <= 7 && slot >= 0 && slot < 4 ? LABELS[epoch][slot] : "";
    }

    public static boolean matches(int epoch, int slot, ItemStack stack) {
        // The zero-target check rejects slot 3 and unused slots before any item test, and it also
        // rejects out-of-range epochs.
        if (stack.isEmpty() || target(epoch, slot) == 0) {
            return false;
        }

        boolean terracotta = stack.is(ItemTags.TERRACOTTA);
        boolean stone = stack.is(Items.STONE) || stack.is(Items.COBBLESTONE) || stack.is(Items.DEEPSLATE) || stack.is(Items.COBBLED_DEEPSLATE)
                || stack.is(Items.GRANITE) || stack.is(Items.DIORITE) || stack.is(Items.ANDESITE) || stack.is(Items.BASALT) || stack.is(Items.BLACKSTONE);
        boolean sand = stack.is(Items.SAND) || stack.is(Items.RED_SAND);
        boolean sandstone = stack.is(Items.SANDSTONE) || stack.is(Items.RED_SANDSTONE) || stack.is(Items.CUT_SANDSTONE) || stack.is(Items.CUT_RED_SANDSTONE)
                || stack.is(Items.CHISELED_SANDSTONE) || stack.is(Items.CHISELED_RED_SANDSTONE) || stack.is(Items.SMOOTH_SANDSTONE) || stack.is(Items.SMOOTH_RED_SANDSTONE);
        boolean dirt = stack.is(Items.DIRT) || stack.is(Items.COARSE_DIRT) || stack.is(Items.ROOTED_DIRT) || stack.is(Items.GRASS_BLOCK);
        boolean seeds = stack.is(Items.WHEAT_SEEDS) || stack.is(Items.BEETROOT_SEEDS) || stack.is(Items.MELON_SEEDS) || stack.is(Items.PUMPKIN_SEEDS)
                || stack.is(Items.TORCHFLOWER_SEEDS) || stack.is(Items.PITCHER_POD);
        boolean sapling = stack.is(ItemTags.SAPLINGS) || stack.is(Items.MANGROVE_PROPAGULE) || stack.is(Items.AZALEA) || stack.is(Items.FLOWERING_AZALEA);
        // Soil extends the dirt group with moss and mud, so epochs 6 and 7 accept more blocks than
        // epoch 3's dirt slot.
        boolean soil = dirt || stack.is(Items.MOSS_BLOCK) || stack.is(Items.MUD);

        return switch (epoch) {
            case 1 -> switch (slot) {
                case 0 -> terracotta;
                case 1 -> stone;
                case 2 -> stack.is(Items.GRAVEL);
                default -> false;
            };
            case 2 -> switch (slot) {
                case 0 -> sand;
                case 1 -> sandstone;
                case 2 -> terracotta;
                default -> false;
            };
            case 3 -> switch (slot) {
                case 0 -> dirt;
                case 1 -> stack.is(Items.CLAY) || stack.is(Items.MUD);
                case 2 -> stack.is(Items.GRAVEL);
                default -> false;
            };
            // Epochs 4 and 5 have a single slot, so every other slot falls through to false.
            case 4 -> slot == 0 && (sand || stack.is(Items.GRAVEL));
            case 5 -> slot == 0 && (stack.is(Items.COAL) || stack.is(Items.CHARCOAL) || stack.is(Items.COAL_BLOCK));
            case 6 -> switch (slot) {
                case 0 -> seeds;
                case 1 -> sapling;
                case 2 -> soil;
                default -> false;
            };
            case 7 -> switch (slot) {
                case 0 -> soil;
                case 1 -> seeds;
                case 2 -> sapling;
                default -> false;
            };
            default -> false;
        };
    }
}
