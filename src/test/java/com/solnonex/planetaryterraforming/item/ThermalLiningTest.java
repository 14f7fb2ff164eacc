package com.solnonex.planetaryterraforming.item;

import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.breatheFromTank;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.hud;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.leaveWreck;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.stack;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.tooltip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;

/** J28: thermal linings are fitted at the anvil, described in tooltips, and keep a lined suit's wearer cool beside lava. */
class ThermalLiningTest {
    @Test
    void theAnvilFitsALiningFromEitherSlotAndTooltipsTellIt() {
        StandInLauncher game = StandInLauncher.boot();
        String fitted = game.run("give minecraft:leather_chestplate\nhand 1\ngive insulated_lining\nanvil 0 1");
        assertTrue(fitted.contains("cost 4 levels, right: 0 minecraft:air"), fitted);
        ItemStack lined = game.player().getInventory().getItem(0);
        assertEquals(ThermalLiningType.INSULATED, ThermalEquipment.getInstalledLiningType(lined));
        assertTrue(tooltip(game, lined).containsAll(List.of("Insulated Lining Installed", "Cold Protection: 21%", "Thermal Bias: Warming (+0.7C)")),
            tooltip(game, lined).toString());
        assertTrue(tooltip(game, stack("insulated_lining")).contains("Cold Protection: +10% x armor coverage"));

        // the lining on the left: the lined piece is the right stack, used up
        String swapped = game.run("hand 2\ngive adaptive_thermal_lining\nanvil 2 0");
        assertTrue(swapped.contains("cost 10 levels"), swapped);
        assertEquals(ThermalLiningType.ADAPTIVE, ThermalEquipment.getInstalledLiningType(game.player().getInventory().getItem(2)));
        // the lining already fitted, a lining on something that is not armour, armour with a non-lining, and two linings on
        // the left, which the anvil would use up together
        String refused = game.run("hand 3\ngive adaptive_thermal_lining\nhand 4\ngive minecraft:iron_ingot\nhand 5\ngive cooling_lining\n"
            + "hand 6\ngive minecraft:iron_helmet\nhand 7\ngive pressure_seal\nhand 8\ngive insulated_lining 2\nanvil 2 3\nanvil 4 5\nanvil 6 7\nanvil 8 6");
        assertEquals(4, refused.lines().filter(line -> line.startsWith("error: the anvil offers nothing")).count(), refused);
    }

    @Test
    void aCoolingLinedSuitStaysStableBesideLava() {
        StandInLauncher game = StandInLauncher.boot();
        leaveWreck(game);
        breatheFromTank(game, 300);
        // each iron piece sealed at the crafting table, lined at the anvil and put on
        for (String piece : new String[] {"helmet", "chestplate", "leggings", "boots"}) {
            game.run("hand 0\ngive minecraft:iron_" + piece + "\nhand 1\ngive pressure_seal\ncraft minecraft:iron_" + piece + " pressure_seal\n"
                + "give cooling_lining\nanvil 0 1\nhand 0\nuseitem");
        }
        BlockPos east = game.player().blockPosition().offset(1, 0, 0);
        game.run("setblock " + east.getX() + " " + east.getY() + " " + east.getZ() + " minecraft:lava\ntick 1020");
        assertEquals(0.504, hud().heatProtection(), 1e-9);
        assertEquals("Stable", hud().temperatureCondition());
        assertTrue(game.player().getActiveEffects().isEmpty());
        assertEquals(20.0F, game.player().getHealth());
    }
}
