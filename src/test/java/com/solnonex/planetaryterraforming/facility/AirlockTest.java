package com.solnonex.planetaryterraforming.facility;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;

import net.minecraft.world.level.block.DoorBlock;
import org.junit.jupiter.api.Test;

/**
 * J12: the starter airlock's pressure doors (inner 30 63 -71, outer 30 63 -74) cycle from the pressure-plate
 * triggers and from legacy polished blackstone buttons; the inner door opens only once the chamber is pressurized.
 */
class AirlockTest {
    private static boolean open(FacilityGame g, int z) {
        return g.state(30, 63, z).getValue(DoorBlock.OPEN);
    }

    @Test
    void airlockDoorsCycleFromPlatesAndButtonsAndPressurizeBeforeTheInnerDoor() {
        FacilityGame g = new FacilityGame();
        HabitatControllerBlockEntity controller = g.habitat();
        assertFalse(open(g, -71) || open(g, -74), "both doors start closed");
        g.run("tp 30.5 63 -72.5\nuse 30 63 -74\ntp 30.5 63 -67.5\ntick 5");
        assertFalse(open(g, -74), "a pressure door does not open by hand");

        // Legacy buttons, placed by hand outside the outer door and inside the main room, route to the controller's doors.
        g.run("place 32 64 -75 minecraft:polished_blackstone_button\nplace 32 64 -70 minecraft:polished_blackstone_button");
        g.run("use 32 64 -75\ntick 5\nuse 32 64 -70\ntick 10");
        assertTrue(open(g, -74), "outside button opens the outer door");
        assertFalse(open(g, -71), "the inner door stays shut while the outer door is open");
        g.run("tick 110");
        assertFalse(open(g, -74), "an unused outer door closes again");

        // Plates: stepping on the outside plate opens the outer door; entering the chamber shuts it and pressurizes.
        g.run("tp 30.5 63 -75.5\ntick 10");
        assertTrue(open(g, -74));
        g.run("tp 30.5 63 -72.5\ntick 100");
        assertFalse(open(g, -74));
        assertFalse(open(g, -71), "no oxygen, no pressure, no inner door");
        g.supplyLifeSupport(3, 8);
        g.tickUntil(() -> open(g, -71), 4000, "inner door opens after pressurizing");
        assertFalse(open(g, -74));
        assertTrue(controller.getAirlockPressurePercent() >= 80, "chamber pressure " + controller.getAirlockPressurePercent());
        g.run("tp 30.5 63 -67.5");
        g.tickUntil(() -> !open(g, -71), 100, "inner door closes behind the player");
    }
}
