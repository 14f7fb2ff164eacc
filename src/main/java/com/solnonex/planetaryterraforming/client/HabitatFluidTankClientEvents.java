/*
 * Attaches HabitatFluidTankRenderer to the habitat fluid tank block entity type on the client, so
 * every block entity of that type is drawn with that renderer.
 */
package com.solnonex.planetaryterraforming.client;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.client.render.HabitatFluidTankRenderer;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "planetaryterraforming", value = Dist.CLIENT)
public final class HabitatFluidTankClientEvents {
    private HabitatFluidTankClientEvents() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw BlockEntityType cast drops the generic parameter so the renderer's constructor
        // reference is accepted whatever type argument the holder declares.
        event.registerBlockEntityRenderer(
                (BlockEntityType) PlanetaryTerraforming.HABITAT_FLUID_TANK_BLOCK_ENTITY.get(),
                HabitatFluidTankRenderer::new
        );
    }
}
