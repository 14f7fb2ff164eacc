/*
 * Checks the greenhouse on a deployed habitat. The harvester upgrade is first refused; after the
 * greenhouse is attached, its farmland holds sugar cane and resets to full moisture. Wheat grows
 * only once the habitat is pressurized. After logistics is attached and the upgrade installed,
 * seeds put into logistics storage are used to replant and plant. Growth is forced through direct
 * random ticks from the grow helper.
 */
package com.solnonex.planetaryterraforming.facility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.habitat.HabitatLogisticsNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import org.junit.jupiter.api.Test;

/**
 * J15: greenhouse farmland (always moist, holds sugar cane), greenhouse crops grow only while the habitat holds
 * pressure, and the auto-harvester upgrade harvests, replants and plants from logistics storage. Crop growth is
 * the crop's random tick, given here directly.
 */
class GreenhouseTest {
    /**
     * getValue fails if the block at the position has no crop age property.
     */
    private static int age(FacilityGame g, BlockPos crop) {
        return g.level.getBlockState(crop).getValue(CropBlock.AGE);
    }

    private static void grow(FacilityGame g, BlockPos crop) {
        // Re-reads the state before each call, because every random tick may have replaced it with
        // an older crop.
        for (int i = 0; i < 100; i++) g.level.getBlockState(crop).randomTick(g.level, crop, g.level.getRandom());
    }

    private static String xyz(BlockPos p) {
        return p.getX() + " " + p.getY() + " " + p.getZ();
    }

    @Test
    void greenhouseCropsNeedPressureAndTheHarvesterWorksThemFromStorage() {
        FacilityGame g = new FacilityGame();
        HabitatControllerBlockEntity controller = g.habitat();
        // Without a greenhouse and a logistics module, using the upgrade on the controller gives
        // only the refusal message.
        String refused = g.run("give greenhouse_auto_harvester_upgrade\nuse 30 63 -66\nchat");
        assertTrue(refused.contains("Build a greenhouse and logistics module first"), refused);
        g.attach("greenhouse");
        List<BlockPos> soil = new ArrayList<>();
        controller.getGreenhouseFarmlandPositions().forEach(soil::add);
        // The first plot takes wheat and the second sugar cane.
        assertEquals(30, soil.size());
        BlockPos wheat = soil.get(0).above(), cane = soil.get(1).above();

        // Greenhouse farmland: sugar cane stands on it without water, and a random tick tops its moisture up to 7.
        assertTrue(g.level.getBlockState(soil.get(0)).is(PlanetaryTerraforming.GREENHOUSE_FARMLAND.get()));
        // The player stands one block south of the wheat plot before placing the wheat and the
        // cane.
        g.run("tp " + wheat.getX() + " " + wheat.getY() + " " + (wheat.getZ() + 1) + "\nplace " + xyz(wheat) + " wheat\nplace " + xyz(cane) + " sugar_cane");
        assertTrue(g.level.getBlockState(cane).is(Blocks.SUGAR_CANE), g.run("block " + xyz(cane)));
        // Moisture is lowered to 2 so the following random tick must raise it; flag 2 updates
        // clients without neighbour updates.
        g.level.setBlock(soil.get(0), g.level.getBlockState(soil.get(0)).setValue(FarmBlock.MOISTURE, 2), 2);
        g.level.getBlockState(soil.get(0)).randomTick(g.level, soil.get(0), g.level.getRandom());
        assertEquals(7, g.level.getBlockState(soil.get(0)).getValue(FarmBlock.MOISTURE));

        grow(g, wheat);
        // After 100 random ticks the wheat is still at age 0 while the habitat has no pressure.
        assertEquals(0, age(g, wheat), "an unpressurized greenhouse stops growth");
        g.supplyLifeSupport(3, 8);
        // Polled in 20-tick steps; the test fails if pressure is not reached within 3000 ticks.
        g.tickUntil(controller::isPressurized, 3000, "habitat pressurized");
        grow(g, wheat);
        assertEquals(7, age(g, wheat), "a working greenhouse grows the crop");

        g.attach("logistics");
        String installed = g.run("tp 30 64 -64\ngive greenhouse_auto_harvester_upgrade\nuse 30 63 -66\nchat");
        assertTrue(installed.contains("Greenhouse auto-harvester installed"), installed);
        // Two seeds are put straight into logistics storage rather than handed over by the player.
        HabitatLogisticsNetwork.insertAny(g.level, controller, FacilityGame.stack("minecraft:wheat_seeds", 2), false);
        // Attaching the logistics room lets pressure drop, so the test waits for it again before
        // the harvester can work.
        g.tickUntil(controller::isPressurized, 3000, "pressure back after the logistics room opened");
        g.run("tick 80");
        assertEquals(0, age(g, wheat), "the ripe wheat was harvested and replanted");
        // No seeds are left in storage once the harvester has run.
        assertEquals(0, HabitatLogisticsNetwork.countMatching(g.level, controller, FacilityGame.stack("minecraft:wheat_seeds", 1)));
        // Plots other than the first that now carry wheat must number two, one per stored seed.
        long planted = soil.stream().map(BlockPos::above).filter(p -> !p.equals(wheat) && g.level.getBlockState(p).is(Blocks.WHEAT)).count();
        assertEquals(2, planted, "two empty plots planted from the stored seeds");
    }
}
