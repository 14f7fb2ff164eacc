/*
 * Plain upgrade item that stacks to 16 and shows the translation for its description id, or the
 * supplied fallback name when no translation exists.
 */
package com.solnonex.planetaryterraforming.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class HabitatUpgradeItem extends Item {
    private final String fallbackName;

    public HabitatUpgradeItem(Properties properties, String fallbackName) {
        super(properties.stacksTo(16));
        this.fallbackName = fallbackName;
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatableWithFallback(getDescriptionId(), fallbackName);
    }
}
