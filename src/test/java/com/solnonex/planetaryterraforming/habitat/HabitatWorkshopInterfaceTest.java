package com.solnonex.planetaryterraforming.habitat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineInterfaceBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;

/** J22: the workshop machine interface runs a pattern through the machine in front of it; the remote interface links by card. */
class HabitatWorkshopInterfaceTest {
    private static Item item(String path) { return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("planetaryterraforming", path)); }

    private static int stored(HabitatGame h, String path) {
        return HabitatLogisticsNetwork.countMatching(h.game.level(), h.controller, new ItemStack(item(path)));
    }

    @Test
    void patternRunsThroughTheAdjacentMachineAsALogisticsJob() {
        HabitatGame h = HabitatGame.deploy();
        h.attach("logistics_module_deployer", -6, 0);
        h.attach("workshop_module_deployer", 6, 0);
        String c = HabitatGame.xyz(h.pos);
        h.run("give water_bucket\nuse " + c + "\ngive water_bucket\nuse " + c + "\ngive water_bucket\nuse " + c
            + "\nhand 1\nplace " + HabitatGame.xyz(h.local(1, 0, 0)) + " creative_power_source");
        // Outside a workshop room an interface takes no pattern.
        String outside = HabitatGame.xyz(h.local(-2, 0, -2));
        h.run("place " + outside + " workshop_machine_interface\nhand 2\ngive graphite_plate 2\nuse " + outside);
        assertTrue(h.chat().contains("Interface and target must both be inside a deployed Workshop Module."));

        // In the workshop: a press on the floor, the interface on top of it facing down into it.
        String press = HabitatGame.xyz(h.local(10, 0, 2));
        String face = HabitatGame.xyz(h.local(10, 1, 2));
        h.tp(h.local(10, 0, 0));
        h.run("hand 3\nplace " + press + " synthetic_materials_press\nplace " + face + " workshop_machine_interface\ntick 20");
        // The press sends its products to storage by itself; the interface collects them instead.
        assertTrue(h.run("use " + press + "\nbutton 3012\nclose").contains("button 3012: done"));
        // Output: used with the two plates in hand; input: the carried block, through the menu.
        h.run("hand 2\nuse " + face + "\nhand 4\ngive carbon_concentrate_block\nhand 5\nuse " + face + "\nslot 49\nbutton 1\nslot 49\ntick 20");
        String status = h.chat();
        assertTrue(status.contains("LOGISTICS CONNECTED | mode DIRECT") && status.contains("outputs 1"), status);
        WorkshopMachineInterfaceBlockEntity machineInterface = (WorkshopMachineInterfaceBlockEntity) h.game.level().getBlockEntity(h.local(10, 1, 2));
        assertEquals(1, machineInterface.inputs().size());
        h.game.level().getCapability(Capabilities.ItemHandler.BLOCK, h.local(-12, 1, -3), null).insertItem(0, new ItemStack(item("carbon_concentrate_block")), false);

        // The job, asked for at the terminal's CRAFT catalogue: the interface feeds the press and stores its plates.
        h.tp(h.local(-10, 0, 0));
        String term = HabitatGame.xyz(h.local(-8, 1, -3));
        h.run("hand 6\ngive logistics_crafting_upgrade\nuse " + term + "\nuse " + term + "\nbutton 8501\nbutton 8662\nbutton 8662\nbutton 8662");
        AbstractContainerMenu menu = h.game.player().containerMenu;
        assertTrue(menu.getSlot(100).getItem().is(item("graphite_plate")), menu.getSlot(100).getItem().toString());
        h.run("button 8600\nbutton 9001\nbutton 9004\ntick 400");
        assertTrue(h.chat().contains("Autocrafting queued"));
        assertEquals(2, stored(h, "graphite_plate"));
        assertEquals(0, stored(h, "carbon_concentrate_block"));
        assertEquals(0, machineInterface.requested());
    }

    @Test
    void remoteInterfaceLinksByCardAndRunsOnItsOwnBattery() {
        HabitatGame h = HabitatGame.deploy();
        h.attach("logistics_module_deployer", -6, 0);
        BlockPos spot = HabitatGame.site(h.game, 0, -60).above(2);
        String remote = HabitatGame.xyz(spot);
        h.run("place " + HabitatGame.xyz(spot.below()) + " synthetic_materials_press\nplace " + remote + " remote_logistics_interface\nhand 1\ngive logistics_network_link_card\nuse " + remote);
        String unlinked = h.chat();
        assertTrue(unlinked.contains("Unable to link: register card at an online habitat Logistics Terminal"), unlinked);
        h.run("use " + HabitatGame.xyz(h.local(-8, 1, -3)) + "\nuse " + remote + "\nhand 2\ngive graphite_plate\nuse " + remote);
        String linked = h.chat();
        assertTrue(linked.contains("Remote interface linked to habitat Logistics network.") && linked.contains("Remote interface offline: check habitat link and FE power."), linked);
        // The power source stands on another beside the press: placed against the interface, it would be taken as the pattern's input.
        h.run("hand 3\nplace " + HabitatGame.xyz(spot.offset(1, -1, 0)) + " creative_power_source\nplace " + HabitatGame.xyz(spot.offset(1, 0, 0)) + " creative_power_source\ntick 20\nhand 2\nuse " + remote + "\nuse " + remote + " sneak");
        // Used with the plate it sets an output; sneaking, an input.
        String powered = h.chat();
        assertTrue(powered.contains("LOGISTICS CONNECTED") && powered.contains("inputs 1 outputs 1"), powered);
    }
}
