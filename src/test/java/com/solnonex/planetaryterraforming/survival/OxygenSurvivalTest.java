/*
 * Runs two oxygen cases and checks the HUD payload the client last received. The sealed armour
 * keeps pressure at 100 % in both. In the first case the player wears no mask, so the hypoxia
 * grace and its damage are measured. In the second case a worn tank and a carried tank are drained
 * to an empty supply.
 */
package com.solnonex.planetaryterraforming.survival;

import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.breatheFromTank;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.hud;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.leaveWreck;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.wearSealedIronArmour;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.solnonex.planetaryterraforming.item.CuriosLifeSupport;
import com.solnonex.planetaryterraforming.item.OxygenTankItem;
import com.solnonex.planetaryterraforming.network.SurvivalHudPayload;

import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;

/** J31: outside the wreck on the dead planet a player needs a respirator and oxygen; without them hypoxia follows a grace. */
class OxygenSurvivalTest {
    @Test
    void withoutARespiratorHypoxiaStrikesAfterItsGrace() {
        StandInLauncher game = StandInLauncher.boot();
        leaveWreck(game);
        wearSealedIronArmour(game);
        game.run("tick 20");
        assertEquals(SurvivalHudPayload.SOURCE_RESPIRATOR_REQUIRED, hud().oxygenSource());
        // A 15 s grace less the first second.
        assertEquals(14, hud().hypoxiaGraceRemaining());
        assertFalse(hud().hypoxia());

        // 300 ticks in all is 15 s: the grace is spent and hypoxia begins, but no damage yet.
        game.run("tick 280");
        assertTrue(hud().hypoxia());
        assertEquals(20.0F, game.player().getHealth());
        // Three seconds of hypoxia cost one health point.
        game.run("tick 60");
        assertEquals(19.0F, game.player().getHealth());
        assertTrue(game.run("hud").contains("MASK!"), "the HUD overlay asks for a mask");
    }

    @Test
    void theWornTankEmptiesFirstThenTheLowestAndThenTheSupplyRunsDry() {
        StandInLauncher game = StandInLauncher.boot();
        leaveWreck(game);
        wearSealedIronArmour(game);
        ItemStack low = breatheFromTank(game, 1);
        game.run("equip curio:oxygen_tank copper_oxygen_tank");
        ItemStack worn = CuriosLifeSupport.getEquippedTank(game.player());
        OxygenTankItem copper = (OxygenTankItem) worn.getItem();
        // Two units worn plus one carried: at one unit a second the supply lasts three seconds.
        copper.setOxygen(worn, 2);

        game.run("tick 20");
        assertEquals(SurvivalHudPayload.SOURCE_TANK, hud().oxygenSource());
        assertEquals("Oxygen Mask", hud().respiratorName());
        assertEquals(-1.0, hud().oxygenRatePerSecond(), 1e-9);
        assertEquals(2, hud().oxygenStored());
        assertEquals(600, hud().oxygenCapacity());
        // The first second's unit came from the worn tank, so the carried tank is untouched.
        assertEquals(1, copper.getOxygen(worn));
        assertEquals(1, copper.getOxygen(low));

        // Seconds two and three take the worn tank's last unit and then the carried tank's, and
        // the HUD still reports the tank as the source.
        game.run("tick 40");
        assertEquals(0, copper.getOxygen(worn));
        assertEquals(0, copper.getOxygen(low));
        assertEquals(SurvivalHudPayload.SOURCE_TANK, hud().oxygenSource());
        game.run("tick 20");
        // With both tanks empty the source becomes EMPTY and the 15 s hypoxia grace starts over.
        assertEquals(SurvivalHudPayload.SOURCE_EMPTY, hud().oxygenSource());
        assertEquals(14, hud().hypoxiaGraceRemaining());
    }
}
