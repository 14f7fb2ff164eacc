/*
 * Checks the crashed-ship start: a newcomer is placed in the wreck's berth and breathes from the
 * ship's 80-minute life support. The shared helper arrive runs the first second, checks the crash
 * message and returns the berth. Wreck blocks drop nothing when broken, while a plate the player
 * places drops normally. A player who already has play time stays at world spawn. After 80 minutes
 * the reactor breaks, and from then on the player needs a respirator.
 */
package com.solnonex.planetaryterraforming.survival;

import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.addPlayTime;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.hud;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.solnonex.planetaryterraforming.network.SurvivalHudPayload;

import net.minecraft.core.BlockPos;
import net.neoforged.fml.loading.StandInLauncher;

/** J35: the game starts in a crashed ship near spawn whose life support lasts 80 minutes; its blocks give nothing when broken. */
class CrashShipTest {
    /** First second of play: the wreck is built and the newcomer is put in its berth; returns the berth. */
    private static BlockPos arrive(StandInLauncher game) {
        // Twenty ticks is one second of play; the chest item is then removed so the suit does not
        // supply the oxygen.
        String log = game.run("tick 20\nchat\nequip chest none");
        assertTrue(log.contains("CRASH SYSTEM: Impact survival mode active."), log);
        // The player's position after arrival is the berth.
        return game.player().blockPosition();
    }

    @Test
    void theNewcomerWakesInTheBerthUnderTheShipsLifeSupport() {
        StandInLauncher game = StandInLauncher.boot();
        BlockPos berth = arrive(game);
        // The berth is somewhere other than the world spawn, so the newcomer was moved.
        assertNotEquals(game.level().getSharedSpawnPos(), berth);
        BlockPos floor = berth.below();
        assertEquals(item("habitat_floor_plate"), game.level().getBlockState(floor).getBlock().asItem());

        game.run("tick 20");
        assertEquals(SurvivalHudPayload.SOURCE_STARTER_SHIP, hud().oxygenSource());
        // 80 × 60 = 4800 seconds, within 2 seconds for the ticks that have already run.
        assertEquals(80 * 60, hud().hypoxiaGraceRemaining(), 2.0, "seconds of life support left");

        // the wreck's floor goes without a drop; a plate the player puts there afterwards is the player's own
        String xyz = floor.getX() + " " + floor.getY() + " " + floor.getZ();
        String broken = game.run("break " + xyz);
        // The break of a wreck block reports "cancelled" and drops nothing, yet the block is gone
        // afterwards.
        assertTrue(broken.contains("cancelled") && !broken.contains("drop:"), broken);
        assertTrue(game.level().getBlockState(floor).isAir());
        // A plate the player placed at the same spot drops one item when broken.
        String own = game.run("place " + xyz + " habitat_floor_plate\nbreak " + xyz);
        assertTrue(own.contains("drop: 1 planetaryterraforming:habitat_floor_plate"), own);

        // Thirty blocks above the berth, at x 80.5 and z 80.5, the ship's supply no longer covers
        // the player.
        game.run("tp 80.5 " + (berth.getY() + 30) + " 80.5\ntick 20");
        assertEquals(SurvivalHudPayload.SOURCE_RESPIRATOR_REQUIRED, hud().oxygenSource());
    }

    @Test
    void aPlayerWithMoreThanTenSecondsOfPlayStaysWhereTheyAre() {
        StandInLauncher game = StandInLauncher.boot();
        // With play time already recorded, the player stays at the shared spawn and is not moved
        // to the berth.
        addPlayTime(game, 200);
        game.run("tick 20");
        assertEquals(game.level().getSharedSpawnPos(), game.player().blockPosition());
    }

    @Test
    void afterEightyMinutesTheReactorRuptures() {
        StandInLauncher game = StandInLauncher.boot();
        // The anchor is 7 blocks east of and one block below the berth, so the reactor core
        // checked next is at berth + (17, 0, 0).
        BlockPos anchor = arrive(game).offset(7, -1, 0);
        assertEquals(item("ship_reactor_core"), game.level().getBlockState(anchor.offset(10, 1, 0)).getBlock().asItem());
        // After arrive's 20 ticks, 95,960 more make 95,980, just short of 80 × 60 × 20 = 96,000:
        // both warnings have gone out but the core is still intact.
        game.run("tick 95960");
        String chat = game.run("chat");
        assertTrue(chat.contains("CRASH SYSTEM: Reactor containment is degrading."), chat);
        assertTrue(chat.contains("CRASH SYSTEM: CORE RUPTURE IN 30 SECONDS."), chat);
        assertEquals(SurvivalHudPayload.SOURCE_STARTER_SHIP, hud().oxygenSource());
        // Forty more ticks pass the 96,000 mark; the containment-loss message appears and the core
        // block turns to air.
        game.run("tick 40");
        assertTrue(game.run("chat").contains("CRASH SYSTEM: REACTOR CONTAINMENT LOST."));
        assertTrue(game.level().getBlockState(anchor.offset(10, 1, 0)).isAir());
        game.run("tick 20");
        // Twenty ticks after the rupture, the ship no longer supplies oxygen.
        assertEquals(SurvivalHudPayload.SOURCE_RESPIRATOR_REQUIRED, hud().oxygenSource());
    }
}
