package com.solnonex.planetaryterraforming.item;

import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.breatheFromTank;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.carried;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.hud;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.item;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.leaveWreck;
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
        game.run("give minecraft:iron_helmet\nhand 1\ngive oxygen_mask 3\nhand 2\ngive sealed_respirator 2\nhand 3\ngive minecraft:golden_helmet\n"
            + "hand 4\ngive minecraft:iron_chestplate\ncraft minecraft:iron_helmet oxygen_mask");
        assertEquals(RespiratorTier.BASIC, AtmosphereEquipment.getInstalledRespiratorTier(carried(game, "minecraft:iron_helmet")));
        game.run("craft sealed_respirator - - minecraft:iron_helmet");
        ItemStack sealed = carried(game, "minecraft:iron_helmet");
        assertEquals(RespiratorTier.SEALED, AtmosphereEquipment.getInstalledRespiratorTier(sealed));
        assertTrue(tooltip(game, sealed).containsAll(List.of("Sealed Respirator Installed", "Oxygen Use: 70%")), tooltip(game, sealed).toString());

        // the same or a lower tier, two respirators, a respirator as the "helmet", a piece that is not a helmet
        String refused = game.run("craft minecraft:iron_helmet sealed_respirator\ncraft minecraft:iron_helmet oxygen_mask\n"
            + "craft minecraft:golden_helmet oxygen_mask sealed_respirator\ncraft oxygen_mask sealed_respirator\ncraft minecraft:iron_chestplate oxygen_mask");
        assertEquals(5, refused.lines().filter(line -> line.startsWith("error: no crafting recipe")).count(), refused);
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

        // a helmet with a sealed respirator crafted in, put on by hand (it lands in the emptied slot 0)
        game.run("hand 0\ngive minecraft:iron_helmet\nhand 1\ngive sealed_respirator\ncraft minecraft:iron_helmet sealed_respirator\nhand 0\nuseitem\ntick 20");
        assertEquals("Sealed Respirator", hud().respiratorName());
        assertEquals(-0.7, hud().oxygenRatePerSecond(), 1e-9);
    }
}
