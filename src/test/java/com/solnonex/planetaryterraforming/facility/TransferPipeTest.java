/*
 * Drives a scripted game through text commands to check that transfer pipes carry items, fluid and
 * energy between neighbouring machines. Each test lays out a source, one or two pipes and a target
 * in a row along x. It sets face modes and filters with the pipe menu's numbered buttons, ticks
 * the world, then reads the block entities' handlers or the pipe block state. Sneak-use is checked
 * last, on the UP face that the menu steps leave alone.
 */
package com.solnonex.planetaryterraforming.facility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.block.TransferPipeBlock;
import com.solnonex.planetaryterraforming.block.TransferPipeBlock.PortMode;
import com.solnonex.planetaryterraforming.blockentity.BasicGeneratorBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineBlockEntity;

import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

/**
 * J10: item, fluid and energy pipes. Menu buttons: face * 4 + mode (faces UP, DOWN, NORTH, SOUTH, EAST, WEST;
 * modes OFF, BOTH, EXTRACT, INSERT), 24 + face filter, 30 + face sample from the held item.
 */
class TransferPipeTest {
    /**
     * With face * 4 + mode, WEST (index 5) with EXTRACT (2) gives 22 and EAST (index 4) with
     * INSERT (3) gives 19. A pipe set to both pulls from its west neighbour and pushes to its east
     * one.
     */
    private static final String WEST_EXTRACT = "button 22", EAST_INSERT = "button 19";

    @Test
    void itemPipesMoveThroughLinkedPipesPastTheirFilter() {
        FacilityGame g = new FacilityGame();
        // Generator, two item pipes and moisture extractor sit in one row from x -3 to 0, and the
        // ten coal are shift-clicked from player slot 28 into the generator.
        g.run("tp -1 67 31\nplace -3 67 33 basic_generator\nplace -2 67 33 item_pipe\nplace -1 67 33 item_pipe\n"
                + "place 0 67 33 primitive_moisture_extractor\nuse -3 67 33\ngive coal 10\nslot 28 shift\nclose");
        assertEquals(PortMode.BOTH, TransferPipeBlock.port(g.state(-2, 67, 33), Direction.EAST), "pipes link on placement");
        assertEquals(PortMode.BOTH, TransferPipeBlock.port(g.state(-1, 67, 33), Direction.WEST));
        BasicGeneratorBlockEntity generator = g.at(-3, 67, 33, BasicGeneratorBlockEntity.class);
        WorkshopMachineBlockEntity extractor = g.at(0, 67, 33, WorkshopMachineBlockEntity.class);

        String menu = g.run("use -2 67 33\ngive item_pipe_filter_upgrade\nbutton 24\n" + WEST_EXTRACT + "\nclose");
        assertTrue(menu.contains("menu planetaryterraforming:transfer_pipe_configuration opened"), menu);
        // Button 24 is the UP face's filter, and UP is still OFF, so the menu refuses it.
        assertTrue(menu.contains("button 24: ignored"), "no filter on an OFF face: " + menu);
        // Button 28 is 24 plus EAST (4), so the second pipe's east face gets a filter with no
        // sample yet.
        g.run("use -1 67 33\n" + EAST_INSERT + "\nbutton 28\nclose\ntick 40");
        assertEquals(9, generator.getItemHandler().getStackInSlot(0).getCount(), "a filter without a sample passes nothing");
        // Button 34 is 30 plus EAST, so the held charcoal becomes the east filter's sample.
        g.run("use -1 67 33\ngive charcoal\nbutton 34\nclose\ntick 40");
        assertEquals(9, generator.getItemHandler().getStackInSlot(0).getCount(), "coal is not the charcoal sample");
        g.run("use -1 67 33\ngive coal\nbutton 34\nclose\ntick 40");
        assertTrue(generator.getItemHandler().getStackInSlot(0).isEmpty());
        // All nine coal crossed both pipes and landed in the extractor's fuel slot.
        assertEquals("9 minecraft:coal", extractor.getMenuItemHandler().getStackInSlot(WorkshopMachineBlockEntity.SLOT_FUEL).toString());
        // Sneak-use on a face: an empty hand sets it to EXTRACT, the filter upgrade installs its filter, a sample sets it.
        String up = g.run("hand 1\nuse -2 67 33 sneak\ngive item_pipe_filter_upgrade\nuse -2 67 33 sneak\ngive coal\nuse -2 67 33 sneak\nchat");
        assertTrue(up.contains("ITEM up: filter installed") && up.contains("ITEM up: accepts "), up);
        // A filtered face still takes its next mode from an empty hand: EXTRACT -> INSERT.
        g.run("hand 2\nuse -2 67 33 sneak");
        assertEquals(PortMode.INSERT, TransferPipeBlock.port(g.state(-2, 67, 33), Direction.UP));
    }

    @Test
    void fluidAndEnergyPipesMoveBetweenMachines() {
        FacilityGame g = new FacilityGame();
        g.run("tp -1 67 37\nplace -3 67 36 synthetic_materials_press\nplace -2 67 36 fluid_pipe\nplace -1 67 36 synthetic_materials_press\n"
                + "give water_bucket\nuse -3 67 36\nuse -2 67 36\n" + WEST_EXTRACT + "\n" + EAST_INSERT + "\nclose\ntick 20");
        assertEquals(0, g.at(-3, 67, 36, WorkshopMachineBlockEntity.class).getFluidHandler().getFluidInTank(0).getAmount());
        assertEquals(1000, g.at(-1, 67, 36, WorkshopMachineBlockEntity.class).getFluidHandler().getFluidInTank(0).getAmount());

        // A second row at z 39 holds generator, energy pipe and powered extractor. Button 28 then
        // tries to put a fluid filter on the energy pipe's east face.
        String menu = g.run("place -3 67 39 basic_generator\nplace -2 67 39 energy_pipe\nplace -1 67 39 powered_moisture_extractor\n"
                + "use -3 67 39\ngive coal\nslot 28 shift\nclose\nuse -2 67 39\n" + WEST_EXTRACT + "\n" + EAST_INSERT
                + "\ngive fluid_pipe_filter_upgrade\nbutton 28\nclose\ntick 40");
        assertTrue(menu.contains("button 28: ignored"), "energy pipes take no filter: " + menu);
        assertTrue(g.at(-1, 67, 39, WorkshopMachineBlockEntity.class).getEnergyStorage().getEnergyStored() > 0, "FE piped in");

        // Sneak-use with an empty hand cycles the clicked face: OFF -> EXTRACT -> INSERT.
        String chat = g.run("hand 1\nuse -2 67 39 sneak\nuse -2 67 39 sneak\nchat");
        assertTrue(chat.contains("ENERGY up: EXTRACT"), chat);
        assertEquals(PortMode.INSERT, TransferPipeBlock.port(g.state(-2, 67, 39), Direction.UP));
    }
}
