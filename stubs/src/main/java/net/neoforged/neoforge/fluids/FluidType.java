// Stand-in for NeoForge's FluidType: the real one cannot be had here.
package net.neoforged.neoforge.fluids;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.Fluid;

/** The shared properties of a fluid kind: NeoForge's water, lava and empty types (mods here add no fluids). */
public final class FluidType {
    private static final FluidType EMPTY = new FluidType(0, "block.minecraft.air");
    private static final FluidType WATER = new FluidType(0, "block.minecraft.water");
    private static final FluidType LAVA = new FluidType(15, "block.minecraft.lava");

    private final int lightLevel;
    private final String descriptionId;

    private FluidType(int lightLevel, String descriptionId) {
        this.lightLevel = lightLevel;
        this.descriptionId = descriptionId;
    }

    /** What Fluid.getFluidType answers in the game: water and flowing water share one type, as do the lavas. */
    public static FluidType of(Fluid fluid) {
        return fluid.is(FluidTags.WATER) ? WATER : fluid.is(FluidTags.LAVA) ? LAVA : EMPTY;
    }

    public int getLightLevel(FluidStack stack) { return lightLevel; }

    public String getDescriptionId() { return descriptionId; }
}
