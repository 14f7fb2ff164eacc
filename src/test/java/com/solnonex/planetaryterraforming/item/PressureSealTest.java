package com.solnonex.planetaryterraforming.item;

import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.breatheFromTank;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.craft;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.hud;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.leaveWreck;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.stack;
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
        for (String piece : new String[] {"leather_helmet", "diamond_chestplate", "iron_leggings", "golden_boots"}) {
            ItemStack sealed = craft(game, null, stack("pressure_seal"), null, stack("minecraft:" + piece));
            assertEquals(piece, sealed.getItem().toString().substring("minecraft:".length()));
            assertTrue(PressureEquipment.hasPressureSeal(sealed), piece);
        }
        ItemStack sealed = craft(game, stack("minecraft:iron_helmet"), stack("pressure_seal"));
        assertEquals(Boolean.TRUE, sealed.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
        assertTrue(tooltip(game, sealed).contains("Pressure Seal Installed"));
        // a sealed piece, two seals, two pieces, a seal alone, something that is not armour
        assertTrue(craft(game, sealed, stack("pressure_seal")).isEmpty());
        assertTrue(craft(game, stack("minecraft:iron_helmet"), stack("pressure_seal"), stack("pressure_seal")).isEmpty());
        assertTrue(craft(game, stack("minecraft:iron_helmet"), stack("minecraft:iron_boots"), stack("pressure_seal")).isEmpty());
        assertTrue(craft(game, stack("pressure_seal")).isEmpty());
        assertTrue(craft(game, stack("minecraft:iron_ingot"), stack("pressure_seal")).isEmpty());
    }

    @Test
    void fourSealedPiecesHoldFullPressureOutside() {
        StandInLauncher game = StandInLauncher.boot();
        leaveWreck(game);
        breatheFromTank(game, 300);
        wearSealedIronArmour(game);
        game.run("tick 400");
        assertEquals(20.0F, game.player().getHealth());
        assertEquals(6.0, hud().pressurePercent());
        assertEquals(100.0, hud().effectivePressurePercent());
        assertEquals(100.0, hud().pressureSealPercent());
        assertEquals("Pressure Stable", hud().pressureCondition());
    }
}
