/*
 * Places lava beside the player and checks the HUD payload and the active effects. In the first
 * test the player is outside the wreck with a tank and a fully sealed suit, so heat is the only
 * hazard left. After 50 s that player must have heatstroke, with Weakness II, slowness and damage.
 * In the second test the player stays in the first-second wreck state, where the body still
 * overheats but the grace keeps every effect away.
 */
package com.solnonex.planetaryterraforming.survival;

import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.breatheFromTank;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.hud;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.leaveWreck;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.wearSealedIronArmour;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;

/** J32: the body temperature drifts toward the surroundings; heatstroke weakens, slows and then hurts, except under a grace. */
class TemperatureSurvivalTest {
    /** Lava beside the player's feet. */
    static void lavaBeside(StandInLauncher game) {
        // Flag 3 asks for neighbour updates and a client update. The lava goes one block east of
        // the block at the player's feet.
        game.level().setBlock(game.player().blockPosition().relative(Direction.EAST), Blocks.LAVA.defaultBlockState(), 3);
    }

    @Test
    void besideLavaTheBodyOverheatsIntoHeatstroke() {
        StandInLauncher game = StandInLauncher.boot();
        leaveWreck(game);
        breatheFromTank(game, 300);
        wearSealedIronArmour(game);
        lavaBeside(game);
        game.run("tick 20");
        assertTrue(hud().ambientTemperatureC() > 60.0, "lava heats the surroundings: " + hud().ambientTemperatureC());
        // After one second the body has warmed only slightly past 37 °C, although the surroundings
        // are above 60 °C.
        assertTrue(hud().bodyTemperatureC() > 37.0 && hud().bodyTemperatureC() < 37.5, "the body only drifts: " + hud().bodyTemperatureC());

        // 1000 ticks is 50 s more.
        game.run("tick 1000");
        assertEquals("HEATSTROKE", hud().temperatureCondition());
        assertEquals(2, hud().temperatureDangerLevel());
        assertEquals(1, game.player().getEffect(MobEffects.WEAKNESS).getAmplifier());
        assertTrue(game.player().hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertTrue(game.player().getHealth() < 20.0F, "heatstroke hurts");
    }

    @Test
    void theWreckGraceHoldsOffEffectsButNotTheHeat() {
        StandInLauncher game = StandInLauncher.boot();
        game.run("tick 20");
        lavaBeside(game);
        game.run("tick 1000");
        assertEquals("Overheating", hud().temperatureCondition());
        assertTrue(game.player().getActiveEffects().isEmpty(), "no weakness under the grace");
    }
}
