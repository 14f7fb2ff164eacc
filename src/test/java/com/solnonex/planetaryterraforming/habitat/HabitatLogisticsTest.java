/*
 * Drives a deployed habitat with an attached logistics room through scripted command strings and
 * then checks chat replies, screen dumps and stored counts. Each test starts from
 * logisticsHabitat, so every later local offset for the core, ports and terminal assumes that room
 * placement. Stored amounts are read back from the controller's network. Terminal window slots are
 * found by scanning the open menu, since the slot an item lands in depends on what storage already
 * holds.
 */
package com.solnonex.planetaryterraforming.habitat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** J21: logistics storage, cores and their upgrades, input/output ports, the terminal menu, wireless terminal and cards. */
class HabitatLogisticsTest {
    /**
     * Both tests rely on this placement, with the room deployed at local (-6, 0) and the player
     * moved to (-10, 0, 0), for the positions they use afterwards.
     */
    private static HabitatGame logisticsHabitat() {
        HabitatGame h = HabitatGame.deploy();
        h.attach("logistics_module_deployer", -6, 0);
        h.tp(h.local(-10, 0, 0));
        return h;
    }

    private static int stored(HabitatGame h, Item item) {
        // The new one-item stack only names the item to look for in the network of h.controller;
        // its count of 1 is not the result.
        return HabitatLogisticsNetwork.countMatching(h.game.level(), h.controller, new ItemStack(item));
    }

    /** The network window slot (0-53) of the open terminal that shows the item. */
    private static int windowSlot(HabitatGame h, Item item) {
        // A terminal menu must already be open. Slots 0-53 are scanned in order and the first
        // match is returned, and an absent item fails the test instead of returning a slot.
        AbstractContainerMenu menu = h.game.player().containerMenu;
        for (int i = 0; i < 54; i++) if (menu.getSlot(i).getItem().is(item)) return i;
        throw new AssertionError("not in the window: " + item);
    }

    @Test
    void coresPortsAndTerminalStoreAndHandOutItems() {
        HabitatGame h = logisticsHabitat();
        String core = HabitatGame.xyz(h.local(-8, 0, -2));
        // Both rack upgrades and the stack upgrade are used in one script, so a single chat read
        // holds all three replies.
        h.run("give copper_cargo_rack_upgrade 2\nuse " + core + "\nuse " + core + "\nhand 1\ngive copper_stack_upgrade\nuse " + core);
        String racks = h.chat();
        assertTrue(racks.contains("Logistics storage: 108 slots; stack capacity x1") && racks.contains("Cargo Rack: install Iron next (108 slots)"), racks);
        assertTrue(racks.contains("stack capacity x2"), racks);

        // The ports are reached through the NeoForge block item-handler capability with a null
        // side, and the calls below pass false, so they really move items.
        IItemHandler input = h.game.level().getCapability(Capabilities.ItemHandler.BLOCK, h.local(-12, 1, -3), null);
        IItemHandler output = h.game.level().getCapability(Capabilities.ItemHandler.BLOCK, h.local(-8, 1, 3), null);
        assertTrue(input.insertItem(0, new ItemStack(Items.COBBLESTONE, 64), false).isEmpty());
        assertEquals(64, stored(h, Items.COBBLESTONE));
        // Each extraction takes at most 16. The output port takes nothing in, so the one dirt
        // comes back as the remainder.
        assertEquals(16, output.extractItem(0, 16, false).getCount());
        assertEquals(1, output.insertItem(0, new ItemStack(Items.DIRT), false).getCount());
        // An output filter offers only its item; sneaking with an empty hand clears it.
        String out = HabitatGame.xyz(h.local(-8, 1, 3));
        // With dirt as its filter, the port offers nothing even though cobblestone is still
        // stored.
        h.run("hand 2\ngive minecraft:dirt\nuse " + out);
        assertTrue(output.extractItem(0, 16, false).isEmpty());
        // Hotbar slot 3 holds nothing, so the plain use reports the filter with 0 available and
        // the sneaking use clears it.
        h.run("hand 3\nuse " + out + "\nuse " + out + " sneak");
        String filter = h.chat();
        assertTrue(filter.contains("Output filter: ") && filter.contains("(0 available)") && filter.contains("Output filter cleared"), filter);
        assertEquals(16, output.extractItem(0, 16, false).getCount());
        // A rack that holds items cannot be mined.
        h.run("break " + core);
        assertTrue(h.chat().contains("Cargo rack contains stored items. Empty it through a Logistics Terminal first."));
        assertTrue(h.run("block " + core).contains("habitat_logistics_core"));

        // The terminal: deposit the inventory, then shift-click a stack back out of the window.
        String menu = h.run("hand 4\ngive iron_ingot 5\nuse " + HabitatGame.xyz(h.local(-8, 1, -3)) + "\nbutton 2010\ntick 1\nscreen");
        assertTrue(menu.contains("menu planetaryterraforming:habitat_logistics opened") && menu.contains("STORAGE 4/270 SLOTS"), menu);
        assertEquals(5, stored(h, Items.IRON_INGOT));
        // The shift-click moves all 5 ingots back to the player and leaves none stored.
        assertTrue(h.run("slot " + windowSlot(h, Items.IRON_INGOT) + " shift\nplayer").contains("5 minecraft:iron_ingot"));
        assertEquals(0, stored(h, Items.IRON_INGOT));

        // The fluids page counts the water of an assigned tank in the habitat.
        String tank = HabitatGame.xyz(h.local(-2, 0, -2));
        h.tp(h.local(-4, 0, -1));
        // Button 16 is pressed on the tank's own menu before the bucket is used on it. The fluids
        // page below must then count this tank and its 1.0k of water.
        h.run("close\nplace " + tank + " habitat_fluid_tank\nuse " + tank + "\nbutton 16\nclose\nhand 5\ngive water_bucket\nuse " + tank);
        String fluids = h.run("use " + HabitatGame.xyz(h.local(-8, 1, -3)) + "\nbutton 8503\nscreen");
        assertTrue(fluids.contains("Connected tanks: 1") && fluids.contains("Water: 1.0k/"), fluids);
    }

