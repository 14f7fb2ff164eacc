/*
 * Follows the emergency pressure suit through its life and checks that the player never holds two.
 * The suit is issued in the first second of play and wears down with play time, whether worn or
 * carried. A warning comes at 10 minutes left, and the suit is removed at 40 minutes. A
 * lowest-priority listener records the death drops, which must not include the suit.
 */
package com.solnonex.planetaryterraforming.survival;

import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.addPlayTime;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.hud;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.solnonex.planetaryterraforming.network.SurvivalHudPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/** J30: one emergency pressure suit per player, worn down over 40 minutes of play, gone on expiry or death. */
class StarterPressureSuitTest {
    /**
     * Shared by every test in the class through the static listener, so the death test clears it
     * before the kill.
     */
    private static final List<ItemStack> DROPPED = new ArrayList<>();

    static {
        // LOWEST priority runs after the other listeners, so the list holds the drops as they
        // stand after any removal.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingDropsEvent.class, event -> event.getDrops().forEach(drop -> DROPPED.add(drop.getItem())));
    }

    private static int suits(ServerPlayer player) {
        int count = player.getItemBySlot(EquipmentSlot.CHEST).is(item("emergency_pressure_suit")) ? 1 : 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) if (player.getInventory().getItem(i).is(item("emergency_pressure_suit"))) count++;
        return count;
    }

    @Test
    void issuedOnceWornDownAndGoneWhenTheTimeRunsOut() {
        StandInLauncher game = StandInLauncher.boot();
        ServerPlayer player = game.player();
        game.run("give emergency_pressure_suit\ntick 20");
        assertTrue(StarterPressureSuit.isWornAndOwnedBy(player));
        assertTrue(player.getMainHandItem().isEmpty(), "a suit issued to nobody crumbles");
        assertTrue(game.run("chat").contains("Your emergency pressure suit has 40 minute(s) of life support left."));
        assertEquals(SurvivalHudPayload.SOURCE_STARTER_SUIT, hud().oxygenSource());

        // taken off into the inventory: no second suit, and it still wears down there (half its 2400 durability at half time)
        player.getInventory().setItem(5, player.getItemBySlot(EquipmentSlot.CHEST));
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        // Together with the ticks around it this reaches 24,000 ticks of play, half of the suit's
        // 48,000.
        addPlayTime(game, 23980 - 20);
        game.run("tick 20");
        assertEquals(1, suits(player));
        assertEquals(1199, player.getInventory().getItem(5).getDamageValue());

        player.setItemSlot(EquipmentSlot.CHEST, player.getInventory().removeItemNoUpdate(5));
        // 12,000 ticks more makes 36,000 (30 minutes), which leaves the 10 minutes the warning
        // reports.
        addPlayTime(game, 11980);
        game.run("tick 20");
        assertTrue(game.run("chat").contains("Emergency suit integrity low: 10 minute(s) of protection left."));
        // Another 12,000 ticks reach 48,000, the full 40 minutes, after which no slot holds a
        // suit.
        addPlayTime(game, 11980);
        game.run("tick 20");
        assertEquals(0, suits(player));
        assertTrue(game.run("chat").contains("Your emergency pressure suit has disintegrated. Use permanent life-support equipment or seek shelter."));
    }

    @Test
    void deathTakesTheSuitAndAnEarlyRespawnGetsANewOne() {
        StandInLauncher game = StandInLauncher.boot();
        game.run("tick 20");
        ServerPlayer first = game.player();
        DROPPED.clear();
        first.getInventory().setItem(3, new ItemStack(item("minecraft:iron_ingot")));
        first.hurt(first.serverLevel().damageSources().generic(), 100.0F);
        // Only the ingot drops, so the suit is not among the death drops.
        assertEquals(List.of("minecraft:iron_ingot"), DROPPED.stream().map(drop -> drop.getItem().toString()).toList());

        game.run("respawn\ntick 20");
        ServerPlayer second = game.player();
        assertTrue(StarterPressureSuit.isWornAndOwnedBy(second));
        // 39 rather than 40, because play time from before the death still counts against the new
        // suit.
        assertTrue(game.run("chat").contains("Your emergency pressure suit has 39 minute(s) of life support left."));
    }
}
