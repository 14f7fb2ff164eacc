/*
 * Crafts oxygen tanks through every tier in one script and checks that the oxygen carries over,
 * then feeds six malformed grids and smithing inputs and expects each one to be refused.
 */
package com.solnonex.planetaryterraforming.item;

import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.carried;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;

/** J25: oxygen tanks climb copper → iron → gold → diamond at the crafting table and to netherite at the smithing table, keeping their oxygen. */
class OxygenTankRecipeTest {
    /**
     * Cells are listed row by row, with "-" for an empty cell. The material fills the four edge
     * cells, the tank sits in the centre and the corners stay empty.
     */
    private static String ring(String material, String tank) {
        return "craft - " + material + " - " + material + " " + tank + " " + material + " - " + material + " -\n";
    }

    @Test
    void everyTierUpgradesAndKeepsTheOxygen() {
        StandInLauncher game = StandInLauncher.boot();
        OxygenTankItem copper = (OxygenTankItem) item("copper_oxygen_tank");
        ItemStack tank = copper.createFilledStack();
        // The tank is drained by 50 first, so the final check at 250 proves the amount passed
        // through every upgrade unchanged rather than being refilled.
        copper.drainOxygen(tank, 50);
        game.player().getInventory().setItem(0, tank);
        // Each ring takes 4 of one material plus the tank made by the step before, so the steps
        // only succeed in this order, ending with smithing the diamond tank.
        String out = game.run("hand 1\ngive minecraft:iron_ingot 4\nhand 2\ngive minecraft:gold_ingot 4\nhand 3\ngive minecraft:diamond 4\n"
            + "hand 4\ngive minecraft:netherite_upgrade_smithing_template\nhand 5\ngive minecraft:netherite_ingot\n"
            + ring("minecraft:iron_ingot", "copper_oxygen_tank") + ring("minecraft:gold_ingot", "iron_oxygen_tank") + ring("minecraft:diamond", "gold_oxygen_tank")
            + "smith minecraft:netherite_upgrade_smithing_template diamond_oxygen_tank minecraft:netherite_ingot");
        // Any "error" in the output means one of the steps failed.
        assertFalse(out.contains("error"), out);
        ItemStack netherite = carried(game, "netherite_oxygen_tank");
        assertEquals(250, ((OxygenTankItem) netherite.getItem()).getOxygen(netherite), out);
    }

    @Test
    void wrongGridsAreRefused() {
        StandInLauncher game = StandInLauncher.boot();
        String out = game.run("give copper_oxygen_tank\nhand 1\ngive gold_oxygen_tank\nhand 2\ngive diamond_oxygen_tank\nhand 3\ngive minecraft:iron_ingot 5\n"
            + "hand 4\ngive minecraft:gold_ingot 4\nhand 5\ngive minecraft:netherite_upgrade_smithing_template\nhand 6\ngive minecraft:netherite_ingot\n"
            // the material of another tier, a filled corner, a ring with a gap, a tank of the wrong tier
            + ring("minecraft:gold_ingot", "copper_oxygen_tank")
            + "craft minecraft:iron_ingot minecraft:iron_ingot - minecraft:iron_ingot copper_oxygen_tank minecraft:iron_ingot - minecraft:iron_ingot -\n"
            + "craft - - - minecraft:iron_ingot copper_oxygen_tank minecraft:iron_ingot - minecraft:iron_ingot -\n"
            + ring("minecraft:gold_ingot", "gold_oxygen_tank")
            // smithing needs the template and a diamond tank
            + "smith - diamond_oxygen_tank minecraft:netherite_ingot\n"
            + "smith minecraft:netherite_upgrade_smithing_template gold_oxygen_tank minecraft:netherite_ingot");
        // The regex counts only the no-recipe refusals for crafting and smithing, so other output
        // lines are ignored; all six commands must produce one.
        assertEquals(6, out.lines().filter(line -> line.matches("error: no (craft|smith)ing recipe.*")).count(), out);
    }
}
