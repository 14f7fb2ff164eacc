package com.solnonex.planetaryterraforming.habitat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;

import org.junit.jupiter.api.Test;

/** J18: module deployers attach rooms to the habitat's ports and to the ports of its rooms. */
class HabitatModuleDeployTest {
    @Test
    void everyDeployerAttachesItsRoom() {
        HabitatGame h = HabitatGame.deploy();
        HabitatControllerBlockEntity c = h.controller;
        // Away from every port: the deployer waits and says why.
        String stray = HabitatGame.xyz(h.local(0, 0, -9));
        h.run("place " + stray + " greenhouse_deployer\ntick 30\nuse " + stray);
        assertTrue(h.chat().contains("waiting - Place against either side of a free habitat attachment port"));
        h.run("break " + stray);

        // The main ports: left, right and back.
        h.run("place " + HabitatGame.xyz(h.local(-6, 0, 0)) + " habitat_expansion_deployer\nplace " + HabitatGame.xyz(h.local(6, 0, 0))
            + " power_module_deployer\nplace " + HabitatGame.xyz(h.local(0, 0, -6)) + " greenhouse_deployer\ntick 700");
        assertEquals(1, c.getInstalledRoomCount(HabitatRoomType.GENERAL));
        assertEquals(1, c.getInstalledRoomCount(HabitatRoomType.POWER));
        assertEquals(1, c.getInstalledRoomCount(HabitatRoomType.GREENHOUSE));
        assertTrue(h.run("block " + HabitatGame.xyz(h.local(-6, 0, 0))).contains("minecraft:air"));
        assertEquals(500_000, c.getEnergyCapacity());

        // The expansion's branch ports (it faces west): north, south and west; an airlock ends the branch.
        h.run("place " + HabitatGame.xyz(h.local(-10, 0, 5)) + " workshop_module_deployer\nplace " + HabitatGame.xyz(h.local(-10, 0, -5))
            + " logistics_module_deployer\nplace " + HabitatGame.xyz(h.local(-15, 0, 0)) + " airlock_module_deployer\ntick 700");
        String rooms = h.run("block " + HabitatGame.xyz(h.pos));
        assertEquals(1, c.getInstalledRoomCount(HabitatRoomType.WORKSHOP), rooms);
        assertEquals(1, c.getInstalledRoomCount(HabitatRoomType.LOGISTICS), rooms);
        assertEquals(1, c.getInstalledRoomCount(HabitatRoomType.AIRLOCK), rooms);
        assertTrue(c.getLogisticsCorePositions().size() > 0);
        h.run("tick 40");
        assertTrue(c.isSealIntact(), rooms);
        assertTrue(c.containsWorkshopPosition(h.local(-10, 1, 9)));
        assertTrue(c.getMenuData().get(10) > 405 + 3 * 245);

        // Dismantling the airlock (room 3 on the dashboard) takes its doors before the floor under them, so nothing drops.
        h.run("use " + HabitatGame.xyz(h.pos) + "\nbutton 1003\nbutton 1003\nclose");
        String removed = h.chat();
        assertTrue(removed.contains("Airlock Module dismantled."), removed);
        h.tp(h.local(-15, 0, 0));
        String left = h.run("player");
        assertFalse(left.contains("item entity"), left);
    }
}
