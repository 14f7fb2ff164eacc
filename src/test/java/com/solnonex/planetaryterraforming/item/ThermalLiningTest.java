package com.solnonex.planetaryterraforming.item;

import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.breatheFromTank;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.hud;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.leaveWreck;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.stack;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.tooltip;
import static com.solnonex.planetaryterraforming.survival.SurvivalTestSupport.wearSealedIronArmour;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

/** J28: thermal linings are fitted at the anvil, described in tooltips, and keep a lined suit's wearer cool beside lava. */
class ThermalLiningTest {
    /** The anvil's two input slots, as the game asks NeoForge about them. */
    private static AnvilUpdateEvent anvil(Player player, ItemStack left, ItemStack right) {
        return NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(left, right, "", 1, player));
    }

    @Test
    void theAnvilFitsALiningFromEitherSlotAndTooltipsTellIt() {
        StandInLauncher game = StandInLauncher.boot();
        Player player = game.player();
        AnvilUpdateEvent fitted = anvil(player, stack("minecraft:leather_chestplate"), stack("insulated_lining"));
        ItemStack lined = fitted.getOutput();
        assertEquals(ThermalLiningType.INSULATED, ThermalEquipment.getInstalledLiningType(lined));
        assertEquals(5, fitted.getCost());
        assertEquals(1, fitted.getMaterialCost());
        assertTrue(tooltip(game, lined).containsAll(List.of("Insulated Lining Installed", "Cold Protection: 21%", "Thermal Bias: Warming (+0.7C)")),
            tooltip(game, lined).toString());
        assertTrue(tooltip(game, stack("insulated_lining")).contains("Cold Protection: +10% x armor coverage"));

        AnvilUpdateEvent swapped = anvil(player, stack("adaptive_thermal_lining"), lined);
        assertEquals(ThermalLiningType.ADAPTIVE, ThermalEquipment.getInstalledLiningType(swapped.getOutput()));
        assertEquals(11, swapped.getCost());
        // the lining already fitted, a lining on something that is not armour, armour with a non-lining
        assertTrue(anvil(player, lined, stack("insulated_lining")).getOutput().isEmpty());
        assertTrue(anvil(player, stack("minecraft:iron_ingot"), stack("cooling_lining")).getOutput().isEmpty());
        assertTrue(anvil(player, stack("minecraft:iron_helmet"), stack("pressure_seal")).getOutput().isEmpty());
    }

    @Test
    void aCoolingLinedSuitStaysStableBesideLava() {
        StandInLauncher game = StandInLauncher.boot();
        leaveWreck(game);
        breatheFromTank(game, 300);
        wearSealedIronArmour(game);
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            game.player().setItemSlot(slot, anvil(game.player(), game.player().getItemBySlot(slot), stack("cooling_lining")).getOutput());
        }
        game.level().setBlock(game.player().blockPosition().relative(Direction.EAST), Blocks.LAVA.defaultBlockState(), 3);
        game.run("tick 1020");
        assertEquals(0.504, hud().heatProtection(), 1e-9);
        assertEquals("Stable", hud().temperatureCondition());
        assertTrue(game.player().getActiveEffects().isEmpty());
        assertEquals(20.0F, game.player().getHealth());
    }
}
