/*
 * Saved per-level set of tree-farm controller positions, used to decide whether a sapling position
 * belongs to a loaded, operational farm. register and unregister mark the data dirty only when the
 * set really changes, and isInsideWorkingFarm scans every stored controller and asks its block
 * entity for the final answer.
 */
package com.solnonex.planetaryterraforming.restoration;

import com.solnonex.planetaryterraforming.blockentity.PioneerTreeFarmBlockEntity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class PioneerTreeFarmAreas extends SavedData {
    private static final String KEY = "planetaryterraforming_pioneer_tree_farms";
    private static final Factory<PioneerTreeFarmAreas> FACTORY = new Factory<>(
            PioneerTreeFarmAreas::new, PioneerTreeFarmAreas::load, null);

    /**
     * Packed BlockPos longs only; the farm's reach is not stored but derived from the controller
     * position in isInsideWorkingFarm.
     */
    private final Set<Long> controllers = new HashSet<>();

    private static PioneerTreeFarmAreas get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, KEY);
    }

    /**
     * Both get calls return the same instance held by the level's data storage.
     */
    public static void register(ServerLevel level, BlockPos controller) {
        if (get(level).controllers.add(controller.asLong())) {
            get(level).setDirty();
        }
    }

    public static void unregister(ServerLevel level, BlockPos controller) {
        if (get(level).controllers.remove(controller.asLong())) {
            get(level).setDirty();
        }
    }

    /**
     * Cheap coordinate checks run first: within 8 blocks on X and Z (a 17 by 17 square) and within
     * 1 on Y. The isLoaded check keeps the block entity lookup off unloaded chunks. Entries whose
     * block entity is no longer a farm are skipped but not removed.
     */
    public static boolean isInsideWorkingFarm(ServerLevel level, BlockPos sapling) {
        for (long key : get(level).controllers) {
            BlockPos controller = BlockPos.of(key);
            if (Math.abs(sapling.getX() - controller.getX()) <= 8
                    && Math.abs(sapling.getZ() - controller.getZ()) <= 8
                    && Math.abs(sapling.getY() - controller.getY()) <= 1
                    && level.isLoaded(controller)
                    && level.getBlockEntity(controller) instanceof PioneerTreeFarmBlockEntity farm
                    && farm.isPlantingPosition(sapling)
                    && farm.isOperational(level)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the long array written by save; a missing key gives an empty array and an empty set.
     */
    private static PioneerTreeFarmAreas load(CompoundTag tag, HolderLookup.Provider provider) {
        PioneerTreeFarmAreas data = new PioneerTreeFarmAreas();
        for (long pos : tag.getLongArray("Controllers")) data.controllers.add(pos);
        return data;
    }

    /**
     * The array order follows HashSet iteration order, which load does not rely on.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        long[] entries = controllers.stream().mapToLong(Long::longValue).toArray();
        tag.putLongArray("Controllers", entries);
        return tag;
    }
}
