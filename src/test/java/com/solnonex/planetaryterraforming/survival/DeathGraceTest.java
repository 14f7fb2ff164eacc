/*
 * Kills a player whose session is already past the suit's 40 minutes, then checks the chat and the
 * HUD payload at set tick counts. At 20 ticks a second, the respawn grace must still hold at tick
 * 2380 and be over by tick 2400, after which the normal hypoxia path takes over.
 */
package com.solnonex.planetaryterraforming.survival;

import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.addPlayTime;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.hud;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.leaveWreck;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.solnonex.planetaryterraforming.network.SurvivalHudPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.fml.loading.StandInLauncher;

/** J34: a player who dies gets two minutes of play in which the dead planet cannot hurt them. */
class DeathGraceTest {
    @Test
    void twoMinutesOfProtectionAfterARespawn() {
        StandInLauncher game = StandInLauncher.boot();
        leaveWreck(game);
        // 50,000 ticks is past 48,000 (40 minutes), so the respawn must not issue a new suit.
        addPlayTime(game, 50_000);
        ServerPlayer dying = game.player();
        dying.hurt(dying.serverLevel().damageSources().generic(), 100.0F);
        String respawn = game.run("respawn\nchat");
        assertTrue(respawn.contains("Emergency respawn protection active for 2 minutes."), respawn);
        game.run("tp 80.5 " + game.player().getY() + " 80.5");
        assertTrue(game.player().getItemBySlot(EquipmentSlot.CHEST).isEmpty(), "no new suit after the first 40 minutes");

        game.run("tick 20");
        assertEquals(SurvivalHudPayload.SOURCE_RESPAWN_GRACE, hud().oxygenSource());
        // 120 seconds of grace less the one second just ticked.
        assertEquals(119, hud().hypoxiaGraceRemaining());
        // Brings the total to 2380 ticks (119 s), still inside the grace, so no harm yet.
        game.run("tick 2360");
        assertEquals(20.0F, game.player().getHealth());
        assertEquals(SurvivalHudPayload.SOURCE_RESPAWN_GRACE, hud().oxygenSource());
        game.run("tick 20");
        assertEquals(SurvivalHudPayload.SOURCE_RESPIRATOR_REQUIRED, hud().oxygenSource());
        // 20 s more outlasts the 15 s hypoxia grace, so damage follows.
        game.run("tick 400");
        assertTrue(game.player().getHealth() < 20.0F);
    }
}
