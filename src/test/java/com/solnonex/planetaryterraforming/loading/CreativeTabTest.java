/*
 * Checks the mod's single creative tab after boot. It fetches the tab from the launcher's tab map,
 * counts how many stacks each item has, and requires every count to be one. It also requires all
 * five oxygen tanks to be listed full and thirty terraformer upgrade stacks to be present. The
 * same count map then finds the mod items that are absent from the tab, and each of those must be
 * in a fixed set of nine. The map is filled before any check, so every later assertion reads from
 * it.
 */
package com.solnonex.planetaryterraforming.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.item.OxygenTankItem;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/** J2: the terraforming tab lists the mod's items once each, tanks filled, every terraformer upgrade. */
class CreativeTabTest {
    @Test
    void tabListsEachModItemOnceWithFilledTanks() {
        StandInLauncher.boot();
        List<ItemStack> tab = StandInLauncher.creativeTabs().get(ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                ResourceLocation.fromNamespaceAndPath("planetaryterraforming", "terraforming")));
        // If the key is wrong, the message lists the tab keys that do exist.
        assertNotNull(tab, StandInLauncher.creativeTabs().keySet().toString());
        Map<Item, Integer> seen = new HashMap<>();
        // Each stack adds one to its item's count, so an item listed twice counts 2 and fails the
        // next check.
        tab.forEach(stack -> seen.merge(stack.getItem(), 1, Integer::sum));
        seen.forEach((item, times) -> assertEquals(1, times, "listed more than once: " + item));

        int tanks = 0;
        int upgrades = 0;
        for (ItemStack stack : tab) {
            if (stack.getItem() instanceof OxygenTankItem tank) {
                // A tank counts as filled only when its stored oxygen equals its capacity.
                assertEquals(tank.getOxygenCapacity(), tank.getOxygen(stack), "tank listed filled: " + stack);
                tanks++;
            }
            // Each stack is counted, and the earlier check allows one stack per item, so the
            // thirty stacks are thirty distinct upgrade items.
            if (stack.getItem() instanceof TerraformerUpgradeItem) upgrades++;
        }
        assertEquals(5, tanks);
        assertEquals(30, upgrades);

        // Every mod item is listed (the concentrate blocks and engineered materials through the tab event), except these
        // nine, which the code deliberately keeps out.
        Set<String> unlisted = BuiltInRegistries.ITEM.keySet().stream()
                .filter(id -> id.getNamespace().equals("planetaryterraforming") && !seen.containsKey(BuiltInRegistries.ITEM.get(id)))
                .map(ResourceLocation::getPath).collect(Collectors.toSet());
        // containsAll lets the absent set be any subset of the nine, but any other mod item
        // missing from the tab fails here.
        assertTrue(Set.of("cargo_rack_upgrade", "end_gateway_controller", "empty_water_canister", "emergency_pressure_suit",
                "machine_speed_upgrade", "machine_efficiency_upgrade", "machine_yield_upgrade", "machine_filtration_upgrade",
                "machine_pressure_upgrade").containsAll(unlisted), unlisted.toString());
        // A concentrate block must be present, which shows the items that the tab event adds did
        // reach the tab.
        assertTrue(seen.containsKey(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("planetaryterraforming", "iron_concentrate_block"))));
    }
}
