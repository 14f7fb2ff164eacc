/*
 * Tests the generators in a game prepared by MachinesTestSupport.start. The basic generator must
 * push its burn output to an adjacent machine first and send only the rest to the habitat grid.
 * The industrial generator must burn stored lava before solid fuel, draw lava from a habitat tank,
 * and stop drawing when button 3052 is pressed; away from a habitat it ignores that button. A
 * creative power source must fill each neighbour up to that neighbour's receive limit. Blocks are
 * placed with the support helper, menus are opened with "use", and state is read both from the
 * open menu and from the block entity.
 */
package com.solnonex.planetaryterraforming.machine;

import static com.solnonex.planetaryterraforming.machine.MachinesTestSupport.ground;
import static com.solnonex.planetaryterraforming.machine.MachinesTestSupport.habitat;
import static com.solnonex.planetaryterraforming.machine.MachinesTestSupport.place;
import static com.solnonex.planetaryterraforming.machine.MachinesTestSupport.start;
import static com.solnonex.planetaryterraforming.machine.MachinesTestSupport.xyz;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.blockentity.BasicGeneratorBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatFluidTankBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.IndustrialGeneratorBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.PoweredOxygenGeneratorBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.TerraformerBlockEntity;
import com.solnonex.planetaryterraforming.menu.BasicGeneratorMenu;
import com.solnonex.planetaryterraforming.menu.IndustrialGeneratorMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/** J6, J7, J8: FE from fuel, lava or nothing, pushed to the neighbours and then to the habitat grid. */
class GeneratorTest {
    /**
     * The field is set for each test instance, and JUnit makes a new instance per test method by
     * default, so each test gets a fresh game.
     */
    private final StandInLauncher game = start();

    @Test
    void basicGeneratorFeedsNeighboursFirstThenTheHabitatGrid() {
        // Deploys a starter habitat and leaves the player inside it; the generator then goes two
        // cells off the controller, inside the same habitat.
        BlockPos hab = habitat(game);
        HabitatControllerBlockEntity controller = (HabitatControllerBlockEntity) game.level().getBlockEntity(hab);
        BlockPos pos = hab.offset(2, 0, 2);
        BasicGeneratorBlockEntity generator = place(game, pos, "basic_generator", BasicGeneratorBlockEntity.class);
        game.run("use " + xyz(pos));
        BasicGeneratorMenu menu = assertInstanceOf(BasicGeneratorMenu.class, game.player().containerMenu);
        // One generator slot plus the player's 36 inventory slots.
        assertEquals(1 + 36, menu.slots.size());
        // Hotbar slot 0 is menu slot 28: stone is no fuel and stays; coal goes in.
        game.run("give minecraft:stone\nslot 28 shift\ngive minecraft:coal 4\nslot 28 shift\ntick 40");
        // Shift-clicking the stone left it in the player's inventory.
        assertTrue(game.player().getInventory().items.stream().anyMatch(stack -> stack.is(Items.STONE)));
        // Four coal went in and one has burned over 40 ticks, leaving 3.
        assertEquals(3, menu.getSlot(0).getItem().getCount());
        assertTrue(menu.isNetworked());
        // The grid holds all 40 ticks of output, 40 × FE_PER_BURN_TICK, and the generator keeps
        // none in its own buffer.
        assertEquals(40 * BasicGeneratorBlockEntity.FE_PER_BURN_TICK, controller.getEnergyStored(), "with no neighbour it all goes to the grid");
        assertEquals(0, generator.getEnergyStored());

        PoweredOxygenGeneratorBlockEntity neighbour = place(game, pos.offset(1, 0, 0), "powered_oxygen_generator", PoweredOxygenGeneratorBlockEntity.class);
        // A snapshot of the grid, so the next check can show that it gained nothing.
        int grid = controller.getEnergyStored();
        game.run("tick 20");
        // All 20 ticks of output, 20 × FE_PER_BURN_TICK, went into the neighbour placed east.
        assertEquals(20 * BasicGeneratorBlockEntity.FE_PER_BURN_TICK, neighbour.getEnergyStored());
        assertEquals(grid, controller.getEnergyStored(), "a neighbour that takes it all leaves nothing for the grid");
    }

