/*
 * Checks pressure seals by booting a game through the launcher and driving it with
 * newline-separated console commands passed to game.run, which returns the printed output. The
 * first test crafts a seal into armour pieces of several materials, checks the glint and tooltip
 * on the sealed result, then counts the errors for five combinations that must not craft. The
 * second test uses the shared survival helpers in a fixed order: it leaves the wreck, breathes
 * from a tank, dons sealed iron armour, then ticks. It expects full health and full effective
 * pressure even though the raw outside pressure stays low.
 */
package com.solnonex.planetaryterraforming.item;

import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.breatheFromTank;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.carried;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.hud;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.leaveWreck;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.tooltip;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.wearSealedIronArmour;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;

/** J26: a pressure seal crafted into a piece of armour seals it; four sealed pieces keep the wearer at full pressure. */
class PressureSealTest {
    @Test
    void sealsAreCraftedIntoEachPieceOnce() {
        StandInLauncher game = StandInLauncher.boot();
        // Slots 8 to 5 hold the extra seals, the iron ingot and the two helmets that the refused
        // crafts use later, so the loop's slots 0 to 4 never overwrite them.
        game.run("hand 8\ngive pressure_seal 16\nhand 7\ngive minecraft:iron_ingot\nhand 6\ngive minecraft:turtle_helmet\nhand 5\ngive minecraft:chainmail_helmet");
        // Post-incremented in the loop, so the five pieces land in hotbar slots 0, 1, 2, 3 and 4.
        int hand = 0;
        for (String piece : new String[] {"leather_helmet", "diamond_chestplate", "iron_leggings", "golden_boots", "iron_helmet"}) {
            // Dashes leave grid cells empty, so the seal and the armour sit apart in the grid
            // rather than side by side.
            game.run("hand " + hand++ + "\ngive minecraft:" + piece + "\ncraft - pressure_seal - minecraft:" + piece);
            // The piece name is the assertion message, so a failure says which material or slot
            // refused the seal.
            assertTrue(PressureEquipment.hasPressureSeal(carried(game, "minecraft:" + piece)), piece);
        }
        // The iron helmet is the last piece sealed in the loop, in slot 4.
        ItemStack sealed = carried(game, "minecraft:iron_helmet");
        // The component is compared with Boolean.TRUE because a stack without it returns null, not
        // false.
        assertEquals(Boolean.TRUE, sealed.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
        assertTrue(tooltip(game, sealed).contains("Pressure Seal Installed"));
        // a sealed piece, two seals, two pieces, a seal alone, something that is not armour
        String refused = game.run("craft minecraft:iron_helmet pressure_seal\ncraft minecraft:chainmail_helmet pressure_seal pressure_seal\n"
            + "craft minecraft:chainmail_helmet minecraft:turtle_helmet pressure_seal\ncraft pressure_seal\ncraft minecraft:iron_ingot pressure_seal");
        // Each of the five refused crafts must print its own error line; the whole output is the
        // failure message.
        assertEquals(5, refused.lines().filter(line -> line.startsWith("error: no crafting recipe")).count(), refused);
    }

    @Test
    void fourSealedPiecesHoldFullPressureOutside() {
        StandInLauncher game = StandInLauncher.boot();
        leaveWreck(game);
        breatheFromTank(game, 300);
        wearSealedIronArmour(game);
        game.run("tick 400");
        assertEquals(20.0F, game.player().getHealth());
        // The raw outside pressure reads 6%, while the four seals lift the effective figure to the
        // full 100%.
        assertEquals(6.0, hud().pressurePercent());
        assertEquals(100.0, hud().effectivePressurePercent());
        assertEquals(100.0, hud().pressureSealPercent());
        assertEquals("Pressure Stable", hud().pressureCondition());
    }
}
