// Stand-in for Minecraft's AdvancementHolder: the real game cannot be had here.
package net.minecraft.advancements;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** A loaded advancement: its id and the names of its criteria. */
public record AdvancementHolder(ResourceLocation id, List<String> criteria) {
}
