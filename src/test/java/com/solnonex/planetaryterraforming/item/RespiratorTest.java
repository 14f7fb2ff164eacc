package com.solnonex.planetaryterraforming.item;

import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.breatheFromTank;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.craft;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.hud;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.item;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.leaveWreck;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.stack;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.tooltip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;

/** J27: respirators are crafted into helmets (only ever a higher tier), or worn on the head or in the Curios head slot. */
class RespiratorTest {
    @Test
    void installedIntoAHelmetOnlyUpwards() {
        StandInLauncher game = StandInLauncher.boot();
        ItemStack basic = craft(game, stack("minecraft:iron_helmet"), stack("oxygen_mask"));
        assertEquals(RespiratorTier.BASIC, AtmosphereEquipment.getInstalledRespiratorTier(basic));
        ItemStack sealed = craft(game, stack("sealed_respirator"), null, null, basic);
        assertEquals(item("minecraft:iron_helmet"), sealed.getItem());
        assertEquals(RespiratorTier.SEALED, AtmosphereEquipment.getInstalledRespiratorTier(sealed));
        assertTrue(tooltip(game, sealed).containsAll(List.of("Sealed Respirator Installed", "Oxygen Use: 70%")), tooltip(game, sealed).toString());

        // the same or a lower tier, two respirators, a respirator as the "helmet", a piece that is not a helmet
        assertTrue(craft(game, sealed, stack("sealed_respirator")).isEmpty());
        assertTrue(craft(game, sealed, stack("oxygen_mask")).isEmpty());
        assertTrue(craft(game, stack("minecraft:iron_helmet"), stack("oxygen_mask"), stack("sealed_respirator")).isEmpty());
        assertTrue(craft(game, stack("oxygen_mask"), stack("sealed_respirator")).isEmpty());
        assertTrue(craft(game, stack("minecraft:iron_chestplate"), stack("oxygen_mask")).isEmpty());
    }

    @Test
    void wornOnTheHeadOrInTheCuriosHeadSlot() {
        StandInLauncher game = StandInLauncher.boot();
        leaveWreck(game);
        breatheFromTank(game, 300);
        game.run("equip curio:head advanced_respirator\ntick 20");
        assertEquals("Advanced Respirator", hud().respiratorName());
        assertEquals(-0.5, hud().oxygenRatePerSecond(), 1e-9);

        // right-clicking a mask puts it on the head, which takes precedence over the Curios slot
        game.run("give oxygen_mask\nuseitem");
        assertEquals(item("oxygen_mask"), game.player().getItemBySlot(EquipmentSlot.HEAD).getItem());
        assertTrue(game.player().getMainHandItem().isEmpty());
        game.run("tick 20");
        assertEquals("Oxygen Mask", hud().respiratorName());
        assertEquals(-1.0, hud().oxygenRatePerSecond(), 1e-9);

        game.player().setItemSlot(EquipmentSlot.HEAD, craft(game, stack("minecraft:iron_helmet"), stack("sealed_respirator")));
        game.run("tick 20");
        assertEquals("Sealed Respirator", hud().respiratorName());
        assertEquals(-0.7, hud().oxygenRatePerSecond(), 1e-9);
    }
}