    @Test
    void industrialGeneratorBurnsLavaBeforeFuelAndDrawsHabitatLava() {
        // Away from any habitat: bucketed lava burns first and the fuel waits; the auto-draw toggle is refused.
        BlockPos lone = ground(game, 84, 2);
        IndustrialGeneratorBlockEntity alone = place(game, lone, "industrial_generator", IndustrialGeneratorBlockEntity.class);
        // After these commands the generator holds a bucket of lava and two coal, and its menu is
        // open for the checks below.
        game.run("give minecraft:lava_bucket\nuse " + xyz(lone) + "\nuse " + xyz(lone) + "\ngive minecraft:coal 2\nslot 28 shift\ntick 16");
        IndustrialGeneratorMenu menu = assertInstanceOf(IndustrialGeneratorMenu.class, game.player().containerMenu);
        // Burning 1 mB every 8 ticks, 16 ticks use 2 mB, leaving 998 of the 1000 from the bucket.
        assertEquals(1000 - 2, menu.getLavaStored(), "1 mB of lava per 8 ticks");
        // The menu shows the FE from 16 ticks of lava; the coal is not burned alongside it.
        assertEquals(16 * IndustrialGeneratorBlockEntity.LAVA_FE_PER_TICK, menu.getEnergyStored());
        // Both coal are still there because lava burns first.
        assertEquals(2, menu.getSlot(0).getItem().getCount());
        assertTrue(game.run("button 3052").contains("button 3052: ignored"));
        // The refused toggle leaves the auto-draw flag at 1.
        assertTrue(alone.getMenuData().get(IndustrialGeneratorBlockEntity.DATA_AUTO_LAVA) == 1);

        // In a habitat it tops itself up from a lava tank, until button 3052 turns that off.
        BlockPos hab = habitat(game);
        BlockPos tankPos = hab.offset(-2, 0, -2);
        HabitatFluidTankBlockEntity tank = place(game, tankPos, "habitat_fluid_tank", HabitatFluidTankBlockEntity.class);
        game.run("use " + xyz(tankPos) + "\nbutton 17\nclose\ngive minecraft:lava_bucket\nuse " + xyz(tankPos));
        // The tank holds the 1000 mB from the bucket before the generator is placed.
        assertEquals(1000, tank.getFluidHandler().getFluidInTank(0).getAmount());
        BlockPos pos = hab.offset(-2, 0, 2);
        IndustrialGeneratorBlockEntity generator = place(game, pos, "industrial_generator", IndustrialGeneratorBlockEntity.class);
        game.run("tick 40");
        // Within 40 ticks the generator pulled the tank dry.
        assertEquals(0, tank.getFluidHandler().getFluidInTank(0).getAmount());
        // It drew the 1000 mB and burns 1 mB per 8 ticks, so at most 5 mB go over 40 ticks; the
        // bound of 990 leaves extra margin.
        assertTrue(generator.getMenuData().get(IndustrialGeneratorBlockEntity.DATA_LAVA) > 990);
        assertTrue(((HabitatControllerBlockEntity) game.level().getBlockEntity(hab)).getEnergyStored() > 0, "its FE went to the grid");

        // The tank is refilled before the generator's menu opens, so the draw is live when the
        // toggle is pressed.
        game.run("give minecraft:lava_bucket\nuse " + xyz(tankPos) + "\nuse " + xyz(pos));
        menu = assertInstanceOf(IndustrialGeneratorMenu.class, game.player().containerMenu);
        assertTrue(menu.isNetworked() && menu.isHabitatAutoLava());
        // In a habitat the button is accepted and switches the draw off; the 40 ticks that follow
        // test that it stays off.
        assertTrue(game.run("button 3052\nclose\ntick 40").contains("button 3052: done"));
        assertFalse(menu.isHabitatAutoLava());
        // With the draw off, the refilled tank keeps its full 1000 mB.
        assertEquals(1000, tank.getFluidHandler().getFluidInTank(0).getAmount());
    }

    @Test
    void creativePowerSourceOffersItsFullOutputToEveryNeighbour() {
        BlockPos source = ground(game, 84, -8);
        // Object.class accepts any block entity, since only its placement matters.
        place(game, source, "creative_power_source", Object.class);
        TerraformerBlockEntity terraformer = place(game, source.offset(0, 0, -1), "terraformer", TerraformerBlockEntity.class);
        PoweredOxygenGeneratorBlockEntity oxygen = place(game, source.offset(0, 0, 1), "powered_oxygen_generator", PoweredOxygenGeneratorBlockEntity.class);
        BasicGeneratorBlockEntity generator = place(game, source.offset(1, 0, 0), "basic_generator", BasicGeneratorBlockEntity.class);
        game.run("tick 2");
        // Each neighbour takes what its own receive limit allows (10,000 and 5,000 FE a tick); a generator takes none.
        assertEquals(20_000, terraformer.getEnergyStorage().getEnergyStored());
        // The oxygen generator takes 5,000 FE a tick, 2 × 5,000 = 10,000.
        assertEquals(10_000, oxygen.getEnergyStored());
        assertEquals(0, generator.getEnergyStored());
    }
}
