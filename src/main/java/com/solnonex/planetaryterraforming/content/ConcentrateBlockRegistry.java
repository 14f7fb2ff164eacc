/*
 * Registers five concentrate blocks under the planetaryterraforming namespace, plus a block item
 * for each, then lists those items in the mod's terraforming creative tab. Both handlers are
 * static subscribers on the mod event bus. The item step looks up each block by the same id the
 * block step used, so BLOCK_IDS and the hard-coded block registrations must name the same ids.
 */
package com.solnonex.planetaryterraforming.content;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class ConcentrateBlockRegistry {
    /**
     * This order sets both the order items are registered in and the order they appear in the
     * creative tab.
     */
    private static final List<String> BLOCK_IDS = List.of(
            "iron_concentrate_block",
            "copper_concentrate_block",
            "gold_concentrate_block",
            "carbon_concentrate_block",
            "silicate_concentrate_block"
    );

    private static final ResourceKey<CreativeModeTab> TERRAFORMING_TAB = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB,
            id("terraforming")
    );

    private ConcentrateBlockRegistry() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // Block ids are written out here rather than looped from BLOCK_IDS because each block
        // picks its own properties, so a new block needs an entry in both places.
        event.register(Registries.BLOCK, helper -> {
            helper.register(id("iron_concentrate_block"), new Block(metalProperties()));
            helper.register(id("copper_concentrate_block"), new Block(metalProperties()));
            helper.register(id("gold_concentrate_block"), new Block(metalProperties()));
            helper.register(id("carbon_concentrate_block"), new Block(mineralProperties()));
            helper.register(id("silicate_concentrate_block"), new Block(mineralProperties()));
        });

        // This relies on the block registry being filled before the item registry fires, so the
        // lookup below returns the block registered just above.
        event.register(Registries.ITEM, helper -> {
            for (String blockId : BLOCK_IDS) {
                ResourceLocation id = id(blockId);
                Block block = BuiltInRegistries.BLOCK.get(id);
                helper.register(id, new BlockItem(block, new Item.Properties()));
            }
        });
    }

    @SubscribeEvent
    public static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per tab, and every tab except the terraforming one is left
        // untouched.
        if (!event.getTabKey().equals(TERRAFORMING_TAB)) {
            return;
        }
        for (String blockId : BLOCK_IDS) {
            event.accept(BuiltInRegistries.ITEM.get(id(blockId)));
        }
    }

    /**
     * Hardness is 3 and blast resistance is 6, and metal and mineral properties differ only in
     * sound. A fresh Properties object is built on each call, so each block gets its own instance.
     */
    private static BlockBehaviour.Properties metalProperties() {
        return BlockBehaviour.Properties.of()
                .strength(3.0f, 6.0f)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops();
    }

    private static BlockBehaviour.Properties mineralProperties() {
        return BlockBehaviour.Properties.of()
                .strength(3.0f, 6.0f)
                .sound(SoundType.STONE)
                .requiresCorrectToolForDrops();
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("planetaryterraforming", path);
    }
}
