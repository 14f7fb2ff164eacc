// Stand-in for Curios' CuriosApi: the real one cannot be had here.
package top.theillusivec4.curios.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Each living entity's curio inventory, made on first use and kept per entity. A player has the slot
 * types the Curios data binds to players (PLAYER_SLOTS); other entities have none. A slot takes the
 * items in the item tag curios:<slot id>.
 */
public final class CuriosApi {
    /** Slot id -> size for players, filled by the launcher from the curios/slots and curios/entities data (StandInData). */
    public static final Map<String, Integer> PLAYER_SLOTS = new LinkedHashMap<>();
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {}

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.of(INVENTORIES.computeIfAbsent(entity, e -> {
            Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
            (e instanceof Player ? PLAYER_SLOTS : Map.<String, Integer>of()).forEach((id, size) -> {
                IDynamicStackHandler stacks = new DynamicStacks(id, size);
                curios.put(id, () -> stacks);
            });
            return () -> curios;
        }));
    }

    private static final class DynamicStacks extends ItemStackHandler implements IDynamicStackHandler {
        private final TagKey<Item> valid;

        DynamicStacks(String id, int size) {
            super(size);
            valid = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("curios", id));
        }

        @Override public boolean isItemValid(int slot, ItemStack stack) { return stack.is(valid); }
    }
}
