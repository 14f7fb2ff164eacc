/*
 * Each tick, walks the controller's greenhouse farmland and, for each plot inside an operational
 * greenhouse, harvests it into the habitat logistics network or plants an empty plot from seeds
 * stored there. Ripe crops, the upper part of sugar cane, ripe berries and fruit beside a stem are
 * all handled. Every action costs FE_PER_ACTION of the controller's workshop energy. hasEnergy
 * checks the charge before any work, and useEnergy takes it just before the world changes.
 * canStoreAll tests a copy of the network's slots, so a harvest only starts when all of its drops
 * would fit; anything the real insert still refuses is dropped into the world. A seed taken from
 * storage goes back if the energy charge fails.
 */
package com.solnonex.planetaryterraforming.habitat;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatLogisticsCoreBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class GreenhouseAutoHarvester {
    /**
     * Cost of one plant or harvest action; both energy helpers require the full amount, so a
     * partial draw counts as failure.
     */
    private static final int FE_PER_ACTION = 40;
    /**
     * Rotation order for planting empty plots; cropFor maps each entry to the block that is
     * placed.
     */
    private static final Item[] PLANTING_ITEMS = {Items.WHEAT_SEEDS, Items.CARROT, Items.POTATO, Items.BEETROOT_SEEDS, Items.SUGAR_CANE, Items.PUMPKIN_SEEDS, Items.MELON_SEEDS, Items.SWEET_BERRIES};

    private GreenhouseAutoHarvester() {
    }

    public static void tick(ServerLevel level, HabitatControllerBlockEntity controller) {
        // With no installed greenhouse, no logistics module or zero network slots, no seed could
        // be fetched and no drop stored, so the whole tick is skipped.
        if (!controller.hasGreenhouseAutoHarvester() || controller.getInstalledGreenhouseCount() == 0
                || controller.getInstalledLogisticsModuleCount() == 0 || HabitatLogisticsNetwork.getTotalSlots(level, controller) == 0) {
            return;
        }

        for (BlockPos soil : controller.getGreenhouseFarmlandPositions()) {
            // Unloaded chunks are skipped rather than loaded, and listed positions whose farmland
            // has since been replaced are ignored.
            if (!level.hasChunkAt(soil) || !level.getBlockState(soil).is(PlanetaryTerraforming.GREENHOUSE_FARMLAND.get())) {
                continue;
            }
            // Crops stand one block above the soil, and the greenhouse environment is checked at
            // that crop position.
            BlockPos cropPos = soil.above();
            HabitatLifeSupportRuntime.GreenhouseEnvironment env = HabitatLifeSupportRuntime.getGreenhouseEnvironment(level, cropPos);
            if (!env.insideGreenhouse() || !env.operational()) {
                continue;
            }
            BlockState state = level.getBlockState(cropPos);
            if (state.is(Blocks.SUGAR_CANE)) {
                harvestUpperCane(level, controller, cropPos);
                continue;
            }
            if (state.is(Blocks.SWEET_BERRY_BUSH)) {
                harvestBerries(level, controller, cropPos, state);
                continue;
            }
            // Attached and unattached stems both go to harvestStemFruit; the stem itself is never
            // broken.
            if (state.is(Blocks.PUMPKIN_STEM) || state.is(Blocks.ATTACHED_PUMPKIN_STEM) || state.is(Blocks.MELON_STEM) || state.is(Blocks.ATTACHED_MELON_STEM)) {
                harvestStemFruit(level, controller, cropPos, state);
                continue;
            }
            // plantingItem is non-null only for wheat, carrots, potatoes and beetroots, so only
            // those are harvested-and-replanted at max age; immature crops and other blocks are
            // left, and only air leads to planting.
            Item plantingItem = plantingItem(state);
            if (plantingItem != null && state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) {
                harvestCrop(level, controller, cropPos, state, plantingItem);
            } else if (state.isAir()) {
                plantEmptyPlot(level, controller, cropPos);
            }
        }
    }

    private static void plantEmptyPlot(ServerLevel level, HabitatControllerBlockEntity controller, BlockPos pos) {
        // Position-based starting index spreads different crops across the plots
        int start = Math.floorMod(pos.getX() * 31 + pos.getZ() * 17, PLANTING_ITEMS.length);
        for (int offset = 0; offset < PLANTING_ITEMS.length; offset++) {
            Item item = PLANTING_ITEMS[(start + offset) % PLANTING_ITEMS.length];
            if (HabitatLogisticsNetwork.countAvailableMatching(level, controller, new ItemStack(item)) >= 1) {
                BlockState planted = cropFor(item).defaultBlockState();
                // An item whose block cannot survive here is skipped and the next item in the
                // rotation is tried.
                if (!planted.canSurvive(level, pos)) {
                    continue;
                }
                // Lack of energy ends the search for this plot instead of trying further items.
                if (!hasEnergy(controller)) {
                    return;
                }
                ItemStack seed = HabitatLogisticsNetwork.extractMatchingTotal(level, controller, new ItemStack(item), 1, false);
                // An empty extraction falls through to the next item in the rotation.
                if (!seed.isEmpty()) {
                    if (!useEnergy(controller)) {
                        // When the real energy draw comes up short, the seed is returned and the
                        // plot stays empty this tick.
                        HabitatLogisticsNetwork.insertAny(level, controller, seed, false);
                        return;
                    }
                    level.setBlock(pos, planted, Block.UPDATE_ALL);
                    return;
                }
            }
        }
    }

    private static void harvestCrop(ServerLevel level, HabitatControllerBlockEntity controller, BlockPos pos, BlockState state, Item plantingItem) {
        if (!hasEnergy(controller)) return;
        // Drops are copied because takeOne shrinks stacks in place; the null argument means no
        // breaking entity is passed to getDrops.
        List<ItemStack> drops = copyDrops(Block.getDrops(state, level, pos, null));
        ItemStack seed = new ItemStack(plantingItem);
        // Replanting prefers a seed from the harvest itself, e.g. wheat dropping 1 wheat and 2
        // seeds stores 1 wheat and 1 seed.
        boolean fromHarvest = takeOne(drops, seed);
        // Without a seed in the drops, the network must supply one, otherwise the crop is not
        // broken, so a harvested plot is never left bare.
        if (!fromHarvest && HabitatLogisticsNetwork.countAvailableMatching(level, controller, seed) < 1) return;
        // The storage check comes before any seed is extracted, so a full network triggers no
        // extraction.
        if (!canStoreAll(level, controller, drops)) return;
        if (!fromHarvest && HabitatLogisticsNetwork.extractMatchingTotal(level, controller, seed, 1, false).isEmpty()) return;
        if (!useEnergy(controller)) {
            if (!fromHarvest) HabitatLogisticsNetwork.insertAny(level, controller, seed, false);
            return;
        }
        // The block's default state is its youngest age, replanting in place.
        level.setBlock(pos, state.getBlock().defaultBlockState(), Block.UPDATE_ALL);
        store(level, controller, pos, drops);
    }

    private static void harvestUpperCane(ServerLevel level, HabitatControllerBlockEntity controller, BlockPos base) {
        BlockPos upper = base.above();
        int count = 0;
        while (count < 2 && level.getBlockState(upper.above(count)).is(Blocks.SUGAR_CANE)) count++;
        if (count == 0 || !hasEnergy(controller)) return;
        List<ItemStack> drops = List.of(new ItemStack(Items.SUGAR_CANE, count));
        if (!canStoreAll(level, controller, drops) || !useEnergy(controller)) return;
        // Cleared from the top down so no cane block is left standing on air, where it could break
        // and drop as an item by itself.
        for (int i = count - 1; i >= 0; i--) level.setBlock(upper.above(i), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        store(level, controller, upper, drops);
    }

    private static void harvestBerries(ServerLevel level, HabitatControllerBlockEntity controller, BlockPos pos, BlockState state) {
        int age = state.getValue(SweetBerryBushBlock.AGE);
        if (age < 2 || !hasEnergy(controller)) return;
        // Age 2 yields 1-2 berries and age 3 yields 2-3; e.g. age 3 with nextInt returning 1 gives
        // 3.
        int amount = 1 + level.getRandom().nextInt(2) + (age == 3 ? 1 : 0);
        List<ItemStack> drops = List.of(new ItemStack(Items.SWEET_BERRIES, amount));
        if (!canStoreAll(level, controller, drops) || !useEnergy(controller)) return;
        // The bush is reset to age 1 rather than removed, so it regrows.
        level.setBlock(pos, state.setValue(SweetBerryBushBlock.AGE, 1), Block.UPDATE_ALL);
        store(level, controller, pos, drops);
    }

    private static void harvestStemFruit(ServerLevel level, HabitatControllerBlockEntity controller, BlockPos stemPos, BlockState stem) {
        Block fruit = stem.is(Blocks.PUMPKIN_STEM) || stem.is(Blocks.ATTACHED_PUMPKIN_STEM) ? Blocks.PUMPKIN : Blocks.MELON;
        if (!hasEnergy(controller)) return;
        // At most one fruit per stem per tick: the first matching fruit in the horizontal scan,
        // inside an operational greenhouse, is taken, and a failed storage or energy check ends
        // the search.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos fruitPos = stemPos.relative(direction);
            if (!level.getBlockState(fruitPos).is(fruit)) continue;
            HabitatLifeSupportRuntime.GreenhouseEnvironment env = HabitatLifeSupportRuntime.getGreenhouseEnvironment(level, fruitPos);
            if (!env.insideGreenhouse() || !env.operational()) continue;
            List<ItemStack> drops = Block.getDrops(level.getBlockState(fruitPos), level, fruitPos, null);
            if (!canStoreAll(level, controller, drops) || !useEnergy(controller)) return;
            level.setBlock(fruitPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            store(level, controller, fruitPos, drops);
            return;
        }
    }
    private static boolean takeOne(List<ItemStack> drops, ItemStack filter) {
        for (ItemStack drop : drops) {
            // Shrinks the first matching stack in place, which is why harvestCrop passes a copied
            // list.
            if (!drop.isEmpty() && ItemStack.isSameItemSameComponents(drop, filter) && drop.getCount() > 0) {
                drop.shrink(1);
                return true;
            }
        }
        return false;
    }

    private static List<ItemStack> copyDrops(List<ItemStack> drops) {
        List<ItemStack> result = new java.util.ArrayList<>();
        for (ItemStack drop : drops) result.add(drop.copy());
        return result;
    }

    private static void store(ServerLevel level, HabitatControllerBlockEntity controller, BlockPos pos, List<ItemStack> drops) {
        for (ItemStack drop : drops) {
            if (drop.isEmpty()) continue;
            // Inserts a copy so the drop list is untouched; whatever the network refuses pops out
            // at pos, so drops are not lost if the stored contents differ from the canStoreAll
            // estimate.
            ItemStack overflow = HabitatLogisticsNetwork.insertAny(level, controller, drop.copy(), false);
            if (!overflow.isEmpty()) Block.popResource(level, pos, overflow);
        }
    }

    private static boolean hasEnergy(HabitatControllerBlockEntity controller) {
        // hasEnergy passes true and useEnergy passes false to the same call; both compare against
        // the full cost.
        return controller.extractWorkshopEnergy(FE_PER_ACTION, true) >= FE_PER_ACTION;
    }
    private static boolean useEnergy(HabitatControllerBlockEntity controller) {
        return controller.extractWorkshopEnergy(FE_PER_ACTION, false) >= FE_PER_ACTION;
    }
    // Simulates inserting the drops into copies of the network's active slots
    private static boolean canStoreAll(ServerLevel level, HabitatControllerBlockEntity controller, List<ItemStack> drops) {
        // owners runs parallel to inventory so each slot copy knows which core's stack limit
        // applies; only each core's first getActiveSlotCount slots are counted.
        List<ItemStack> inventory = new java.util.ArrayList<>();
        List<HabitatLogisticsCoreBlockEntity> owners = new java.util.ArrayList<>();
        for (HabitatLogisticsCoreBlockEntity core : HabitatLogisticsNetwork.getCores(level, controller)) {
            for (int i = 0; i < core.getActiveSlotCount(); i++) {
                inventory.add(core.getStorage().getStackInSlot(i).copy());
                owners.add(core);
            }
        }
        for (ItemStack drop : drops) {
            if (drop.isEmpty()) continue;
            int left = drop.getCount();
            // First pass tops up stacks of the same item and components; space is clamped at 0 for
            // a slot already at or over its limit.
            for (int i = 0; i < inventory.size() && left > 0; i++) {
                ItemStack stored = inventory.get(i);
                if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, drop)) continue;
                int space = owners.get(i).getStackLimitFor(stored) - stored.getCount();
                int added = Math.min(left, Math.max(0, space));
                if (added > 0) {
                    stored.grow(added);
                    left -= added;
                }
            }
            // Second pass fills empty slots. The simulated slots carry over between drops, so
            // same-item drops share space: with one empty 64-limit slot, drops of 40 and 40 leave
            // 16 over and fail.
            for (int i = 0; i < inventory.size() && left > 0; i++) {
                if (!inventory.get(i).isEmpty()) continue;
                int added = Math.min(left, owners.get(i).getStackLimitFor(drop));
                if (added > 0) {
                    inventory.set(i, drop.copyWithCount(added));
                    left -= added;
                }
            }
            // Leftover from any one drop fails the whole check.
            if (left > 0) return false;
        }
        return true;
    }

    private static Item plantingItem(BlockState state) {
        if (state.is(Blocks.WHEAT)) return Items.WHEAT_SEEDS;
        if (state.is(Blocks.CARROTS)) return Items.CARROT;
        if (state.is(Blocks.POTATOES)) return Items.POTATO;
        if (state.is(Blocks.BEETROOTS)) return Items.BEETROOT_SEEDS;
        return null;
    }

    private static Block cropFor(Item item) {
        if (item == Items.CARROT) return Blocks.CARROTS;
        if (item == Items.POTATO) return Blocks.POTATOES;
        if (item == Items.BEETROOT_SEEDS) return Blocks.BEETROOTS;
        if (item == Items.SUGAR_CANE) return Blocks.SUGAR_CANE;
        if (item == Items.PUMPKIN_SEEDS) return Blocks.PUMPKIN_STEM;
        if (item == Items.MELON_SEEDS) return Blocks.MELON_STEM;
        if (item == Items.SWEET_BERRIES) return Blocks.SWEET_BERRY_BUSH;
        // Any item not listed, wheat seeds among them, maps to wheat.
        return Blocks.WHEAT;
    }
}
