// Stand-in for Minecraft's FlowingFluid: the real game cannot be had here.
package net.minecraft.world.level.material;

/** A source fluid and its flowing form, made as a pair; flowing states hold 1-8 units. */
public class FlowingFluid extends Fluid {
    private final FlowingFluid source;
    private final FluidState defaultState;
    private FlowingFluid flowing;
    private FluidState[] flowingStates;

    private FlowingFluid(FlowingFluid source) {
        this.source = source == null ? this : source;
        this.defaultState = new FluidState(this, 8, source == null);
    }

    static FlowingFluid[] createPair() {
        FlowingFluid still = new FlowingFluid(null);
        FlowingFluid flowing = new FlowingFluid(still);
        still.flowing = flowing;
        flowing.flowing = flowing;
        flowing.flowingStates = new FluidState[8];
        for (int amount = 1; amount < 8; amount++) flowing.flowingStates[amount - 1] = new FluidState(flowing, amount, false);
        flowing.flowingStates[7] = flowing.defaultState;
        return new FlowingFluid[]{still, flowing};
    }

    @Override
    public FluidState defaultFluidState() {
        return defaultState;
    }

    public FluidState getSource(boolean falling) {
        return source.defaultFluidState();
    }

    /**
     * Like getSource, this ignores falling and clamps amount to 1-8, whereas the game sets a
     * FALLING flag and rejects levels outside 1-8.
     */
    public FluidState getFlowing(int amount, boolean falling) {
        return flowing.flowingStates[Math.max(1, Math.min(8, amount)) - 1];
    }

    @Override
    public boolean isSame(Fluid other) {
        return other instanceof FlowingFluid fluid && fluid.source == source;
    }
}
