/*
 * Holds one machine recipe as read from JSON: input and output item ids with counts, ticks, energy
 * and water per run, success chance and upgrade flags. Items are looked up in the item registry
 * only when asked, so a recipe naming an unregistered item still loads and its lookup returns
 * empty.
 */
package com.solnonex.planetaryterraforming.machine;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * One data-defined input→output processor transaction.
 */
public record WorkshopMachineRecipe(
        String name,
        ResourceLocation inputId,
        int inputCount,
        ResourceLocation outputId,
        int outputCount,
        int processTicks,
        int energyPerTick,
        int waterInput,
        int waterOutput,
        int successChancePercent,
        boolean requiresHighCapacityUpgrade,
        boolean requiresFabricationUpgrade) {
    /** Parses namespace:path IDs; values without a namespace default to minecraft. */
    public static ResourceLocation id(String value) {
        // Splits at the first colon. For example, "coal" becomes minecraft:coal, while a
        // namespaced value keeps its namespace.
        int split = value.indexOf(':');
        return split < 0
                ? ResourceLocation.fromNamespaceAndPath("minecraft", value)
                : ResourceLocation.fromNamespaceAndPath(value.substring(0, split), value.substring(split + 1));
    }

    public boolean matches(ItemStack stack) {
        // Compares only the stack's registry key with inputId; count and components are not
        // checked here.
        return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(inputId);
    }

    public Optional<Item> inputItem() {
        return BuiltInRegistries.ITEM.getOptional(inputId);
    }

    public Optional<Item> outputItem() {
        // A null outputId means the recipe has no item output, which the loader sets when "output"
        // is absent, JSON null or blank.
        return outputId == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(outputId);
    }
}
