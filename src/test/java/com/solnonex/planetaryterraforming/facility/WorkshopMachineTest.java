/*
 * Checks workshop machines end to end through a scripted game. Standalone machines are loaded from
 * the player's inventory, ticked, and read back through their item, fluid and energy handlers and
 * their menu data. A habitat-linked press is driven by its menu buttons and by a job started at a
 * logistics terminal. The two helpers reduce the synced status value and tank 0 to plain numbers
 * for the assertions.
 */
package com.solnonex.planetaryterraforming.facility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineBlockEntity.MachineStatus;
import com.solnonex.planetaryterraforming.habitat.HabitatLogisticsNetwork;

import java.util.stream.IntStream;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** J9: workshop machines run the workshop_recipes JSON; menu buttons; habitat auto-stock and auto-output. */
class WorkshopMachineTest {
    /**
     * The synced status number, which the tests compare with a MachineStatus ordinal.
     */
    private static int status(WorkshopMachineBlockEntity machine) {
        return machine.getMenuData().get(WorkshopMachineBlockEntity.DATA_STATUS);
    }

    private static int water(WorkshopMachineBlockEntity machine) {
        return machine.getFluidHandler().getFluidInTank(0).getAmount();
    }

    @Test
    void standaloneMachinesRunTheirDataRecipesOnFuelPowerAndWater() {
        FacilityGame g = new FacilityGame();
        // Primitive moisture extractor: gravel_moisture.json gives 25 mB per gravel, burning fuel.
        g.run("tp 0 67 31\nplace -3 67 33 primitive_moisture_extractor\nuse -3 67 33\ngive gravel 2\nslot 35 shift\ntick 200");
        WorkshopMachineBlockEntity extractor = g.at(-3, 67, 33, WorkshopMachineBlockEntity.class);
        assertEquals(MachineStatus.WAITING_FUEL.ordinal(), status(extractor));
        assertEquals(0, water(extractor));
        assertEquals(2, extractor.getMenuItemHandler().getStackInSlot(WorkshopMachineBlockEntity.SLOT_INPUT).getCount());
        // Once coal is added, 170 ticks finish one gravel, so the tank holds a single 25 mB.
        g.run("give coal\nslot 35 shift\ntick 170\nclose");
        assertEquals(25, water(extractor));

        // Synthetic materials press: synthetic_quartz.json, 8 silicate + 150 mB water + FE -> 2 quartz.
        g.run("place 0 67 33 synthetic_materials_press\nplace 0 67 34 creative_power_source\ngive water_bucket\nuse 0 67 33");
        WorkshopMachineBlockEntity press = g.at(0, 67, 33, WorkshopMachineBlockEntity.class);
        assertEquals(1000, water(press));
        // Button 3012 toggles habitat auto-output; this press has no habitat network, so the value
        // stays at 1.
        String menu = g.run("give silicate_concentrate 8\nuse 0 67 33\nbutton 3012");
        assertTrue(menu.contains("menu planetaryterraforming:workshop_machine opened, 44 slots"), menu);
        assertEquals(1, press.getMenuData().get(WorkshopMachineBlockEntity.DATA_HABITAT_AUTO_OUTPUT), "no network: auto-output stays");
        // The block state's lit flag follows the job: on after 100 ticks, off once 240 more have
        // passed.
        assertTrue(g.run("slot 35 shift\ntick 100\nblock 0 67 33").contains("lit=true"), "running");
        assertTrue(g.run("tick 240\nclose\nblock 0 67 33").contains("lit=false"), "idle");
        ItemStack output = press.getMenuItemHandler().getStackInSlot(WorkshopMachineBlockEntity.SLOT_OUTPUT);
        assertEquals("2 minecraft:quartz", output.toString());
        // One run takes 150 mB, so 1000 - 150 = 850, and all 8 silicate are used for the 2 quartz.
        assertEquals(850, water(press));
        assertTrue(press.getMenuItemHandler().getStackInSlot(WorkshopMachineBlockEntity.SLOT_INPUT).isEmpty());

        // Atmospheric processor: no input item, but its recipes need the fabrication upgrade.
        g.run("place 3 67 33 atmospheric_processor\nplace 3 67 34 creative_power_source\ntick 20");
        WorkshopMachineBlockEntity processor = g.at(3, 67, 33, WorkshopMachineBlockEntity.class);
        assertEquals(MachineStatus.NEED_FABRICATION_UPGRADE.ordinal(), status(processor));
        assertTrue(processor.getMenuItemHandler().getStackInSlot(WorkshopMachineBlockEntity.SLOT_OUTPUT).isEmpty());
        // Shift-clicking the upgrade in from slot 35 unlocks its recipe, and 260 ticks yield one
        // carbon concentrate.
        g.run("use 3 67 33\ngive workshop_fabrication_upgrade\nslot 35 shift\ntick 260");
        assertEquals("1 planetaryterraforming:carbon_concentrate",
                processor.getMenuItemHandler().getStackInSlot(WorkshopMachineBlockEntity.SLOT_OUTPUT).toString());
    }

