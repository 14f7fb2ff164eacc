package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.HabitatLogisticsPortBlock;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.habitat.HabitatLogisticsNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Wall port into the habitat's logistics storage, seen by pipes and hoppers as one slot. An INPUT
 * port stores whatever is inserted; an OUTPUT port offers the stock matching its filter (any item
 * while no filter is set), never dipping into the logistics reserve or the life-support hold.
 */
public class HabitatLogisticsPortBlockEntity extends BlockEntity {
    private ItemStack filter = ItemStack.EMPTY;

    private final IItemHandler storageView = new IItemHandler() {
        @Override public int getSlots() { return 1; }

        @Override public ItemStack getStackInSlot(int slot) {
            // An output port shows what one extraction would give; an input port always looks empty.
            return isOutput() ? extractItem(slot, 64, true) : ItemStack.EMPTY;
        }

        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            HabitatControllerBlockEntity controller = controller();
            return isOutput() || controller == null ? stack
                    : HabitatLogisticsNetwork.insertAny((ServerLevel) level, controller, stack, simulate);
        }

        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            HabitatControllerBlockEntity controller = controller();
            return !isOutput() || controller == null ? ItemStack.EMPTY
                    : HabitatLogisticsNetwork.extractMatching((ServerLevel) level, controller, filter, amount, simulate);
        }

        @Override public int getSlotLimit(int slot) { return 64; }

        @Override public boolean isItemValid(int slot, ItemStack stack) { return !isOutput(); }
    };

    public HabitatLogisticsPortBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.HABITAT_LOGISTICS_PORT_BLOCK_ENTITY.get(), pos, state);
    }

    public IItemHandler getItemHandler() { return storageView; }

    /** The held stack is copied as a one-item sample; item and components must match. */
    public void setFilter(ItemStack stack) {
        filter = stack.copyWithCount(1);
        setChanged();
    }

    public void clearFilter() {
        filter = ItemStack.EMPTY;
        setChanged();
    }

    public String getStatusText() {
        HabitatControllerBlockEntity controller = controller();
        String link = controller == null ? "no habitat controller"
                : controller.hasActiveHabitatStorage() ? "logistics online" : "no logistics storage";
        if (!isOutput()) return "Logistics input port: " + link;
        String filterText = filter.isEmpty() ? "any item" : filter.getHoverName().getString()
                + (controller == null ? "" : " (" + HabitatLogisticsNetwork.countAvailableMatching(
                        (ServerLevel) level, controller, filter) + " available)");
        return "Logistics output port: " + link + " | filter " + filterText;
    }

    private boolean isOutput() {
        return ((HabitatLogisticsPortBlock) getBlockState().getBlock()).getMode() == HabitatLogisticsPortBlock.Mode.OUTPUT;
    }

    /** Null on the client and while no controller owns the port's position. */
    private HabitatControllerBlockEntity controller() {
        return level instanceof ServerLevel serverLevel
                ? HabitatLifeSupportRuntime.findControllerForNetworkPosition(serverLevel, worldPosition)
                : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!filter.isEmpty()) tag.put("Filter", filter.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        filter = tag.contains("Filter") ? ItemStack.parseOptional(registries, tag.getCompound("Filter")) : ItemStack.EMPTY;
    }
}
