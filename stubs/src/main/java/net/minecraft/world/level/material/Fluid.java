// Stand-in for Minecraft's Fluid: the real game cannot be had here.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

/** A fluid kind; EMPTY is a plain Fluid, water and lava are FlowingFluids. */
public class Fluid {
    private final FluidState defaultState = new FluidState(this, 0, false);

    protected Fluid() {
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.isIn(tag, this);
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}";
    }
}
