/*
 * Creates and looks up the upgrade items. registerAll registers one item, with a stack size of 1,
 * for each upgrade type and non-NONE tier through a NeoForge DeferredRegister. It keeps their
 * suppliers in a nested enum map, which get, createStack and the creative tab filler read.
 * registerAll must run before any lookup, or get throws IllegalStateException.
 */
package com.solnonex.planetaryterraforming.upgrade;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TerraformerUpgradeRegistry {
    /**
     * The outer key is the type and the inner key is the tier; NONE never appears as an inner key.
     */
    private static final EnumMap<TerraformerUpgradeType, EnumMap<TerraformerUpgradeTier, Supplier<TerraformerUpgradeItem>>> UPGRADE_ITEMS =
            new EnumMap<>(TerraformerUpgradeType.class);

    private static boolean registered = false;

    private TerraformerUpgradeRegistry() {
    }

    /**
     * Registers one upgrade item for every type and installable tier.
     * Calls after the first one do nothing.
     */
    public static void registerAll(DeferredRegister.Items items) {
        if (registered) {
            return;
        }

        // Set before the loop so that a second call returns at once instead of registering
        // duplicate names.
        registered = true;

        for (TerraformerUpgradeType type : TerraformerUpgradeType.values()) {
            EnumMap<TerraformerUpgradeTier, Supplier<TerraformerUpgradeItem>> tierItems =
                    new EnumMap<>(TerraformerUpgradeTier.class);

            for (TerraformerUpgradeTier tier : TerraformerUpgradeTier.values()) {
                if (!tier.isInstallable()) {
                    continue;
                }

                tierItems.put(tier, registerUpgradeItem(items, type, tier));
            }

            UPGRADE_ITEMS.put(type, tierItems);
        }
    }

    private static Supplier<TerraformerUpgradeItem> registerUpgradeItem(
            DeferredRegister.Items items,
            TerraformerUpgradeType type,
            TerraformerUpgradeTier tier
    ) {
        // For example, IRON and RANGE give iron_range_upgrade.
        String registryName = tier.getSerializedName() + "_" + type.getSerializedName() + "_upgrade";

        return items.registerItem(
                registryName,
                properties -> new TerraformerUpgradeItem(type, tier, properties.stacksTo(1))
        );
    }

    public static Supplier<TerraformerUpgradeItem> get(TerraformerUpgradeType type, TerraformerUpgradeTier tier) {
        if (tier == TerraformerUpgradeTier.NONE) {
            throw new IllegalArgumentException("Tier NONE does not have a registered upgrade item.");
        }

        Map<TerraformerUpgradeTier, Supplier<TerraformerUpgradeItem>> tierItems = UPGRADE_ITEMS.get(type);

        if (tierItems == null) {
            throw new IllegalStateException("Terraformer upgrade items have not been registered yet.");
        }

        Supplier<TerraformerUpgradeItem> item = tierItems.get(tier);

        if (item == null) {
            throw new IllegalArgumentException("No registered Terraformer upgrade for " + type + " / " + tier);
        }

        return item;
    }

    /**
     * NONE maps to an empty stack instead of throwing as get does, so callers may pass any tier
     * without checking it first.
     */
    public static ItemStack createStack(TerraformerUpgradeType type, TerraformerUpgradeTier tier) {
        if (tier == TerraformerUpgradeTier.NONE) {
            return ItemStack.EMPTY;
        }

        return new ItemStack(get(type, tier).get());
    }

    /**
     * Types form the outer loop and tiers the inner one, so the tab lists Copper through Netherite
     * for each type in turn.
     */
    public static void addToCreativeTab(CreativeModeTab.Output output) {
        for (TerraformerUpgradeType type : TerraformerUpgradeType.values()) {
            for (TerraformerUpgradeTier tier : TerraformerUpgradeTier.values()) {
                if (tier.isInstallable()) {
                    output.accept(get(type, tier).get());
                }
            }
        }
    }
}
