// Stand-in for Curios' CuriosApi: the real one cannot be had here.
package top.theillusivec4.curios.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Each living entity's curio inventory, made on first use and kept per entity. The slot types are
 * Curios' own "head" slot and the mod's "oxygen_tank" slot, one slot each (what the slot data gives).
 */
public final class CuriosApi {
    private static final String[] SLOT_TYPES = {"head", "oxygen_tank"};
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {}

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.of(INVENTORIES.computeIfAbsent(entity, e -> {
            Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
            for (String id : SLOT_TYPES) {
                IDynamicStackHandler stacks = new DynamicStacks(1);
                curios.put(id, () -> stacks);
            }
            return () -> curios;
        }));
    }

    private static final class DynamicStacks extends ItemStackHandler implements IDynamicStackHandler {
        DynamicStacks(int size) { super(size); }
    }
}