    @Test
    void craftingUpgradeCraftsAndAutocraftsFromStorageAndWirelessReachesIt() {
        HabitatGame h = logisticsHabitat();
        String term = HabitatGame.xyz(h.local(-8, 1, -3));
        // The second crafting upgrade is refused, so the chat must carry both the enable message
        // and the already-installed message.
        h.run("give logistics_crafting_upgrade 2\nuse " + term + "\nuse " + term);
        String upgrade = h.chat();
        assertTrue(upgrade.contains("Logistics Crafting enabled") && upgrade.contains("Crafting upgrade already installed"), upgrade);

        // Two copper tanks and eight iron ingots into storage; an iron tank crafted by hand, one by a job.
        h.run("give copper_oxygen_tank\nhand 1\ngive copper_oxygen_tank\nhand 2\ngive iron_ingot 8\nuse " + term + "\nbutton 2010\ntick 1");
        int iron = windowSlot(h, Items.IRON_INGOT);
        int tank = windowSlot(h, PlanetaryTerraforming.COPPER_OXYGEN_TANK.get());
        StringBuilder grid = new StringBuilder();
        // Grid buttons encode 4000 + cell * 54 + window slot. For example, iron in window slot 2
        // placed in cell 1 sends 4056. Cells 1, 3, 5 and 7 are the edges of the 3x3 grid, and the
        // centre cell 4 takes the copper tank.
        for (int cell : new int[] {1, 3, 5, 7}) grid.append("button ").append(4000 + cell * 54 + iron).append('\n');
        grid.append("button ").append(4000 + 4 * 54 + tank);
        // Button 6000 crafts the grid. The four iron come out of storage, which drops from 8 to 4.
        h.run(grid + "\nbutton 6000\ntick 1");
        assertTrue(h.run("player").contains("1 planetaryterraforming:iron_oxygen_tank"));
        assertEquals(4, stored(h, Items.IRON_INGOT));

        // The buttons before tick 60 queue the job, as the chat reply confirms, and 8502's reply
        // is kept in job for the checks below.
        String job = h.run("button 6300\nbutton 9001\nbutton 9004\ntick 60\nbutton 9003\nbutton 8502");
        assertTrue(h.chat().contains("Autocrafting queued"), job);
        // The job's result (an empty iron tank, as the hand-crafted one) goes into storage.
        assertEquals(1, HabitatLogisticsNetwork.countMatching(h.game.level(), h.controller, h.game.player().getInventory().getItem(0)), job);
        assertEquals(0, stored(h, Items.IRON_INGOT));
        assertTrue(job.contains("button 8502: done"), job);

        // Wireless terminal: unlinked, linked at the terminal, out of range, short of energy, then open.
        h.run("close\nhand 5\ngive wireless_logistics_terminal\nuseitem\nuse " + term + "\ntp 38 100 300\nuseitem");
        String wireless = h.chat();
        assertTrue(wireless.contains("Wireless terminal is unlinked") && wireless.contains("Wireless Logistics Terminal linked to habitat"), wireless);
        assertTrue(wireless.contains("signal out of range"), wireless);
        h.tp(h.local(0, 0, -2));
        h.run("useitem");
        assertTrue(h.chat().contains("needs 100 FE for a wireless connection"));
        // The creative power source goes at local (1, 0, 0). Twenty ticks later the linked
        // terminal in slot 5 opens the wireless screen.
        h.run("hand 8\nplace " + HabitatGame.xyz(h.local(1, 0, 0)) + " creative_power_source\ntick 20\nhand 5\nuseitem");
        assertTrue(h.run("screen").contains("Wireless Habitat Logistics"));

        // Cards registered at the terminal.
        h.run("close\nhand 6\ngive universal_network_card 2\nuse " + term + "\nuse " + term + "\nhand 7\ngive logistics_network_link_card\nuse " + term);
        String cards = h.chat();
        assertTrue(cards.contains("Universal Network Card installed") && cards.contains("Universal Network slot is already occupied"), cards);
        assertTrue(cards.contains("Linking Card registered to habitat at"), cards);
        assertTrue(h.controller.hasUniversalNetworkCard());
    }
}
