// Stand-in for Minecraft's FluidState: the real game cannot be had here.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/**
 * Amount and source are fixed fields set when the state is made, whereas in Minecraft getAmount
 * and isSource ask the fluid, which reads them from the state's properties.
 */
public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean source;

    FluidState(Fluid type, int amount, boolean source) {
        this.type = type;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return source;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    @Override
    public String toString() {
        return type + (isEmpty() ? "" : "[amount=" + amount + (source ? ",source" : "") + "]");
    }
}
