package com.solnonex.planetaryterraforming.facility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.EndGatewayControllerBlockEntity;
import com.solnonex.planetaryterraforming.gateway.EndGatewayBlueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** J13: the End gateway deployer takes its materials through the menu, builds the frame, charges, opens, teleports and closes. */
class EndGatewayTest {
    private static final BlockPos ANCHOR = new BlockPos(0, 67, 30);

    private static boolean portalOpen(FacilityGame g) {
        return EndGatewayBlueprint.aperture(ANCHOR, Direction.NORTH).stream()
                .allMatch(cell -> g.level.getBlockState(cell).is(PlanetaryTerraforming.END_GATEWAY_PORTAL.get()));
    }

    @Test
    void gatewayDeploysChargesOpensTeleportsAndCloses() {
        FacilityGame g = new FacilityGame();
        // Facing north, the 9x9 platform and the ring are built behind the deployer (south, z 31..39).
        String missing = g.run("tp 0 67 28\nplace 0 67 30 end_gateway_deployer south\nuse 0 67 30\nbutton 1\nchat");
        assertTrue(missing.contains("button 1: ignored") && missing.contains("Missing: Habitat Floor Plate 0/81"), missing);
        for (String stack : new String[] {"habitat_floor_plate 64", "habitat_floor_plate 17", "habitat_reinforced_panel 20", "habitat_frame 25",
                "hardened_alloy_plate 8", "ceramic_composite 4", "graphite_plate 4", "ender_eye 4", "energy_pipe 1"}) {
            g.run("give " + stack + "\nslot 36 shift");
        }
        assertTrue(g.run("button 1").contains("button 1: done"));
        g.run("tick 300");
        assertTrue(g.state(0, 67, 30).is(PlanetaryTerraforming.END_GATEWAY_CONTROLLER.get()), "the deployer became the controller");
        EndGatewayControllerBlockEntity gateway = g.at(0, 67, 30, EndGatewayControllerBlockEntity.class);
        assertTrue(EndGatewayBlueprint.frameIntact(g.level, ANCHOR, Direction.NORTH));

        String uncharged = g.run("use 0 67 30\nbutton 2\nchat");
        assertTrue(uncharged.contains("Charge the gateway to 1,000,000 FE first"), uncharged);
        g.run("place 1 67 30 creative_power_source\ntick 260\nbutton 2");
        assertTrue(portalOpen(g), "the opening fills with portal blocks");
        assertTrue(gateway.status().startsWith("ACTIVE"), gateway.status());

        // Walking into the portal's centre takes the player to the End's obsidian platform.
        g.run("close\ntp 0.5 72 37.5\ntick 2");
        assertEquals(Level.END, g.game.player().level().dimension());
        assertTrue(g.game.player().level().getBlockState(new BlockPos(100, 48, 0)).is(Blocks.OBSIDIAN));

        // Back in the overworld, whose chunks unloaded while no player was there: a tick loads those around the player.
        g.game.player().teleportTo(g.level, 0.5, 67, 28.5, 0, 0);
        g.run("tick 1\nuse 0 67 30\nbutton 3");
        assertFalse(portalOpen(g));
        assertFalse(gateway.status().startsWith("ACTIVE"));

        // Recharged and reopened, a broken frame closes the portal and, once recharged, still blocks activation.
        g.run("tick 70\nbutton 2");
        assertTrue(portalOpen(g));
        g.run("close\nbreak 0 68 37\ntick 20");
        assertFalse(portalOpen(g), "a damaged frame shuts the portal");
        String broken = g.run("tick 70\nuse 0 67 30\nbutton 2\nchat");
        assertTrue(broken.contains("Repair the gateway frame before activating"), broken);
    }
}
