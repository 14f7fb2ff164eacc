/*
 * Exercises the terraformer the way a player would, through scripted commands. The menu paths are
 * shift-clicking inputs in, and install and remove buttons for upgrades and modules. Sneak-use
 * installs an item, inserts fuel, removes the chunkloading upgrade or prints a status report,
 * depending on what the hand holds. Breaking the block keeps its state in the drop. In planetary
 * mode the machine funds planet restoration and fills a nearby player's tank. Each test gets a new
 * game, a block position and a coordinate string, created in field order.
 */
package com.solnonex.planetaryterraforming.machine;

import static com.solnonex.planetaryterraforming.machine.MachinesTestSupport.count;
import static com.solnonex.planetaryterraforming.machine.MachinesTestSupport.ground;
import static com.solnonex.planetaryterraforming.machine.MachinesTestSupport.place;
import static com.solnonex.planetaryterraforming.machine.MachinesTestSupport.start;
import static com.solnonex.planetaryterraforming.machine.MachinesTestSupport.xyz;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.blockentity.TerraformerBlockEntity;
import com.solnonex.planetaryterraforming.item.OxygenTankItem;
import com.solnonex.planetaryterraforming.menu.TerraformerMenu;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationData;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import org.junit.jupiter.api.Test;

/** J3: the terraformer on the shore of the lava lake (lava from x 87), used as a player does. */
class TerraformerTest {
    /**
     * Field initializers run in textual order, so game exists before ground uses it for pos, and
     * pos exists before at is built from it.
     */
    private final StandInLauncher game = start();
    private final BlockPos pos = ground(game, 84, 0);
    private final String at = xyz(pos);

    /**
     * Opens the machine by using its block and fails the test unless the player's open menu is a
     * TerraformerMenu.
     */
    private TerraformerMenu open() {
        game.run("use " + at);
        return assertInstanceOf(TerraformerMenu.class, game.player().containerMenu);
    }

    @Test
    void menuFeedsTheMachineAndInstallsAndRemovesUpgrades() {
        place(game, pos, "terraformer", TerraformerBlockEntity.class);
        TerraformerMenu menu = open();
        // With nine machine slots, hotbar slot 0 sits at 9 + 27 = 36, so the later "slot 36"
        // clicks and "button 136" (100 + 36) act on the held item.
        assertEquals(9 + 36, menu.slots.size());
        // Shift-clicks route each input to its slot (hotbar slot 0 is menu slot 36).
        game.run("give minecraft:coal 8\nslot 36 shift\ngive minecraft:glowstone_dust 2\nslot 36 shift\ngive minecraft:water_bucket\nslot 36 shift");
        assertTrue(menu.getSlot(0).getItem().is(Items.COAL) && menu.getSlot(1).getItem().is(Items.GLOWSTONE_DUST)
                && menu.getSlot(2).getItem().is(Items.WATER_BUCKET));
        // Button 100 + menu slot installs from that slot; a higher tier hands the lower one back, which is then refused.
        String out = game.run("give hydration_module\nbutton 136\ngive copper_range_upgrade\nbutton 136\ngive iron_range_upgrade\nbutton 136");
        // A refused button shows as "ignored" in the output, so none of the three installs failed.
        assertFalse(out.contains("ignored"), out);
        assertEquals(1, count(game, "copper_range_upgrade"));
        // The replaced tier went back to the first free slot.
        int copperSlot = 0;
        while (!BuiltInRegistries.ITEM.getKey(game.player().getInventory().getItem(copperSlot).getItem()).getPath().equals("copper_range_upgrade")) copperSlot++;
        // For hotbar slot i the menu slot is 36 + i, so the button is 136 + i; "chat" adds the
        // refusal message to the output.
        out = game.run("button " + (136 + copperSlot) + "\nchat");
        assertTrue(out.contains("ignored") && out.contains("Copper Range Upgrade cannot be installed"), out);

        game.run("tick 40");
        assertTrue(menu.getEnergyStored() > 0 && menu.getBurnTime() > 0, "coal burns into FE");
        // The bucket in slot 2 was emptied into the tank (1000 mB) and the empty bucket moved to
        // slot 3.
        assertEquals(1000, menu.getWaterAmount());
        assertEquals(200, menu.getGrowthCharge());
        // Range tiers seen in these tests: 16 with no upgrade, 32 with copper and 64 with iron.
        assertEquals(64, menu.getTerraformingRadius());
        assertTrue(menu.hasHydrationModule());
        assertEquals(Items.BUCKET, menu.getSlot(3).getItem().getItem());

        // Buttons 0-7 and 10-12 take upgrades and modules out again; nothing installed, nothing to remove.
        out = game.run("button 0\nbutton 6\nbutton 6");
        assertTrue(out.contains("button 0: done") && out.contains("button 6: done") && out.contains("button 6: ignored"), out);
        // With the iron upgrade gone, the radius falls back to the base 16.
        assertEquals(16, menu.getTerraformingRadius());
        assertFalse(menu.hasHydrationModule());
        assertEquals(1, count(game, "iron_range_upgrade"));
        assertEquals(1, count(game, "hydration_module"));

        // The energy capacity upgrade cannot come out while more FE is stored than the base buffer holds.
        game.run("give copper_energy_capacity_upgrade\nbutton 136\nclose\nplace " + xyz(pos.offset(0, 0, -1)) + " creative_power_source\ntick 15");
        menu = open();
        assertTrue(menu.getEnergyStored() > 100_000, "the creative source charged it: " + menu.getEnergyStored());
        out = game.run("button 4\nchat");
        // Button 4 removes the capacity upgrade; with more than 100,000 FE stored the removal is
        // refused and the reason goes to chat.
        assertTrue(out.contains("button 4: ignored") && out.contains("Stored energy must be 100,000 FE or less"), out);
        assertEquals(1, menu.getUpgradeLevel(TerraformerUpgradeType.ENERGY_CAPACITY));
    }

