package com.solnonex.planetaryterraforming.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Remembers on a Habitat Controller item, through a boolean flag in its custom data, that its
 * service panel kit was already handed out, so placing a dismantled controller again gives no
 * second kit.
 */
public final class HabitatControllerItemData {
    private static final String NBT_SERVICE_PANEL_KIT_CLAIMED = "PlanetaryTerraformingServicePanelKitClaimed";

    private HabitatControllerItemData() {
    }

    public static boolean hasClaimedServicePanelKit(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        return customData != null && customData.copyTag().getBoolean(NBT_SERVICE_PANEL_KIT_CLAIMED);
    }

    public static void markServicePanelKitClaimed(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean(NBT_SERVICE_PANEL_KIT_CLAIMED, true));
    }
}
