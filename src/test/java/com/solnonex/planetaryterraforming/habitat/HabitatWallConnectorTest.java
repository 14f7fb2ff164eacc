package com.solnonex.planetaryterraforming.habitat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** J23: a wall connector item fits into a wall the habitat generated; sneak-mining it restores the wall. */
class HabitatWallConnectorTest {
    @Test
    void connectorReplacesGeneratedWallAndSneakMiningRestoresIt() {
        HabitatGame h = HabitatGame.deploy();
        BlockPos wall = h.local(5, 1, 0);
        String w = HabitatGame.xyz(wall);
        // Placed from outside against the east wall: the wall cell itself becomes the connector.
        String fit = h.run("place " + HabitatGame.xyz(h.local(6, 1, 0)) + " habitat_fluid_port\nblock " + w);
        assertTrue(fit.contains("block " + w + ": Block{planetaryterraforming:habitat_fluid_port}[facing=east"), fit);
        assertTrue(fit.contains("place " + HabitatGame.xyz(h.local(6, 1, 0)) + ": CONSUME, block: Block{minecraft:air}"), fit);
        assertTrue(h.chat().contains("Habitat wall fitted with"));
        assertTrue(h.controller.isPlayerInstalledConnector(wall));

        h.run("break " + w);
        assertTrue(h.chat().contains("Sneak + mine to remove a fitted connector and restore the wall."));
        assertTrue(h.run("block " + w).contains("habitat_fluid_port"));
        h.run("break " + w + " sneak");
        assertTrue(h.run("block " + w).contains("habitat_panel}"));
        assertFalse(h.controller.isPlayerInstalledConnector(wall));

        // A wall the habitat did not generate takes the connector as an ordinary block beside it.
        BlockPos own = HabitatGame.site(h.game, 0, -60).above(3);
        h.run("place " + HabitatGame.xyz(own) + " habitat_panel\nplace " + HabitatGame.xyz(own.offset(1, 0, 0)) + " habitat_logistics_input");
        assertTrue(h.run("block " + HabitatGame.xyz(own)).contains("habitat_panel}"));
        assertTrue(h.run("block " + HabitatGame.xyz(own.offset(1, 0, 0))).contains("habitat_logistics_input"));
    }
}
