// Stand-in for Minecraft's Fluids: the real game cannot be had here.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

public class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid());
    private static final FlowingFluid[] WATERS = FlowingFluid.createPair();
    private static final FlowingFluid[] LAVAS = FlowingFluid.createPair();
    public static final FlowingFluid WATER = register("water", WATERS[0]);
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", WATERS[1]);
    public static final FlowingFluid LAVA = register("lava", LAVAS[0]);
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", LAVAS[1]);

    static {
        // Tags are bound in code when this class loads, whereas in Minecraft fluid tags come from
        // data-pack tag files when tags load.
        BuiltInRegistries.FLUID.bind(FluidTags.WATER, WATER);
        BuiltInRegistries.FLUID.bind(FluidTags.WATER, FLOWING_WATER);
        BuiltInRegistries.FLUID.bind(FluidTags.LAVA, LAVA);
        BuiltInRegistries.FLUID.bind(FluidTags.LAVA, FLOWING_LAVA);
    }

    private static <T extends Fluid> T register(String name, T fluid) {
        return BuiltInRegistries.FLUID.register(ResourceLocation.withDefaultNamespace(name), fluid);
    }
}
