package com.solnonex.planetaryterraforming.item;

import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.craft;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.item;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.smith;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;

/** J25: oxygen tanks climb copper → iron → gold → diamond at the crafting table and to netherite at the smithing table, keeping their oxygen. */
class OxygenTankRecipeTest {
    private static StandInLauncher game;

    @BeforeAll
    static void boot() {
        game = StandInLauncher.boot();
    }

    private static ItemStack ring(ItemStack centre, String material) {
        return craft(game, null, stack(material), null, stack(material), centre, stack(material), null, stack(material), null);
    }

    private static int oxygen(ItemStack tank) {
        return ((OxygenTankItem) tank.getItem()).getOxygen(tank);
    }

    @Test
    void everyTierUpgradesAndKeepsTheOxygen() {
        OxygenTankItem copper = (OxygenTankItem) item("copper_oxygen_tank");
        ItemStack tank = copper.createFilledStack();
        copper.drainOxygen(tank, 50);

        ItemStack iron = ring(tank, "minecraft:iron_ingot");
        assertEquals(item("iron_oxygen_tank"), iron.getItem());
        assertEquals(250, oxygen(iron));
        ItemStack gold = ring(iron, "minecraft:gold_ingot");
        assertEquals(item("gold_oxygen_tank"), gold.getItem());
        ItemStack diamond = ring(gold, "minecraft:diamond");
        assertEquals(item("diamond_oxygen_tank"), diamond.getItem());
        assertEquals(2400, ((OxygenTankItem) diamond.getItem()).getOxygenCapacity());

        ItemStack netherite = smith(game, stack("minecraft:netherite_upgrade_smithing_template"), diamond, stack("minecraft:netherite_ingot"));
        assertEquals(item("netherite_oxygen_tank"), netherite.getItem());
        assertEquals(250, oxygen(netherite));
    }

    @Test
    void wrongGridsAreRefused() {
        ItemStack copper = stack("copper_oxygen_tank");
        // the material of another tier, a filled corner, a ring with a gap, a tank of the wrong tier
        assertTrue(ring(copper, "minecraft:gold_ingot").isEmpty());
        assertTrue(craft(game, stack("minecraft:iron_ingot"), stack("minecraft:iron_ingot"), null, stack("minecraft:iron_ingot"), copper,
            stack("minecraft:iron_ingot"), null, stack("minecraft:iron_ingot"), null).isEmpty());
        assertTrue(craft(game, null, null, null, stack("minecraft:iron_ingot"), copper, stack("minecraft:iron_ingot"), null,
            stack("minecraft:iron_ingot"), null).isEmpty());
        assertTrue(ring(stack("gold_oxygen_tank"), "minecraft:gold_ingot").isEmpty());
        // smithing needs the template and a diamond tank
        assertTrue(smith(game, ItemStack.EMPTY, stack("diamond_oxygen_tank"), stack("minecraft:netherite_ingot")).isEmpty());
        assertTrue(smith(game, stack("minecraft:netherite_upgrade_smithing_template"), stack("gold_oxygen_tank"),
            stack("minecraft:netherite_ingot")).isEmpty());
    }
}
