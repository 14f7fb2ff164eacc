/*
 * Controls crop growth on dead-planet levels in two ways. A crop inside a greenhouse grows only
 * while that greenhouse is operational, and its farmland is then kept at full moisture. A crop
 * outside a greenhouse gets a random growth chance that rises with the planet's restoration epoch.
 */
package com.solnonex.planetaryterraforming.event;

import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationPhysicalRules;
import com.solnonex.planetaryterraforming.worldgen.DeadPlanetChunkGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class GreenhouseCropEvents {
    private GreenhouseCropEvents() {
    }

    @SubscribeEvent
    public static void onCropGrow(CropGrowEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockState cropState = event.getState();
        // Sugar cane and sweet berry bushes are listed by name because the crops tag does not
        // include them.
        if (!cropState.is(BlockTags.CROPS)
            && !cropState.is(Blocks.SUGAR_CANE)
            && !cropState.is(Blocks.SWEET_BERRY_BUSH)) return;
        if (!(level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator)) return;

        BlockPos cropPos = event.getPos();
        HabitatLifeSupportRuntime.GreenhouseEnvironment greenhouse =
            HabitatLifeSupportRuntime.getGreenhouseEnvironment(level, cropPos);
        if (greenhouse.insideGreenhouse()) {
            if (!greenhouse.operational()) {
                // A greenhouse that is not operational blocks growth outright, with no fall-back
                // to the epoch chance.
                event.setResult(CropGrowEvent.Pre.Result.DO_NOT_GROW);
                return;
            }
            // Leaving the result unset lets the game's normal growth chance apply.
            keepGreenhouseFarmlandHydrated(level, cropPos);
            return;
        }

        int epoch = PlanetRestorationPhysicalRules.getActivePlanetEpoch(level);
        // The epoch is clamped to 0..7. For example, epoch 2 gives 0.35, so a roll above 0.35
        // denies growth and about 35% of attempts proceed. Epoch 9 clamps to 7, and a negative
        // epoch clamps to 0.
        double allowedGrowthFraction = switch (Math.max(0, Math.min(7, epoch))) {
            case 0 -> 0.10D;
            case 1 -> 0.20D;
            case 2 -> 0.35D;
            case 3 -> 0.55D;
            case 4 -> 0.75D;
            case 5 -> 0.90D;
            default -> 1.0D;
        };
        // From epoch 6 on, the fraction is 1.0 and no random roll is made.
        if (allowedGrowthFraction < 1.0D && level.getRandom().nextDouble() > allowedGrowthFraction) {
            event.setResult(CropGrowEvent.Pre.Result.DO_NOT_GROW);
        }
    }

    private static void keepGreenhouseFarmlandHydrated(ServerLevel level, BlockPos cropPos) {
        BlockPos soilPos = cropPos.below();
        BlockState soil = level.getBlockState(soilPos);
        if (!soil.is(Blocks.FARMLAND) || !soil.hasProperty(FarmBlock.MOISTURE)) return;
        // The block is written only when moisture is below the maximum, which avoids redundant
        // updates; flag 3 notifies neighbours and sends the change to clients.
        if (soil.getValue(FarmBlock.MOISTURE) < FarmBlock.MAX_MOISTURE) {
            level.setBlock(soilPos, soil.setValue(FarmBlock.MOISTURE, FarmBlock.MAX_MOISTURE), 3);
        }
    }
}
