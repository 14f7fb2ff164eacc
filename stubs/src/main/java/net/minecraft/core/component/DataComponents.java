// Stand-in for Minecraft's DataComponents: the real game cannot be had here.
package net.minecraft.core.component;

import java.util.List;

import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data",
            (tag, value) -> tag.put("minecraft:custom_data", value.copyTag()), tag -> CustomData.of(tag.getCompound("minecraft:custom_data")));
    /** A placed block item loads this into its block entity. */
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = new DataComponentType<>("minecraft:block_entity_data",
            (tag, value) -> tag.put("minecraft:block_entity_data", value.copyTag()), tag -> CustomData.of(tag.getCompound("minecraft:block_entity_data")));
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("minecraft:damage",
            (tag, value) -> tag.putInt("minecraft:damage", value), tag -> tag.getInt("minecraft:damage"));
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = new DataComponentType<>("minecraft:enchantment_glint_override",
            (tag, value) -> tag.putBoolean("minecraft:enchantment_glint_override", value), tag -> tag.getBoolean("minecraft:enchantment_glint_override"));
    /** Every kind a stack can carry, for save/parse. */
    public static final List<DataComponentType<?>> ALL = List.of(CUSTOM_DATA, BLOCK_ENTITY_DATA, DAMAGE, ENCHANTMENT_GLINT_OVERRIDE);

    private DataComponents() { }
}
