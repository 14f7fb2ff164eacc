/*
 * Supplies oxygen from a tank so that pressure is the only harm measured. Unsealed, the player
 * takes no damage for 12 s and then loses 2 health in the next 3 s. With two of the four pieces
 * sealed, the next 3 s cost only 1.
 */
package com.solnonex.planetaryterraforming.survival;

import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.breatheFromTank;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.hud;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.leaveWreck;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.wearSealedIron;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.neoforged.fml.loading.StandInLauncher;

/** J33: the dead planet's 6 % air pressure hurts an unsealed player after a 12 s grace; sealed pieces soften the blows. */
class PressureSurvivalTest {
    @Test
    void decompressionHurtsAfterItsGraceAndHalfASealedSuitHalvesIt() {
        StandInLauncher game = StandInLauncher.boot();
        leaveWreck(game);
        breatheFromTank(game, 300);
        game.run("tick 20");
        assertEquals("Critical Decompression", hud().pressureCondition());
        assertEquals(3, hud().pressureDangerLevel());
        assertEquals(11, hud().pressureGraceRemaining());

        // 240 ticks in all is 12 s: the grace has just run out, so there is no harm yet.
        game.run("tick 220");
        assertEquals(20.0F, game.player().getHealth());
        game.run("tick 60");
        assertEquals(18.0F, game.player().getHealth());

        wearSealedIron(game, "chestplate", "leggings");
        game.run("tick 60");
        // Two of four pieces sealed gives 50 %.
        assertEquals(50.0, hud().pressureSealPercent());
        assertEquals(17.0F, game.player().getHealth());
    }
}
