package com.solnonex.planetaryterraforming.survival;

import java.util.List;

import com.solnonex.planetaryterraforming.item.OxygenTankItem;
import com.solnonex.planetaryterraforming.network.SurvivalHudClientState;
import com.solnonex.planetaryterraforming.network.SurvivalHudPayload;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.loading.StandInLauncher;

/** Shared steps of the item and survival tests: items by id, sealed armour crafted and worn, what the player carries, leaving the wreck. */
public final class SurvivalTestSupport {
    private SurvivalTestSupport() {
    }

    public static Item item(String id) {
        return BuiltInRegistries.ITEM.get(id.contains(":") ? ResourceLocation.parse(id) : ResourceLocation.fromNamespaceAndPath("planetaryterraforming", id));
    }

    public static ItemStack stack(String id) {
        return new ItemStack(item(id));
    }

    /** The first stack of this item in the player's inventory (hotbar first), or EMPTY. */
    public static ItemStack carried(StandInLauncher game, String id) {
        return game.player().getInventory().items.stream().filter(s -> s.is(item(id))).findFirst().orElse(ItemStack.EMPTY);
    }

    /** First second of play (suit issued, player put in the wreck), then the suit comes off and the player walks out onto the open surface. */
    public static void leaveWreck(StandInLauncher game) {
        game.run("tick 20\nequip chest none");
        int x = 80, z = 80;
        int y = game.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        game.run("tp " + (x + 0.5) + " " + y + " " + (z + 0.5) + "\nchat");
    }

    /** Iron armour pieces sealed at the crafting table and put on, as a player does (in hotbar slots 0 and 1). */
    public static void wearSealedIron(StandInLauncher game, String... pieces) {
        for (String piece : pieces) {
            game.run("hand 0\ngive minecraft:iron_" + piece + "\nhand 1\ngive pressure_seal\ncraft minecraft:iron_" + piece + " pressure_seal\nhand 0\nuseitem");
        }
    }

    /** Four sealed iron armour pieces worn: pressure stays at 100 %. */
    public static void wearSealedIronArmour(StandInLauncher game) {
        wearSealedIron(game, "helmet", "chestplate", "leggings", "boots");
    }

    /** An oxygen mask in the Curios head slot and a copper tank holding this much oxygen in hotbar slot 8. */
    public static ItemStack breatheFromTank(StandInLauncher game, int oxygen) {
        game.run("equip curio:head oxygen_mask");
        OxygenTankItem copper = (OxygenTankItem) item("copper_oxygen_tank");
        ItemStack tank = new ItemStack(copper);
        copper.setOxygen(tank, oxygen);
        game.player().getInventory().setItem(8, tank);
        return tank;
    }

    /** The player has played this many more ticks (as after a long session). */
    public static void addPlayTime(StandInLauncher game, int ticks) {
        game.player().getStats().increment(Stats.CUSTOM, Stats.PLAY_TIME, ticks);
    }

    /** The lines of the stack's tooltip as the client shows them to the player. */
    public static List<String> tooltip(StandInLauncher game, ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, game.player(), TooltipFlag.NORMAL).stream().map(Component::getString).toList();
    }

    /** The survival HUD data the client last received. */
    public static SurvivalHudPayload hud() {
        return SurvivalHudClientState.current();
    }
}
