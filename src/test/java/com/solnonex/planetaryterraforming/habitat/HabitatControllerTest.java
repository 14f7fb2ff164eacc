/*
 * Exercises a deployed starter habitat's controller through scripted player actions. Items used on
 * the controller feed its water, carbon and oxygen stores and install upgrades. Dashboard buttons
 * repair damage and remove rooms, and breaking blocks tests the seal and the sneak-dismantle. Each
 * test starts from HabitatGame.deploy and checks chat text, the player's inventory, block states
 * and the controller's getters and menu data.
 */
package com.solnonex.planetaryterraforming.habitat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.item.HabitatControllerItemData;
import com.solnonex.planetaryterraforming.item.OxygenTankItem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J17: the habitat controller's life support, supplies, dashboard menu, upgrades, repair and dismantling. */
class HabitatControllerTest {
    @Test
    void suppliesAndGridEnergyPressuriseTheHabitatUntilTheSealBreaks() {
        HabitatGame h = HabitatGame.deploy();
        String c = HabitatGame.xyz(h.pos);
        // Two water buckets and 20 coal are used on the controller; the coal use is repeated so
        // the carbon store can report full.
        h.run("give water_bucket\nuse " + c + "\ngive water_bucket\nuse " + c + "\ngive coal 20\nuse " + c + "\nuse " + c);
        String supplies = h.chat();
        assertTrue(supplies.contains("Habitat water +1000 mB") && supplies.contains("Habitat carbon +16"), supplies);
        assertTrue(supplies.contains("Habitat carbon store is full"), supplies);
        // Sixteen carbon were taken, so 20 - 16 = 4 coal stay in hand.
        assertTrue(h.run("player").contains("4 minecraft:coal"));

        // Grid power is placed one block right of the controller, then 500 ticks let it
        // pressurise.
        h.run("place " + HabitatGame.xyz(h.local(1, 0, 0)) + " creative_power_source\ntick 500");
        assertTrue(h.controller.isPressurized(), "pressure " + h.controller.getPressurePercent());
        assertTrue(h.controller.getClimateControlFraction() > 0);
        assertTrue(h.run("block " + c).contains("lit=true"));
        // The player stands two blocks behind the controller, inside the shell, so the environment
        // at their position reads pressurised.
        HabitatLifeSupportRuntime.Environment inside = HabitatLifeSupportRuntime.getEnvironment(h.game.player());
        assertTrue(inside.pressurized(), inside.toString());

        // A dismantled wall panel opens the shell: the air leaks out.
        int before = h.controller.getPressurePercent();
        // Sneak-breaking the panel at local (5,2,0) opens a hole, and 60 ticks let the pressure
        // fall.
        h.run("break " + HabitatGame.xyz(h.local(5, 2, 0)) + " sneak\ntick 60");
        assertFalse(h.controller.isSealIntact());
        assertTrue(h.controller.getPressurePercent() < before && !h.controller.isPressurized());
        assertTrue(h.run("block " + c).contains("lit=false"));
    }

    @Test
    void upgradesWaterLimitAndOxygenTanks() {
        HabitatGame h = HabitatGame.deploy();
        String c = HabitatGame.xyz(h.pos);
        h.run("give water_canister 9");
        // Nine canisters are used one at a time; the buffer tops out at 8000 mB and a later use
        // reports it full.
        for (int i = 0; i < 9; i++) h.run("use " + c);
        String water = h.chat();
        assertTrue(water.contains("Habitat water buffer is full"), water);
        assertEquals(8000, h.controller.getLocalWaterStored());

        // Four upgrades and four uses: the last use finds tier 4 already reached, so one upgrade
        // stays in hand.
        h.run("give habitat_life_support_upgrade 4\nuse " + c + "\nuse " + c + "\nuse " + c + "\nuse " + c);
        String tiers = h.chat();
        assertTrue(tiers.contains("Life support upgraded to tier 4") && tiers.contains("Life support is already at tier 4"), tiers);
        assertTrue(h.run("player").contains("hand 0: 1 planetaryterraforming:habitat_life_support_upgrade"));

        OxygenTankItem tank = PlanetaryTerraforming.COPPER_OXYGEN_TANK.get();
        h.game.player().setItemInHand(InteractionHand.MAIN_HAND, tank.createFilledStack());
        // The first use moves the tank's 300 O2 into the buffer; the second finds nothing to move.
        h.run("use " + c + "\nuse " + c);
        String oxygen = h.chat();
        assertTrue(oxygen.contains("Habitat oxygen +300 O2") && oxygen.contains("Habitat oxygen buffer is full or tank is empty"), oxygen);
        assertEquals(300, h.controller.getOxygenBuffer());
    }

