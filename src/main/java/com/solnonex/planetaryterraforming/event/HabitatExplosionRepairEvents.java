/*
 * Filters an explosion's affected block list on the server so that habitat blocks survive it. Each
 * affected pressure-boundary block first invalidates the nearest controller's structure. The
 * Habitat Controller block, and every block its network controller claims as generated, are then
 * taken out of the list. Owned shell blocks made of a repair material, with no block entity and no
 * sensitive neighbour, are instead recorded as blast damage and cleared to air after the loop,
 * while other owned blocks stay intact.
 */
package com.solnonex.planetaryterraforming.event;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.habitat.CustomHabitatVolume;
import com.solnonex.planetaryterraforming.habitat.HabitatBlueprint;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/** Protects habitat blocks from explosions and records repairable shell damage. */
@EventBusSubscriber(modid = "planetaryterraforming")
public final class HabitatExplosionRepairEvents {
    private HabitatExplosionRepairEvents() {}

    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Positions are stored as packed longs in a set, so a position listed twice is cleared
        // only once.
        Set<Long> shellToRemove = new HashSet<>();
        Iterator<BlockPos> iterator = event.getAffectedBlocks().iterator();
        while (iterator.hasNext()) {
            BlockPos pos = iterator.next();
            BlockState state = level.getBlockState(pos);
            // Invalidation happens before any filtering, so even a boundary block that is later
            // kept out of the explosion marks the structure for rebuilding.
            if (CustomHabitatVolume.isPressureBoundary(state)) {
                HabitatControllerBlockEntity nearby = HabitatLifeSupportRuntime
                        .findNearestController(level, pos, 36.0D);
                if (nearby != null) nearby.invalidateCustomHabitatStructure();
            }
            if (state.is(PlanetaryTerraforming.HABITAT_CONTROLLER.get())) {
                // Explosions never destroy the Habitat Controller itself.
                iterator.remove();
                continue;
            }
            // Only prefab candidates or blocks with a block entity are looked up; anything else
            // stays in the list and is handled by the vanilla explosion.
            if (!HabitatBlueprint.isPotentialPrefabBlock(state) && !state.hasBlockEntity()) continue;
            HabitatControllerBlockEntity controller = HabitatLifeSupportRuntime
                    .findControllerForNetworkPosition(level, pos);
            // Blocks in a controller's network that it does not claim as generated stay in the
            // explosion.
            if (controller != null && controller.ownsGeneratedBlock(pos)) {
                // Owned blocks are kept out of the vanilla explosion. Plain
                // repairable shell blocks without sensitive neighbours are
                // recorded as blast damage and cleared afterwards.
                iterator.remove();
                if (HabitatControllerBlockEntity.repairMaterialIndex(state) >= 0
                        && !state.hasBlockEntity()
                        && !hasSensitiveNeighbor(level, controller, pos)) {
                    // Removal is deferred until the affected list has been filtered.
                    controller.recordBlastDamage(pos, state);
                    shellToRemove.add(pos.asLong());
                }
            }
        }
        // Shells are cleared with setBlock rather than by the explosion, so they drop nothing.
        for (long key : shellToRemove) {
            BlockPos pos = BlockPos.of(key);
            if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static boolean hasSensitiveNeighbor(ServerLevel level, HabitatControllerBlockEntity controller, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            // An unloaded neighbour counts as sensitive, so a shell at the edge of loaded chunks
            // is kept rather than cleared.
            if (!level.isLoaded(neighbor)) return true;
            BlockState state = level.getBlockState(neighbor);
            // A non-air owned neighbour that is not a repair material also keeps the shell. For
            // example, a panel whose neighbour above is an owned block with repairMaterialIndex -1
            // stays in place and no damage is recorded.
            if (!state.isAir() && controller.ownsGeneratedBlock(neighbor)
                    && HabitatControllerBlockEntity.repairMaterialIndex(state) < 0) return true;
        }
        return false;
    }
}