    @Test
    void habitatWorkshopStocksItsJobFromStorageAndReturnsTheOutput() {
        FacilityGame g = new FacilityGame();
        HabitatControllerBlockEntity controller = g.habitat("workshop", "logistics");
        // Stored at the logistics terminal as a player deposits the inventory.
        g.run("tp 40 63 -66\nhand 1\ngive water_canister\nhand 0\ngive silicate_concentrate 8\nuse 38 64 -69\nbutton 2010\nclose");
        g.run("tp 20 64 -64\nplace 20 63 -66 synthetic_materials_press\nplace 20 63 -67 creative_power_source\ntick 1\nuse 20 63 -66");
        WorkshopMachineBlockEntity press = g.at(20, 63, -66, WorkshopMachineBlockEntity.class);
        assertEquals(1, press.getMenuData().get(WorkshopMachineBlockEntity.DATA_NETWORK), "the workshop room joins the habitat storage");

        // With a network present, 3012 really toggles: 1 becomes 0, and the next press restores 1.
        g.run("button 3012");
        assertEquals(0, press.getMenuData().get(WorkshopMachineBlockEntity.DATA_HABITAT_AUTO_OUTPUT));
        // Clicking slot 35 leaves the silicate on the cursor, where button 3013 reads it as the
        // input filter. Button 3014 clears the filter, and the next slot click puts the stack
        // back.
        g.run("button 3012\ngive silicate_concentrate\nslot 35");
        assertEquals(1, press.getMenuData().get(WorkshopMachineBlockEntity.DATA_HABITAT_AUTO_OUTPUT));
        g.run("button 3013");
        assertNotEquals(0, press.getMenuData().get(WorkshopMachineBlockEntity.DATA_INPUT_FILTER_ITEM), "filter from the carried stack");
        g.run("button 3014\nslot 35\nclose");
        assertEquals(0, press.getMenuData().get(WorkshopMachineBlockEntity.DATA_INPUT_FILTER_ITEM));

        // A native job asked for at the terminal: the machine stocks silicate and a water canister from storage, runs, and stores the quartz.
        g.run("tick 20\ntp 40 63 -66\nhand 2\ngive logistics_crafting_upgrade\nuse 38 64 -69\nuse 38 64 -69\nbutton 8501");
        AbstractContainerMenu terminal = g.game.player().containerMenu;
        // Menu slots 100 to 153 are the terminal's 54 cells; the first one holding quartz gives
        // the index for button 8600 + cell.
        int cell = IntStream.range(0, 54).filter(i -> terminal.getSlot(100 + i).getItem().is(Items.QUARTZ)).findFirst().orElseThrow();
        g.run("button " + (8600 + cell) + "\nbutton 9001\nbutton 9004\ntick 400");
        // After 400 ticks storage holds the 2 quartz, the silicate is used up and the press output
        // is empty. The job drew its input from storage and returned its result there.
        assertEquals(2, HabitatLogisticsNetwork.countMatching(g.level, controller, FacilityGame.stack("minecraft:quartz", 1)));
        assertEquals(0, HabitatLogisticsNetwork.countMatching(g.level, controller, FacilityGame.stack("planetaryterraforming:silicate_concentrate", 1)));
        assertTrue(press.getMenuItemHandler().getStackInSlot(WorkshopMachineBlockEntity.SLOT_OUTPUT).isEmpty());
    }
}
