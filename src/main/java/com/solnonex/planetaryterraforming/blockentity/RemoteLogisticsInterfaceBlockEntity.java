/*
 * Lets a workshop machine interface work with a habitat controller that can be far away, using the
 * controller position, network key and dimension copied from a bound link card. link() stores
 * these only after checking them against the live controller, and controller() checks them again
 * on every call, so a stored link can go inactive without being erased. A private battery accepts
 * energy from outside and is drained 10 FE at a time by chargeActiveOperation(). Link data and
 * stored energy are saved to NBT and restored on load.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.item.LogisticsNetworkLinkCard;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.EnergyStorage;

public final class RemoteLogisticsInterfaceBlockEntity extends WorkshopMachineInterfaceBlockEntity {
    private static final int CAPACITY = 20_000;
    private static final int MAX_INPUT = 1_000;
    /**
     * Holds up to 20,000 FE and accepts at most 1,000 per receive call; nothing can pull energy
     * out.
     */
    private final InputOnlyBattery battery = new InputOnlyBattery();
    /**
     * Empty strings mean unlinked; linked() needs both dimension and network key to be set.
     */
    private String dimension = "";
    private String networkKey = "";
    /**
     * BlockPos packed with asLong(), decoded with BlockPos.of().
     */
    private long ownerPosition;

    public RemoteLogisticsInterfaceBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.REMOTE_LOGISTICS_INTERFACE_BLOCK_ENTITY.get(), pos, state);
    }

    @Override public boolean isRemote() { return true; }
    @Override public int remoteEnergy() { return battery.getEnergyStored(); }
    /**
     * Valid only when the linked controller resolves and at least 10 FE is stored.
     */
    @Override public boolean isValidWorkshop() { return controller() != null && hasTransferPower(); }

    public EnergyStorage battery() { return battery; }

    public boolean linked() {
        return !networkKey.isEmpty() && !dimension.isEmpty();
    }

    /**
     * A new card is refused while requested() is above zero, so an operation already under way
     * keeps its current link.
     */
    public boolean link(ItemStack card) {
        if (requested() > 0) return false;
        CompoundTag data = LogisticsNetworkLinkCard.read(card);
        if (!LogisticsNetworkLinkCard.isBound(card) || !(level instanceof ServerLevel server) || !dimensionOf(server).equals(data.getString("Dimension"))) return false;
        BlockPos pos = BlockPos.of(data.getLong("Controller"));
        // The controller's chunk must be loaded, and the controller's network key must match the
        // card and it must have at least one logistics module; otherwise nothing is stored.
        if (!server.hasChunkAt(pos) || !(server.getBlockEntity(pos) instanceof HabitatControllerBlockEntity controller) || !controller.remoteLogisticsNetworkKey().equals(data.getString("Network")) || controller.getInstalledLogisticsModuleCount() <= 0) return false;
        dimension = data.getString("Dimension");
        networkKey = data.getString("Network");
        ownerPosition = pos.asLong();
        setChanged();
        return true;
    }

    @Override
    public HabitatControllerBlockEntity controller() {
        // Returns null on the client, when unlinked, from another dimension or when the controller
        // chunk is unloaded, so callers must handle null.
        if (!(level instanceof ServerLevel server) || !linked() || !dimensionOf(server).equals(dimension) || !server.hasChunkAt(BlockPos.of(ownerPosition))) return null;
        // The key and module count are checked again here, so changing the controller's key or
        // removing its last module cuts the link off while the stored fields stay the same.
        return server.getBlockEntity(BlockPos.of(ownerPosition)) instanceof HabitatControllerBlockEntity controller && controller.remoteLogisticsNetworkKey().equals(networkKey) && controller.getInstalledLogisticsModuleCount() > 0 ? controller : null;
    }

    /**
     * Matches the 10 FE taken by chargeActiveOperation().
     */
    @Override protected boolean hasTransferPower() { return battery.getEnergyStored() >= 10; }

    @Override
    protected void chargeActiveOperation() {
        battery.spend(10);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("RemoteDimension", dimension); tag.putString("RemoteNetwork", networkKey); tag.putLong("RemoteController", ownerPosition); tag.putInt("RemoteFE", battery.getEnergyStored());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        dimension = tag.getString("RemoteDimension"); networkKey = tag.getString("RemoteNetwork"); ownerPosition = tag.getLong("RemoteController");
        // Clamps the saved energy to 0..CAPACITY, so a stored 25,000 loads as 20,000 and a
        // negative value as 0.
        battery.deserializeNBT(registries, IntTag.valueOf(Math.max(0, Math.min(CAPACITY, tag.getInt("RemoteFE")))));
    }

    private static String dimensionOf(ServerLevel level) { return level.dimension().location().toString(); }

    // Accepts energy from outside but never lets it be extracted; only spend() drains it.
    private final class InputOnlyBattery extends EnergyStorage {
        InputOnlyBattery() { super(CAPACITY, MAX_INPUT, 0); }
        /**
         * Marks the block entity dirty only for real, non-simulated transfers that moved energy.
         */
        @Override public int receiveEnergy(int amount, boolean simulate) { int moved = super.receiveEnergy(amount, simulate); if (moved > 0 && !simulate) setChanged(); return moved; }
        /**
         * When too little energy is stored nothing is taken; with 7 FE stored, spend(10) returns
         * false and leaves 7.
         */
        boolean spend(int amount) { if (energy < amount) return false; energy -= amount; setChanged(); return true; }
    }
}
