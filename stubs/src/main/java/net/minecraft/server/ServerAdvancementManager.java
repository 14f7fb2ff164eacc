// Stand-in for Minecraft's ServerAdvancementManager: the real one cannot be had here. It holds the advancements
// that the launcher's data loader reads from the mod's data/*/advancement files.
package net.minecraft.server;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new HashMap<>();

    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }

    public void add(AdvancementHolder advancement) {
        advancements.put(advancement.id(), advancement);
    }
}
