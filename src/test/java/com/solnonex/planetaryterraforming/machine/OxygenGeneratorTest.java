/*
 * Drives two oxygen generators through scripted player commands and checks their block entities
 * and menus. The primitive generator holds its fuel until it has water, then turns burn time and
 * water into buffered oxygen. The powered generator needs FE from a neighbouring block and water.
 * In both, a tank shift-clicked into the machine takes the whole buffer on the next tick.
 */
package com.solnonex.planetaryterraforming.machine;

import static com.solnonex.planetaryterraforming.machine.MachinesTestSupport.ground;
import static com.solnonex.planetaryterraforming.machine.MachinesTestSupport.place;
import static com.solnonex.planetaryterraforming.machine.MachinesTestSupport.start;
import static com.solnonex.planetaryterraforming.machine.MachinesTestSupport.xyz;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.blockentity.PoweredOxygenGeneratorBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.PrimitiveOxygenGeneratorBlockEntity;
import com.solnonex.planetaryterraforming.item.OxygenTankItem;
import com.solnonex.planetaryterraforming.menu.PoweredOxygenGeneratorMenu;
import com.solnonex.planetaryterraforming.menu.PrimitiveOxygenGeneratorMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/** J4 and J5: oxygen from water and fuel or FE, into the buffer and then into a tank in the machine. */
class OxygenGeneratorTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own freshly started
     * game.
     */
    private final StandInLauncher game = start();

    /**
     * Fails with a ClassCastException if the stack holds anything but an oxygen tank.
     */
    private static int oxygenIn(ItemStack tank) { return ((OxygenTankItem) tank.getItem()).getOxygen(tank); }

    @Test
    void primitiveGeneratorBurnsFuelOnlyWhileItHasWater() {
        BlockPos pos = ground(game, 84, 4);
        PrimitiveOxygenGeneratorBlockEntity generator = place(game, pos, "primitive_oxygen_generator", PrimitiveOxygenGeneratorBlockEntity.class);
        game.run("use " + xyz(pos));
        PrimitiveOxygenGeneratorMenu menu = assertInstanceOf(PrimitiveOxygenGeneratorMenu.class, game.player().containerMenu);
        // Four machine slots come before the player's 27 main and 9 hotbar slots, so hotbar slot 0
        // lands at 4 + 27 = 31.
        assertEquals(4 + 36, menu.slots.size());
        // Hotbar slot 0 is menu slot 31; stone is no fuel and stays with the player.
        game.run("give minecraft:stone\nslot 31 shift\ngive minecraft:coal 4\nslot 31 shift\ntick 40");
        // The shift-click refused the stone, so it is still in the player's inventory.
        assertTrue(game.player().getInventory().items.stream().anyMatch(stack -> stack.is(Items.STONE)));
        // After 40 ticks all four coal are still in the fuel slot.
        assertEquals(4, menu.getSlot(0).getItem().getCount(), "no water: the fuel is not burnt");
        assertEquals(0, menu.getBurnTime());

        // The menu is closed first so that using the block with the bucket in hand pours it into
        // the machine.
        game.run("close\ngive minecraft:water_bucket\nuse " + xyz(pos));
        assertTrue(game.player().getMainHandItem().is(Items.BUCKET));
        assertEquals(1000, generator.getWaterAmount());
        // Worked numbers: 160 ticks at 16 burn ticks per oxygen give 10 oxygen, 10 oxygen at 10 mB
        // each take 1000 down to 900, and one of the four coal is burnt.
        game.run("tick 160");
        assertEquals(3, generator.getMenuItemHandler().getStackInSlot(PrimitiveOxygenGeneratorBlockEntity.SLOT_FUEL).getCount());
        assertEquals(10, generator.getOxygenBuffer(), "one oxygen per 16 burn ticks");
        assertEquals(900, generator.getWaterAmount(), "10 mB of water per oxygen");

        // Reopens the menu and shift-clicks a copper tank from hotbar slot 0 into the tank slot;
        // one tick is enough to move the buffer.
        game.run("use " + xyz(pos) + "\ngive copper_oxygen_tank\nslot 31 shift\ntick 1");
        ItemStack tank = generator.getMenuItemHandler().getStackInSlot(PrimitiveOxygenGeneratorBlockEntity.SLOT_OXYGEN_TANK);
        assertEquals(0, generator.getOxygenBuffer());
        assertEquals(10, oxygenIn(tank), "the buffer went into the tank");
        assertEquals(0, menu.getOxygenBuffer());
    }

    @Test
    void poweredGeneratorNeedsFeAndWater() {
        BlockPos pos = ground(game, 84, -4);
        PoweredOxygenGeneratorBlockEntity generator = place(game, pos, "powered_oxygen_generator", PoweredOxygenGeneratorBlockEntity.class);
        // The machine stands alone here, so after 20 ticks it has water but no energy.
        game.run("give minecraft:water_bucket\nuse " + xyz(pos) + "\ntick 20");
        assertEquals(1000, generator.getFluidHandler().getFluidInTank(0).getAmount());
        // Reads the buffer through the block entity's menu data at index DATA_OXYGEN, with no menu
        // open.
        assertEquals(0, generator.getMenuData().get(PoweredOxygenGeneratorBlockEntity.DATA_OXYGEN), "no FE, no oxygen");

        // Puts a creative power source on the north side, at z - 1, and gives it 20 ticks to feed
        // the generator.
        game.run("place " + xyz(pos.offset(0, 0, -1)) + " creative_power_source\ntick 20");
        game.run("use " + xyz(pos));
        PoweredOxygenGeneratorMenu menu = assertInstanceOf(PoweredOxygenGeneratorMenu.class, game.player().containerMenu);
        // Three machine slots here, so hotbar slot 0 is menu slot 3 + 27 = 30, which is the slot
        // used below.
        assertEquals(3 + 36, menu.slots.size());
        int oxygen = menu.getOxygenBuffer();
        // The 20 ticks give 19 or 20 oxygen, depending on whether the tick that placed the source
        // already produced one.
        assertTrue(oxygen >= 19 && oxygen <= 20, "one oxygen a tick: " + oxygen);
        // Two mB of water per oxygen: 20 oxygen leave 1000 - 40 = 960 mB.
        assertEquals(1000 - 2 * oxygen, menu.getWaterAmount());
        assertTrue(menu.getEnergyStored() > 5000, "the high half of the FE figure reaches the menu: " + menu.getEnergyStored());

        game.run("give copper_oxygen_tank\nslot 30 shift\ntick 1");
        ItemStack tank = generator.getMenuItemHandler().getStackInSlot(PoweredOxygenGeneratorBlockEntity.SLOT_OXYGEN_TANK);
        // One more tick of generation runs before the buffer reaches the tank, hence oxygen + 1.
        assertEquals(oxygen + 1, oxygenIn(tank));
        assertEquals(0, menu.getOxygenBuffer());
    }
}
