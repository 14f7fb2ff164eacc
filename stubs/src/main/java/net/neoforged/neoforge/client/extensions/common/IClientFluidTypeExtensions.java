// Stand-in for NeoForge's IClientFluidTypeExtensions: the real one cannot be had here. A fluid's
// still texture is block/<path>_still in its namespace; the tint is plain white.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.fluids.FluidStack;

public interface IClientFluidTypeExtensions {
    ResourceLocation getStillTexture();

    static IClientFluidTypeExtensions of(Fluid fluid) {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid);
        ResourceLocation still = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath() + "_still");
        return () -> still;
    }

    default ResourceLocation getStillTexture(FluidStack stack) {
        return getStillTexture();
    }

    default ResourceLocation getStillTexture(FluidState state, Level level, BlockPos pos) {
        return getStillTexture();
    }

    default int getTintColor(FluidStack stack) {
        return 0xFFFFFFFF;
    }
}
