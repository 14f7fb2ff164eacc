/*
 * Copies a broken machine's block entity data and components onto its own item among the loot
 * drops, so placing that item again loads them back. Callers can pass a filter that edits the
 * saved tag before it is copied. stripTerraformerLocationState is one such filter: it drops scan
 * progress and queued positions tied to the old location.
 */
package com.solnonex.planetaryterraforming.machine;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** Copies machine block entity state onto the machine's dropped items. */
public final class MachineItemPersistence {
    private MachineItemPersistence() {
    }

    /**
     * Overload with a filter that does nothing, so all custom saved state goes onto the item.
     */
    public static List<ItemStack> packMachineDrop(Block block, LootParams.Builder params, List<ItemStack> drops) {
        return packMachineDrop(block, params, drops, tag -> {
        });
    }

    public static List<ItemStack> packMachineDrop(Block block, LootParams.Builder params, List<ItemStack> drops,
                                                  Consumer<CompoundTag> portableStateFilter) {
        BlockEntity blockEntity = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        // When the loot context has no block entity, the drops are returned unchanged.
        if (blockEntity == null) {
            return drops;
        }
        // saveCustomOnly writes only the entity's own saved data, not the full save with its
        // metadata.
        CompoundTag portableState = blockEntity.saveCustomOnly(params.getLevel().registryAccess());
        // The filter edits the tag in place before any drop receives it, and every matching drop
        // gets that same tag.
        portableStateFilter.accept(portableState);
        for (ItemStack drop : drops) {
            // Only drops that are this block's own item are tagged; any other loot is left as it
            // is.
            if (drop.is(block.asItem())) {
                BlockItem.setBlockEntityData(drop, blockEntity.getType(), portableState);
                drop.applyComponents(blockEntity.collectComponents());
            }
        }
        return drops;
    }

    /** Removes world-specific scan state and queued positions. */
    public static void stripTerraformerLocationState(CompoundTag tag) {
        tag.remove("ScanRadiusSnapshot");
        tag.remove("ScanRingRadius");
        tag.remove("ScanRingX");
        tag.remove("ScanRingAbsZ");
        tag.remove("ScanRingEmitNegativeZ");
        tag.remove("HasPendingScanPosition");
        tag.remove("PendingScanPosition");
        tag.remove("TerrainFollowUpPositions");
        tag.remove("TerrainFollowUpDueTimes");
        tag.remove("CooledLavaPositions");
    }
}