    @Test
    void sneakWithEmptyHandRemovesChunkloadingUpgradeElseReportsStatus() {
        TerraformerBlockEntity forced = place(game, pos, "terraformer", TerraformerBlockEntity.class);
        open();
        // The upgrade goes in from hotbar slot 0; one tick later the chunk ticket should be
        // registered.
        game.run("give chunkloading_upgrade\nbutton 136\nclose\ntick 1");
        TicketController tickets = StandInLauncher.ticketControllers().get(0);
        // Builds the ticket the machine should hold: its block position, its chunk coordinates
        // from x >> 4 and z >> 4, and true as the last argument.
        TicketController.Ticket ticket = new TicketController.Ticket(game.level(), pos, pos.getX() >> 4, pos.getZ() >> 4, true);
        assertTrue(tickets.getTickets().contains(ticket), "the upgrade forces the machine's chunk");
        // With the player far away, the forced chunk keeps the machine burning coal into FE; one without the upgrade stops.
        BlockPos plain = ground(game, 80, -20);
        TerraformerBlockEntity unforced = place(game, plain, "terraformer", TerraformerBlockEntity.class);
        // Sneak-use while holding coal puts it into each machine as fuel; five ticks start the
        // burn before the energy snapshot.
        game.run("give minecraft:coal 5\nuse " + at + " sneak\ngive minecraft:coal 5\nuse " + xyz(plain) + " sneak\ntick 5");
        int forcedEnergy = forced.getEnergyStorage().getEnergyStored(), unforcedEnergy = unforced.getEnergyStorage().getEnergyStored();
        // Moving the player about 600 blocks away leaves the forced chunk as the only one that
        // keeps its machine running for the 100 ticks.
        game.run("tp 600 80 600\ntick 100");
        assertTrue(forced.getEnergyStorage().getEnergyStored() > forcedEnergy);
        assertEquals(unforcedEnergy, unforced.getEnergyStorage().getEnergyStored());
        assertFalse(game.level().hasChunk(plain.getX() >> 4, plain.getZ() >> 4), "its chunk unloaded");
        // Back beside the machine so the next uses can reach it.
        game.run("tp 83 63 2");

        // With an empty hand and the upgrade installed, sneak-use takes the upgrade out and prints
        // no status report.
        String out = game.run("use " + at + " sneak\nchat");
        assertTrue(out.contains("actionbar: Chunkloading Upgrade removed") && !out.contains("Advanced Status"), out);
        assertFalse(tickets.getTickets().contains(ticket));
        assertEquals(1, count(game, "chunkloading_upgrade"));

        // The removed upgrade now sits in the hand, so slot 1 is selected to use the block
        // empty-handed again; with no upgrade left, the status report comes instead.
        out = game.run("hand 1\nuse " + at + " sneak\nchat");
        assertTrue(out.contains("chat: ===== Terraformer Advanced Status =====\nchat: Mode: Local Terraforming Only\n"
                + "chat: Planetary restoration locked: Hydration Module missing\nchat: Planet Stage: Dormant\n"), out);
        // The report is 14 chat lines in all, starting with the header and the three lines checked
        // above.
        assertEquals(14, out.lines().filter(line -> line.startsWith("chat: ")).count(), out);
    }

