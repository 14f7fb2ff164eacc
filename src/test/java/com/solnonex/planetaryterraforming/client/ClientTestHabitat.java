package com.solnonex.planetaryterraforming.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.loading.StandInLauncher;

/** Shared start of the client tests (J43, J44): a starter habitat with logistics and workshop rooms, as a player deploys them. */
final class ClientTestHabitat {
    private ClientTestHabitat() {
    }

    /**
     * Deploys the starter habitat (front north) on the highest ground of its footprint near x 38, z 0, the
     * logistics room west and the workshop room east, and puts a synthetic materials press with a workshop
     * machine interface on it in the workshop. Returns the controller's position.
     */
    static BlockPos deploy(StandInLauncher game) {
        int y = 0;
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -10; dz <= 6; dz++) y = Math.max(y, game.level().getHeight(Heightmap.Types.MOTION_BLOCKING, 38 + dx, dz));
        }
        BlockPos controller = new BlockPos(38, y, 0);
        game.run("place " + xyz(controller) + " starter_habitat_deployer south\ntick 700\n"
            + "place " + xyz(controller.offset(-6, 0, 0)) + " logistics_module_deployer\ntick 700\n"
            + "place " + xyz(controller.offset(6, 0, 0)) + " workshop_module_deployer\ntick 700\n"
            + "place " + xyz(press(controller)) + " synthetic_materials_press\n"
            + "place " + xyz(machineInterface(controller)) + " workshop_machine_interface");
        assertEquals("planetaryterraforming:habitat_controller", BuiltInRegistries.BLOCK.getKey(game.level().getBlockState(controller).getBlock()).toString());
        return controller;
    }

    static BlockPos press(BlockPos controller) { return controller.offset(10, 0, -2); }

    static BlockPos machineInterface(BlockPos controller) { return controller.offset(10, 1, -2); }

    static BlockPos terminal(BlockPos controller) { return controller.offset(-8, 1, 3); }

    static String xyz(BlockPos pos) { return pos.getX() + " " + pos.getY() + " " + pos.getZ(); }
}
