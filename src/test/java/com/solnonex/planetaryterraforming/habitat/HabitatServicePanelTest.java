/*
 * Exercises the oxygen processor and environment controller panels of a freshly deployed habitat
 * through item use, menus, shift-clicks and buttons. Without a logistics room, button 3010 is
 * ignored and the screen shows automation locked. After a logistics room is deployed, buttons
 * 3010-3012 work and their states appear in controller menu data 132-134.
 */
package com.solnonex.planetaryterraforming.habitat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.item.OxygenTankItem;

import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;

/** J19: the oxygen processor and environment controller panels: item use, menus, slots and buttons 3010-3012. */
class HabitatServicePanelTest {
    @Test
    void oxygenProcessorFeedsTheControllerAndLocksAutomationWithoutStorage() {
        HabitatGame h = HabitatGame.deploy();
        String ox = HabitatGame.xyz(h.local(-3, 1, 4));
        // This canister's 1000 mB is part of the 2000 checked after the slots have been filled.
        h.run("give water_canister\nuse " + ox);
        assertTrue(h.chat().contains("Habitat water +1000 mB"));

        String menu = h.run("use " + ox + "\nscreen\nbutton 3010");
        assertTrue(menu.contains("menu planetaryterraforming:habitat_oxygen_processor opened"), menu);
        assertTrue(menu.contains("LOGISTICS AUTOMATION LOCKED") && menu.contains("button 3010: ignored"), menu);

        // Shift-clicked from the hotbar: the bucket into the water slot, an empty tank into the tank slot.
        OxygenTankItem tank = PlanetaryTerraforming.COPPER_OXYGEN_TANK.get();
        // Slots 32 and 33 are the hotbar slots that were just filled. The shift-clicks route the
        // bucket into slot 3 and the empty tank into slot 4, which the checks below read.
        h.run("give water_bucket\nslot 32 shift\nhand 1\ngive copper_oxygen_tank\nslot 33 shift\nhand 2");
        h.game.player().setItemInHand(InteractionHand.MAIN_HAND, tank.createFilledStack());
        h.run("use " + HabitatGame.xyz(h.pos) + "\ntick 40");
        // After 40 ticks the water slot holds an empty bucket and the tank in slot 4 holds some
        // oxygen.
        assertEquals(2000, h.controller.getLocalWaterStored());
        assertTrue(h.game.player().containerMenu.getSlot(3).getItem().is(net.minecraft.world.item.Items.BUCKET));
        assertTrue(tank.getOxygen(h.game.player().containerMenu.getSlot(4).getItem()) > 0);
        h.run("close");

        // Without a free controller nearby a panel cannot be mounted.
        String far = HabitatGame.xyz(HabitatGame.site(h.game, 0, -60).above());
        // The reply still reports air at the spot, so the processor was not mounted.
        assertTrue(h.run("place " + far + " habitat_oxygen_processor").contains("block: Block{minecraft:air}"));
    }

    @Test
    void environmentControllerUpgradesAndLogisticsUnlocksTheToggles() {
        HabitatGame h = HabitatGame.deploy();
        String env = HabitatGame.xyz(h.local(3, 1, 4));
        String before = h.run("use " + env + "\nscreen\nclose");
        assertTrue(before.contains("menu planetaryterraforming:habitat_environment_controller opened"), before);
        assertTrue(before.contains("Environmental Tier 1") && before.contains("Water reclaim 0%"), before);
        h.run("give habitat_environment_upgrade\nuse " + env + "\ntick 10");
        assertTrue(h.chat().contains("Environmental control upgraded to tier 2"));
        String after = h.run("use " + env + "\nscreen\nclose");
        assertTrue(after.contains("Environmental Tier 2") && after.contains("Water reclaim 10%"), after);

        // The 700 ticks give the deployer time to build the room before the toggles are tried.
        h.run("place " + HabitatGame.xyz(h.local(-6, 0, 0)) + " logistics_module_deployer\ntick 700");
        // Button 3012 is pressed twice, so menu data 134 ends at 2, while 3010 and 3011 end at 1
        // in indices 132 and 133.
        String toggles = h.run("use " + HabitatGame.xyz(h.local(-3, 1, 4)) + "\nbutton 3010\nbutton 3011\nbutton 3012\nbutton 3012\ntick 10\nscreen");
        assertTrue(toggles.contains("button 3010: done") && toggles.contains("button 3012: done"), toggles);
        assertTrue(toggles.contains("CHARCOAL") && !toggles.contains("LOGISTICS AUTOMATION LOCKED"), toggles);
        assertEquals(1, h.controller.getMenuData().get(132));
        assertEquals(1, h.controller.getMenuData().get(133));
        assertEquals(2, h.controller.getMenuData().get(134));
    }
}