    @Test
    void dashboardRepairsDamageWithPatchesAndRemovesRooms() {
        HabitatGame h = HabitatGame.deploy();
        String c = HabitatGame.xyz(h.pos);
        BlockPos wall = h.local(5, 1, 1);
        // The wall at local (5,1,1) is broken, then dashboard button 2000 tries a repair with no
        // patch anywhere, so the seal stays broken.
        h.run("break " + HabitatGame.xyz(wall) + "\ntick 10\nuse " + c + "\nbutton 2000");
        assertTrue(h.chat().contains("No Habitat Repair Patch in your inventory or Logistics storage"));
        assertFalse(h.controller.isSealIntact());
        // Two patches go in hotbar slot 3, then two repairs: the first restores the one damaged
        // cell, the second finds no damage, so one patch is left.
        h.run("hand 3\ngive habitat_repair_patch 2\nbutton 2000\nbutton 2000\ntick 40");
        String repaired = h.chat();
        assertTrue(repaired.contains("Habitat repaired: 1 cell restored") && repaired.contains("No recorded habitat damage to repair."), repaired);
        assertTrue(h.run("block " + HabitatGame.xyz(wall)).contains("habitat_panel}"));
        assertTrue(h.run("player").contains("hand 3: 1 planetaryterraforming:habitat_repair_patch"));
        assertTrue(h.controller.isSealIntact());

        // A room on the left port; REMOVE asks once, then dismantles and reseals the wall.
        h.run("close\nplace " + HabitatGame.xyz(h.local(-6, 0, 0)) + " habitat_expansion_deployer\ntick 500");
        // Menu value 10 reads 650 with the room attached and drops back to 405 after removal, the
        // figure the deploy test reads as the starter habitat's volume.
        assertEquals(650, h.controller.getMenuData().get(10));
        // Button 1001 comes before REMOVE (1000); a single REMOVE only asks for confirmation.
        h.run("use " + c + "\nbutton 1001\nbutton 1000");
        assertTrue(h.chat().contains("Click REMOVE again to dismantle"));
        h.run("button 1000\ntick 40");
        assertTrue(h.chat().contains("dismantled."));
        assertEquals(0, h.controller.getMenuData().get(14));
        assertEquals(405, h.controller.getMenuData().get(10));
        assertTrue(h.controller.isSealIntact());
        // A cell of the removed room at local (-10,5,0) is air again.
        assertTrue(h.run("block " + HabitatGame.xyz(h.local(-10, 5, 0))).contains("minecraft:air"));
    }

    @Test
    void chunkloadingAndHarvesterUpgradesAndSneakDismantle() {
        HabitatGame h = HabitatGame.deploy();
        String c = HabitatGame.xyz(h.pos);
        // Two chunkloading upgrades are used; the second is refused, and menu value 154 becomes
        // nonzero.
        h.run("give chunkloading_upgrade 2\nuse " + c + "\nuse " + c + "\ntick 20");
        String chunks = h.chat();
        assertTrue(chunks.contains("Chunkloading Upgrade installed") && chunks.contains("already has a Chunkloading Upgrade"), chunks);
        assertTrue(h.controller.getMenuData().get(154) > 0);
        // With the player far away, the upgrade keeps the habitat's chunk loaded; once it is removed, the chunk unloads.
        String away = "tp 600 80 600\ntick 1", back = "\ntp " + h.pos.getX() + ".5 " + h.pos.getY() + " " + (h.pos.getZ() + 2) + ".5\ntick 1";
        h.run(away);
        assertTrue(h.game.level().hasChunk(h.pos.getX() >> 4, h.pos.getZ() >> 4));
        // With an empty hand, sneak-use takes the upgrade back out.
        h.run(back + "\nhand 1\nuse " + c + " sneak\ntick 20");
        assertTrue(h.chat().contains("Chunkloading Upgrade removed"));
        assertEquals(0, h.controller.getMenuData().get(154));
        h.run(away);
        assertFalse(h.game.level().hasChunk(h.pos.getX() >> 4, h.pos.getZ() >> 4));
        h.run(back);
        // Both upgrades are back in slot 0: the refused one never left and the removed one
        // returned.
        assertTrue(h.run("player").contains("slot 0: 2 planetaryterraforming:chunkloading_upgrade"));

        h.run("break " + c);
        assertTrue(h.chat().contains("Sneak + mine the Habitat Controller to dismantle the whole habitat."));
        assertTrue(h.run("block " + c).contains("habitat_controller"));
        h.run("break " + c + " sneak");
        assertTrue(h.run("block " + c).contains("minecraft:air"));
        // Four cells across the shell, in the right wall, the roof, the floor and toward the
        // front, are all air after the sneak-break.
        for (BlockPos gone : new BlockPos[] {h.local(5, 2, 0), h.local(0, 5, 0), h.local(0, -1, 2), h.local(-3, 1, 4)}) {
            assertTrue(h.run("block " + HabitatGame.xyz(gone)).contains("minecraft:air"), gone.toString());
        }
    }

    @Test
    void handPlacedControllerHandsOutTheServicePanelKitOnce() {
        HabitatGame h = HabitatGame.deploy();
        // A spot at x 0, z -40, two blocks above the highest ground of its footprint.
        BlockPos spot = HabitatGame.site(h.game, 0, -40).above(2);
        h.run("hand 1\nplace " + HabitatGame.xyz(spot) + " habitat_controller");
        String kit = h.chat() + h.run("player");
        assertTrue(kit.contains("Habitat service panels supplied"), kit);
        assertTrue(kit.contains("planetaryterraforming:habitat_oxygen_processor") && kit.contains("planetaryterraforming:habitat_environment_controller"), kit);

        // A controller item that has already claimed its kit (as a dismantled custom controller drops) gives none.
        ItemStack claimed = new ItemStack(PlanetaryTerraforming.HABITAT_CONTROLLER_ITEM.get());
        HabitatControllerItemData.markServicePanelKitClaimed(claimed);
        h.run("hand 2");
        h.game.player().setItemInHand(InteractionHand.MAIN_HAND, claimed);
        h.run("place " + HabitatGame.xyz(spot.offset(3, 0, 0)) + " habitat_controller");
        assertFalse(h.chat().contains("Habitat service panels supplied"));
        // The controller is still placed even though no kit came.
        assertTrue(h.run("block " + HabitatGame.xyz(spot.offset(3, 0, 0))).contains("habitat_controller"));
    }
}