    @Test
    void sneakUseWithAnItemInstallsUpgradesAndInsertsFuel() {
        place(game, pos, "terraformer", TerraformerBlockEntity.class);
        // Sneak-use with a module in hand installs it; with coal in hand it adds the stack as
        // fuel, five here.
        String out = game.run("give hydration_module\nuse " + at + " sneak\ngive minecraft:coal 5\nuse " + at + " sneak\nchat");
        assertTrue(out.contains("actionbar: Terraformer: Hydration Module installed.") && out.contains("actionbar: Terraformer fuel +5"), out);
        assertTrue(game.level().getBlockEntity(pos) instanceof TerraformerBlockEntity machine && machine.hasHydrationModule());
    }

    @Test
    void droppedMachineKeepsItsStateButNotItsScanPosition() {
        place(game, pos, "terraformer", TerraformerBlockEntity.class);
        open();
        game.run("give minecraft:coal 8\nslot 36 shift\ngive growth_module\nbutton 136\ngive copper_range_upgrade\nbutton 136\nclose\ntick 40");
        // Lava starts at x 87, so one block below the machine at x 87 is where the scan turned
        // lava into basalt.
        assertTrue(game.level().getBlockState(new BlockPos(87, pos.getY() - 1, 0)).is(Blocks.BASALT), "it cooled the lava it scanned");

        // The test reads the dropped machine from the player's main hand after the break.
        String out = game.run("break " + at);
        ItemStack drop = game.player().getMainHandItem();
        assertTrue(drop.getItem().toString().endsWith("terraformer"), out);
        CompoundTag data = drop.get(DataComponents.BLOCK_ENTITY_DATA).copyTag();
        // Range level 1 is the copper tier installed above.
        assertTrue(data.getInt("Energy") > 0 && data.getCompound("TerraformerUpgrades").getInt("range") == 1, data.toString());
        // Only the scan progress is left out; energy, upgrades and fuel stay in the item.
        assertFalse(data.contains("ScanRingRadius") || data.contains("CooledLavaPositions") || data.contains("TerrainFollowUpPositions"), data.toString());

        BlockPos moved = ground(game, 80, 4);
        TerraformerBlockEntity placed = place(game, moved, "terraformer", TerraformerBlockEntity.class);
        assertTrue(placed.hasGrowthModule());
        // Copper range gives 32, carried over from the old block.
        assertEquals(32, placed.getTerraformingRadius());
        // Eight coal went in and one burnt in the 40 ticks, leaving 7.
        assertEquals(7, placed.getMenuItemHandler().getStackInSlot(TerraformerBlockEntity.SLOT_FUEL).getCount());
        assertEquals(data.getInt("Energy"), placed.getEnergyStorage().getEnergyStored());
    }

    @Test
    void planetaryModeFundsRestorationAndLetsPlayersInRangeBreathe() {
        place(game, pos, "terraformer", TerraformerBlockEntity.class);
        open();
        // Four coal blocks for fuel, the hydration and growth modules, and 64 stone that goes to
        // the machine as feedstock.
        game.run("give minecraft:coal_block 4\nslot 36 shift\ngive hydration_module\nbutton 136\ngive growth_module\nbutton 136"
                + "\ngive minecraft:stone 64\nslot 36 shift\nclose");
        // Out of the starter suit, with a respirator and an empty tank: no water in the machine, so no breathing supply.
        game.run("equip chest none\nequip curio:head oxygen_mask\nhand 1\ngive copper_oxygen_tank\nhand 0\ntick 60");
        // Inventory index 1 is hotbar slot 1, where the tank was given.
        ItemStack tank = game.player().getInventory().items.get(1);
        OxygenTankItem tankItem = (OxygenTankItem) tank.getItem();
        assertEquals(0, tankItem.getOxygen(tank));

        open();
        // Water is the missing input; with it the machine fills the tank within 60 ticks.
        game.run("give minecraft:water_bucket\nslot 36 shift\nclose\ntick 60");
        assertTrue(tankItem.getOxygen(game.player().getInventory().items.get(1)) > 0, "refilled from the terraformer's FE and water");

        PlanetRestorationData planet = PlanetRestorationData.get(game.level());
        // Epoch 1, lane 1 is the lane the stone counts toward.
        assertTrue(planet.materialSupplied(1, 1) > 0, "stone feedstock delivered toward epoch 1");
        assertTrue(planet.getAtmospherePoints() > 0 && planet.getGeologyPoints() > 0);
        String out = game.run("use " + at + " sneak\nchat");
        assertTrue(out.contains("Mode: Planetary Restoration") && out.contains("Active Planetary Terraformers: 1"), out);
    }
}
