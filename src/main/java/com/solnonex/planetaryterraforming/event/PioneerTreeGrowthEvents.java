/*
 * Gates tree growth on worlds generated by DeadPlanetChunkGenerator. While the active planet epoch
 * is below 7, a grow attempt from a sapling, azalea, flowering azalea or mangrove propagule is
 * cancelled unless its position lies inside a working pioneer tree farm.
 */
package com.solnonex.planetaryterraforming.event;

import com.solnonex.planetaryterraforming.restoration.PioneerTreeFarmAreas;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationPhysicalRules;
import com.solnonex.planetaryterraforming.worldgen.DeadPlanetChunkGenerator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockGrowFeatureEvent;

/** On dead-planet worlds before epoch 7, cancels sapling growth outside working
 *  pioneer tree farms. */
@EventBusSubscriber(modid = "planetaryterraforming")
public final class PioneerTreeGrowthEvents {
    private PioneerTreeGrowthEvents() {}

    @SubscribeEvent
    public static void onTreeGrow(BlockGrowFeatureEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator)) return;
        // From epoch 7 on, every tree grows normally; epoch 6 still restricts growth.
        if (PlanetRestorationPhysicalRules.getActivePlanetEpoch(level) >= 7) return;
        BlockState state = level.getBlockState(event.getPos());
        // Growth from any other block at the position is never cancelled here.
        if (!state.is(BlockTags.SAPLINGS)
                && !state.is(Blocks.AZALEA)
                && !state.is(Blocks.FLOWERING_AZALEA)
                && !state.is(Blocks.MANGROVE_PROPAGULE)) return;
        if (!PioneerTreeFarmAreas.isInsideWorkingFarm(level, event.getPos())) event.setCanceled(true);
    }
}
