/*
 * Boots a fresh game, places a starter habitat deployer on high ground and ticks it. One test
 * follows a full build into a sealed, ticking controller. The other checks that the deployer waits
 * while its footprint or foundation is blocked.
 */
package com.solnonex.planetaryterraforming.habitat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/** J16: the starter habitat deployer builds the habitat and turns into its controller. */
class HabitatDeployTest {
    @Test
    void deployerBuildsSealedHabitatAndBecomesController() {
        StandInLauncher game = StandInLauncher.boot();
        BlockPos pos = HabitatGame.site(game, 38, 0);
        String at = HabitatGame.xyz(pos);
        // The deployer faces south and reports its progress when used after 25 ticks.
        game.run("place " + at + " starter_habitat_deployer south\ntick 25\nuse " + at);
        assertTrue(game.run("chat").contains("Starter Habitat: deploying"));

        // After 700 ticks three cells are read into one text, and the checks below search that
        // combined output.
        String built = game.run("tick 700\nblock " + at + "\nblock " + HabitatGame.xyz(pos.offset(-3, 1, -4)) + "\nblock " + HabitatGame.xyz(pos.offset(0, 0, -5)));
        // A south-facing deployer leaves a north-facing controller, matching HabitatGame's north
        // front.
        assertTrue(built.contains("habitat_controller}[facing=north"), built);
        assertTrue(built.contains("StarterPrefab:1b,AirlockPrefab:1b"), built);
        assertTrue(built.contains("habitat_oxygen_processor}[facing=south]"), built);
        assertTrue(built.contains("habitat_pressure_door"), built);
        HabitatGame habitat = HabitatGame.of(game, pos);
        // The controller ticks: its heartbeat makes it findable and it checks its own seal and volume.
        assertSame(habitat.controller, HabitatLifeSupportRuntime.findNearestController(game.level(), pos.offset(2, 1, 2), 8));
        assertTrue(habitat.controller.isSealIntact());
        // Two blocks south puts the player inside, behind the controller.
        game.run("tp " + pos.getX() + " " + pos.getY() + " " + (pos.getZ() + 2));
        String menu = game.run("use " + at + "\nscreen\nclose");
        assertTrue(menu.contains("menu planetaryterraforming:habitat_controller opened"), menu);
        assertTrue(menu.contains("SEAL INTACT") && menu.contains("Volume 405 blocks"), menu);
    }

    @Test
    void obstructedAreaWaitsUntilCleared() {
        StandInLauncher game = StandInLauncher.boot();
        BlockPos pos = HabitatGame.site(game, 38, 0);
        String at = HabitatGame.xyz(pos);
        BlockPos rock = pos.offset(2, 0, 3);
        game.run("place " + HabitatGame.xyz(rock) + " minecraft:stone\nplace " + at + " starter_habitat_deployer south\ntick 60\nuse " + at);
        String waiting = game.run("chat");
        // The stone at world offset (2,0,3) is reported as (2,0,-3) because the habitat frame
        // counts z toward the north front.
        assertTrue(waiting.contains("Starter Habitat: waiting - Obstruction near (2,0,-3)"), waiting);
        // Nothing is built while it waits: there is no floor plate under the controller spot.
        assertFalse(game.run("block " + HabitatGame.xyz(pos.below())).contains("habitat_floor_plate"));

        // A block entity under the floor is never built over.
        String tank = HabitatGame.xyz(pos.offset(-4, -1, 0));
        // With the rock gone, a fluid tank one block under the floor at offset (-4,-1,0) still
        // stops the build.
        game.run("break " + HabitatGame.xyz(rock) + "\nbreak " + tank + "\nplace " + tank + " habitat_fluid_tank\ntick 40\nuse " + at);
        assertTrue(game.run("chat").contains("Foundation blocked near (-4,-1,0)"));

        // Once the tank is broken, 740 ticks complete the build.
        game.run("break " + tank + "\ntick 740");
        assertTrue(game.run("block " + at).contains("habitat_controller"));
    }
}
