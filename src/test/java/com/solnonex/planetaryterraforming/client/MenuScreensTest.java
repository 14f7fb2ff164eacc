package com.solnonex.planetaryterraforming.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * J43: each of the 14 menus opens its screen on the client, the screen renders, and a click on one of its
 * buttons sends that button's id to the server's menu (or, where the screen has no button or it is
 * disabled, sends nothing). The four habitat menus are opened in a deployed starter habitat with logistics
 * and workshop modules; the others on blocks placed in the open.
 */
class MenuScreensTest {
    /** block or position to use, setup after opening, screen class, image size, clicks (in the image), ids expected. */
    private record Case(String menu, String use, String setup, String screen, int width, int height, int[][] clicks, List<Integer> sent) {
    }

    @Test
    void everyMenuScreenOpensRendersAndSendsItsButtons() {
        StandInLauncher game = StandInLauncher.boot();
        BlockPos controller = ClientTestHabitat.deploy(game);

        List<Case> cases = List.of(
            new Case("terraformer", "terraformer", "give hydration_module\nbutton 136", "TerraformerScreen", 460, 278,
                new int[][] {{121, 32}, {23, 214}}, List.of(6)),
            new Case("primitive_oxygen_generator", "primitive_oxygen_generator", "", "PrimitiveOxygenGeneratorScreen", 220, 238, new int[0][], List.of()),
            new Case("powered_oxygen_generator", "powered_oxygen_generator", "", "PoweredOxygenGeneratorScreen", 220, 238, new int[0][], List.of()),
            new Case("basic_generator", "basic_generator", "", "BasicGeneratorScreen", 220, 220, new int[0][], List.of()),
            // Its lava auto-draw toggle only answers while the generator is on a habitat network.
            new Case("industrial_generator", "industrial_generator", "", "IndustrialGeneratorScreen", 220, 220, new int[][] {{150, 80}}, List.of()),
            new Case("habitat_fluid_tank", "habitat_fluid_tank", "", "HabitatFluidTankScreen", 236, 292, new int[][] {{90, 78}}, List.of(16)),
            new Case("workshop_machine", "material_separator", "", "WorkshopMachineScreen", 256, 248, new int[][] {{118, 39}}, List.of(3001)),
            new Case("transfer_pipe_configuration", "item_pipe", "", "TransferPipeScreen", 388, 261, new int[][] {{133, 58}}, List.of(2)),
            new Case("end_gateway", "end_gateway_controller", "", "EndGatewayScreen", 336, 218, new int[][] {{11, 110}}, List.of(1)),
            new Case("habitat_controller", xyz(controller), "", "HabitatControllerScreen", 340, 278, new int[][] {{252, 32}, {100, 250}}, List.of(2000)),
            new Case("habitat_oxygen_processor", xyz(controller.offset(-3, 1, -4)), "", "HabitatOxygenProcessorScreen", 402, 232,
                new int[][] {{20, 102}}, List.of(3010)),
            new Case("habitat_environment_controller", xyz(controller.offset(3, 1, -4)), "", "HabitatEnvironmentControllerScreen", 288, 310,
                new int[0][], List.of()),
            new Case("habitat_logistics", xyz(ClientTestHabitat.terminal(controller)), "", "HabitatLogisticsScreen", 408, 334, new int[][] {{57, 34}}, List.of(8501)),
            new Case("workshop_machine_interface", xyz(ClientTestHabitat.machineInterface(controller)), "", "WorkshopMachineInterfaceScreen", 232, 291,
                new int[][] {{78, 39}}, List.of(1)));

        // The ids the screens hand to the client's game mode are recorded on their way to the server's menu.
        Minecraft client = game.client();
        List<Integer> sent = new ArrayList<>();
        client.gameMode = new MultiPlayerGameMode(client) {
            @Override
            public void handleInventoryButtonClick(int containerId, int buttonId) {
                sent.add(buttonId);
                super.handleInventoryButtonClick(containerId, buttonId);
            }
        };
        Set<String> menus = new HashSet<>();
        int x = 0;
        for (Case c : cases) {
            String at = c.use().contains(" ") ? c.use() : placeInTheOpen(game, x += 3, c.use());
            String out = game.run("use " + at + (c.setup().isEmpty() ? "" : "\n" + c.setup()) + "\nscreen");
            assertTrue(out.contains("menu planetaryterraforming:" + c.menu() + " opened") && out.contains("screen " + c.screen() + " \""), c.menu() + ": " + out);
            assertTrue(out.lines().filter(line -> line.startsWith("text: ")).count() > 3, c.menu() + " draws: " + out);
            sent.clear();
            int left = (client.guiWidth - c.width()) / 2, top = (client.guiHeight - c.height()) / 2;
            for (int[] click : c.clicks()) game.run("click " + (left + click[0]) + " " + (top + click[1]));
            assertEquals(c.sent(), sent, c.menu() + " sent");
            assertTrue(game.run("screen\nclose").contains("screen closed"), c.menu());
            menus.add(c.menu());
        }
        assertEquals(BuiltInRegistries.MENU.keySet().stream().filter(id -> id.getNamespace().equals("planetaryterraforming")).count(), menus.size());
    }

    /** Places the block on the ground in a row at z -60, well away from the habitat. */
    private static String placeInTheOpen(StandInLauncher game, int x, String block) {
        BlockPos pos = new BlockPos(x, game.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, -60), -60);
        String out = game.run("place " + xyz(pos) + " " + block);
        assertTrue(out.contains("block: Block{planetaryterraforming:" + block + "}"), out);
        return xyz(pos);
    }

    private static String xyz(BlockPos pos) {
        return ClientTestHabitat.xyz(pos);
    }
}
