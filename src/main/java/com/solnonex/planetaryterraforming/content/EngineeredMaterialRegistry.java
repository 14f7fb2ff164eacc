/*
 * Registers eight plain items with default properties under the planetaryterraforming namespace
 * and adds them, in list order, to the terraforming creative tab. ITEM_IDS is the single source
 * for both steps, so appending an id there both registers the item and shows it in the tab.
 */
package com.solnonex.planetaryterraforming.content;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class EngineeredMaterialRegistry {
    private static final List<String> ITEM_IDS = List.of(
            "ceramic_plate",
            "graphite_plate",
            "ceramic_composite",
            "hardened_alloy_plate",
            "circuit_substrate",
            "ceramic_composite_blend",
            "hardened_alloy_blend",
            "circuit_substrate_blend"
    );

    private static final ResourceKey<CreativeModeTab> TERRAFORMING_TAB = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB,
            id("terraforming")
    );

    private EngineeredMaterialRegistry() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> {
            for (String itemId : ITEM_IDS) {
                // Each item gets a new default Properties, so stack size, durability and other
                // settings are left unchanged.
                helper.register(id(itemId), new Item(new Item.Properties()));
            }
        });
    }

    @SubscribeEvent
    public static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Tab contents are built per tab, and only the terraforming tab key gets past this check.
        if (!event.getTabKey().equals(TERRAFORMING_TAB)) {
            return;
        }
        for (String itemId : ITEM_IDS) {
            event.accept(BuiltInRegistries.ITEM.get(id(itemId)));
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("planetaryterraforming", path);
    }
}
