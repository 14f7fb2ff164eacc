/*
 * Runs an end gateway that is first deployed and then operated. While nothing is built, blueprint
 * materials go into a nine-slot inventory, and requestDeploy consumes one full set. The server
 * tick then places one blueprint block every other tick, pausing on unloaded chunks or
 * obstructions, and finishDeployment swaps the block for a controller, carrying inventory and
 * energy across. The controller fills an input-only energy buffer, and requestActivate spends part
 * of a full charge to fill the opening with portal blocks. The tick then drains upkeep, and
 * teleport sends nearby players to the End spawn.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.EndGatewayControllerBlock;
import com.solnonex.planetaryterraforming.gateway.EndGatewayBlueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.EndPlatformFeature;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * One block entity type serves both the deployer and the controller block states, told apart by
 * the current block state. The flags move from building to built, and active is only set once
 * built.
 */
public final class EndGatewayControllerBlockEntity extends BlockEntity {
    public static final int CAPACITY = 1_000_000;
    /**
     * Equal to CAPACITY, so activation needs a completely full buffer. After OPEN_COST is spent,
     * 750,000 FE remain, which lasts 18,750 ticks at ACTIVE_FE_PER_TICK with no further input.
     */
    public static final int REQUIRED_CHARGE = 1_000_000;
    public static final int OPEN_COST = 250_000;
    public static final int ACTIVE_FE_PER_TICK = 40;
    /**
     * Receive limit per call for the energy storage, whose extract limit is zero.
     */
    public static final int MAX_INPUT = 4000;
    public static final int BUTTON_DEPLOY = 1;
    public static final int BUTTON_ACTIVATE = 2;
    public static final int BUTTON_DEACTIVATE = 3;
    /**
     * Matches the six indices the ContainerData below answers; any other index reads as 0.
     */
    public static final int DATA_SIZE = 6;
    /**
     * Placement runs on ticks where tickCount is a multiple of this, so the build places one block
     * every two server ticks.
     */
    private static final int BUILD_INTERVAL = 2;

    /**
     * Only blueprint materials are valid, and onContentsChanged marks the block entity dirty so
     * inventory changes get saved.
     */
    private final ItemStackHandler inventory =
            new ItemStackHandler(9) {
                @Override
                public boolean isItemValid(int slot, ItemStack stack) {
                    return EndGatewayBlueprint.isMaterial(stack);
                }

                @Override
                protected void onContentsChanged(int slot) {
                    setChanged();
                }
            };
    /**
     * Wrapper returned by getItemHandler. An insert hands the whole stack back once building has
     * started or finished, or when the block is neither deployer nor controller; otherwise it goes
     * to the real inventory.
     */
    private final IItemHandler externalInput = new IItemHandler() {
        @Override public int getSlots() { return inventory.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) { return inventory.getStackInSlot(slot); }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (!canAcceptConstructionMaterials() || !EndGatewayBlueprint.isMaterial(stack)) {
                return stack;
            }
            return inventory.insertItem(slot, stack, simulate);
        }

        // The Deployer/Controller inventory is construction input, not an item buffer.
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }

        @Override public int getSlotLimit(int slot) { return inventory.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return EndGatewayBlueprint.isMaterial(stack);
        }
    };
    private final GatewayEnergyStorage energy = new GatewayEnergyStorage();
    private int buildIndex;
    private boolean building;
    private boolean built;
    private boolean active;
    private String status = "Supply materials, then deploy";
    private int tickCount;

    /**
     * Energy is split into low and high 16-bit halves because container data slots sync as 16-bit
     * values. For 1,000,000 FE, index 0 is 16960 and index 1 is 15, and 15 * 65536 + 16960
     * recombines them. Index 4 encodes 0 idle, 1 building, 2 built, 3 active, and writes through
     * set are ignored.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> energy.getEnergyStored() & 0xffff;
                case 1 -> energy.getEnergyStored() >>> 16;
                case 2 -> CAPACITY & 0xffff;
                case 3 -> CAPACITY >>> 16;
                case 4 -> built ? (active ? 3 : 2) : (building ? 1 : 0);
                case 5 -> buildIndex;
                default -> 0;
            };
        }

        @Override public void set(int index, int value) { }
        @Override public int getCount() { return DATA_SIZE; }
    };

    public EndGatewayControllerBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.END_GATEWAY_CONTROLLER_BLOCK_ENTITY.get(), pos, state);
    }

    public boolean isBuildingOrBuilt() {
        return building || built;
    }

    public boolean isBuilding() {
        return building;
    }

    /**
     * Also gates the external insert path, so materials are accepted only before deployment
     * starts.
     */
    public boolean canAcceptConstructionMaterials() {
        return !building && !built && (isDeployer() || isController());
    }

    public IItemHandler getItemHandler() {
        return externalInput;
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    public IEnergyStorage getEnergyStorage() {
        return energy;
    }

    public ContainerData getMenuData() {
        return data;
    }

    private Direction facing() {
        return getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
    }

    private boolean isDeployer() {
        return getBlockState().is(PlanetaryTerraforming.END_GATEWAY_DEPLOYER.get());
    }

    private boolean isController() {
        return getBlockState().is(PlanetaryTerraforming.END_GATEWAY_CONTROLLER.get());
    }

    /**
     * Valid only while this exact block entity still sits at its position and the player is within
     * 8 blocks of the block centre (64 is the squared distance).
     */
    public boolean stillValid(Player player) {
        return !isRemoved() && level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getX() + .5, worldPosition.getY() + .5,
                worldPosition.getZ() + .5) <= 64;
    }

    /**
     * Picks one message by priority: active, then building, then a built controller, then missing
     * materials. A stored "Frame damaged" status overrides READY. The fallback shows the stored
     * status only when nothing is missing, so a site obstruction message appears once materials
     * are complete.
     */
    public String status() {
        if (active) {
            return "ACTIVE | " + energy.getEnergyStored() + " FE | -" + ACTIVE_FE_PER_TICK + " FE/t";
        }
        if (building) {
            return "Building " + buildIndex + "/126";
        }
        if (isController() && built) {
            return status.startsWith("Frame damaged") ? status
                    : "READY | " + energy.getEnergyStored() + "/1,000,000 FE";
        }
        String missing = EndGatewayBlueprint.missing(inventory);
        return missing.isEmpty() ? status : "Need " + missing;
    }

    /**
     * Fails silently on a stale menu, on the client, on another block, or once building or built.
     * Missing materials are reported before the site is checked, and nothing is consumed unless
     * both checks pass.
     */
    public boolean requestDeploy(ServerPlayer player) {
        if (!stillValid(player) || !(level instanceof ServerLevel server)
                || (!isDeployer() && !isController()) || building || built) {
            return false;
        }
        String missing = EndGatewayBlueprint.missing(inventory);
        if (!missing.isEmpty()) {
            message(player, "Missing: " + missing);
            return false;
        }
        String obstruction = EndGatewayBlueprint.checkSite(server, worldPosition, facing(), 0);
        if (!obstruction.isEmpty()) {
            message(player, obstruction);
            // Stored so that status() keeps showing the obstruction after the chat message.
            status = obstruction;
            return false;
        }
        // Consume one full set of materials and start deployment.
        EndGatewayBlueprint.consume(inventory);
        building = true;
        // Starts from the first blueprint step; the tick advances this only after a successful
        // setBlock.
        buildIndex = 0;
        status = "Deploying";
        setChanged();
        return true;
    }

    /**
     * Requires, in this order, a built controller that is idle, a full 1,000,000 FE charge, an
     * intact frame, a clear opening and an End level on the server. Only after all of these pass
     * is OPEN_COST spent and the portal placed.
     */
    public boolean requestActivate(ServerPlayer player) {
        if (!stillValid(player) || !(level instanceof ServerLevel server)
                || !isController() || !built || building || active) {
            return false;
        }
        if (energy.getEnergyStored() < REQUIRED_CHARGE) {
            message(player, "Charge the gateway to 1,000,000 FE first");
            return false;
        }
        if (!EndGatewayBlueprint.frameIntact(server, worldPosition, facing())) {
            message(player, "Repair the gateway frame before activating");
            return false;
        }
        // An opening cell passes if it is air, already a portal block, or a replaceable block
        // without fluid; water fails even though it is replaceable.
        for (BlockPos cell : EndGatewayBlueprint.aperture(worldPosition, facing())) {
            BlockState state = server.getBlockState(cell);
            if (!state.isAir()
                    && !state.is(PlanetaryTerraforming.END_GATEWAY_PORTAL.get())
                    && (!state.canBeReplaced() || !state.getFluidState().isEmpty())) {
                message(player, "Clear the gateway opening");
                return false;
            }
        }
        if (server.getServer().getLevel(Level.END) == null) {
            message(player, "The End dimension is not available in this world");
            return false;
        }
        // From a full charge this leaves 750,000 FE.
        energyInternalConsume(OPEN_COST);
        active = true;
        setPortalBlocks(server, true);
        setChanged();
        return true;
    }

    /**
     * Drains through consumeInternal because the storage's own extract limit is zero, and marks
     * the block entity dirty.
     */
    private void energyInternalConsume(int amount) {
        energy.consumeInternal(amount);
        setChanged();
    }

    private void message(ServerPlayer player, String text) {
        player.displayClientMessage(Component.literal(text), false);
    }

    /**
     * Needs no controller check: an active gateway and a player who still passes stillValid are
     * enough.
     */
    public boolean requestDeactivate(ServerPlayer player) {
        if (!stillValid(player) || !active || !(level instanceof ServerLevel server)) {
            return false;
        }
        deactivate(server);
        return true;
    }

    private void deactivate(ServerLevel server) {
        active = false;
        setPortalBlocks(server, false);
        setChanged();
    }

    /**
     * Cells in unloaded chunks are skipped, so this pass leaves them unchanged even though the
     * active flag has already changed.
     */
    private void setPortalBlocks(ServerLevel server, boolean enabled) {
        for (BlockPos cell : EndGatewayBlueprint.aperture(worldPosition, facing())) {
            if (!server.hasChunkAt(cell)) {
                continue;
            }
            BlockState current = server.getBlockState(cell);
            if (enabled) {
                // Fill only empty cells or replaceable cells without fluid.
                if (current.isAir()
                        || (current.canBeReplaced() && current.getFluidState().isEmpty())) {
                    server.setBlock(cell, PlanetaryTerraforming.END_GATEWAY_PORTAL.get()
                            .defaultBlockState(), Block.UPDATE_ALL);
                }
            } else if (current.is(PlanetaryTerraforming.END_GATEWAY_PORTAL.get())) {
                // Only portal blocks are removed; other blocks in the opening stay.
                server.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Runs three stages in order: one build step on even ticks while building, a frame check every
     * 20 ticks once built, and the upkeep drain while active. tickCount is not saved, so these
     * intervals restart their phase after a load.
     */
    public static void tick(Level level, BlockPos pos, BlockState state,
                            EndGatewayControllerBlockEntity gateway) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        gateway.tickCount++;
        if (gateway.building && gateway.tickCount % BUILD_INTERVAL == 0) {
            var steps = EndGatewayBlueprint.placements(pos, gateway.facing());
            // Running past the placement list finishes deployment and skips the rest of this tick.
            if (gateway.buildIndex >= steps.size()) {
                gateway.finishDeployment(server);
                return;
            }
            EndGatewayBlueprint.Placement step = steps.get(gateway.buildIndex);
            // An unloaded target stalls the build without advancing buildIndex, and the same step
            // is retried on the next build tick.
            if (!server.hasChunkAt(step.pos())) {
                return;
            }
            BlockState old = server.getBlockState(step.pos());
            // By operator precedence this stops on a solid non-replaceable block or on any fluid,
            // even in a replaceable cell; the step stays pending until the cell is cleared.
            if (!old.isAir() && !old.canBeReplaced()
                    || !old.getFluidState().isEmpty()) {
                gateway.status = "Clear "
                        + step.pos().toShortString() + " to resume construction";
                return;
            }
            // buildIndex advances only when the world actually accepted the block.
            if (server.setBlock(step.pos(), step.state(), Block.UPDATE_ALL)) {
                gateway.buildIndex++;
                gateway.setChanged();
            }
        }

        // A damaged frame shuts the portal down. An intact frame resets status, which also clears
        // an earlier damage or obstruction message.
        if (gateway.built && gateway.tickCount % 20 == 0
                && !EndGatewayBlueprint.frameIntact(server, pos, gateway.facing())) {
            if (gateway.active) {
                gateway.deactivate(server);
            }
            gateway.status = "Frame damaged; repair before activation";
        } else if (gateway.built && gateway.tickCount % 20 == 0) {
            gateway.status = "Structure complete";
        }

        // With less than one tick of upkeep stored, the portal turns off instead of draining the
        // rest.
        if (gateway.active) {
            if (gateway.energy.getEnergyStored() < ACTIVE_FE_PER_TICK) {
                gateway.deactivate(server);
            } else {
                gateway.energyInternalConsume(ACTIVE_FE_PER_TICK);
            }
        }
    }

    /**
     * Snapshots copies of the inventory and the stored energy before replacing the block, because
     * turning a deployer into the controller block can put a different block entity at this
     * position. The snapshot is then written onto whichever controller block entity is there
     * afterwards.
     */
    private void finishDeployment(ServerLevel server) {
        Direction front = facing();
        ItemStack[] remaining = new ItemStack[inventory.getSlots()];
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            remaining[slot] = inventory.getStackInSlot(slot).copy();
        }
        int storedEnergy = energy.getEnergyStored();
        building = false;
        built = true;
        active = false;
        // Progress is pinned at 126, the same total that status() shows and loadAdditional clamps
        // to.
        buildIndex = 126;
        status = "Structure complete";
        server.setBlock(worldPosition, PlanetaryTerraforming.END_GATEWAY_CONTROLLER.get()
                .defaultBlockState().setValue(EndGatewayControllerBlock.FACING, front),
                Block.UPDATE_ALL);
        if (server.getBlockEntity(worldPosition)
                instanceof EndGatewayControllerBlockEntity controller) {
            controller.building = false;
            controller.built = true;
            controller.active = false;
            controller.buildIndex = 126;
            controller.status = status;
            controller.energy.restore(storedEnergy);
            // If this same instance survived the block change, its inventory already holds the
            // items and is not rewritten.
            if (controller != this) {
                for (int slot = 0; slot < remaining.length; slot++) {
                    controller.inventory.setStackInSlot(slot, remaining[slot]);
                }
            }
            controller.setChanged();
        }
    }

    /**
     * True only for a portal block inside this gateway's opening while it is active and built, has
     * at least one tick of upkeep, and has an intact frame. The frame is rescanned on every call.
     */
    public boolean isActivePortalCell(BlockPos cell) {
        return active && built && energy.getEnergyStored() >= ACTIVE_FE_PER_TICK
                && level instanceof ServerLevel server
                && server.getBlockState(cell).is(PlanetaryTerraforming.END_GATEWAY_PORTAL.get())
                && EndGatewayBlueprint.aperture(worldPosition, facing()).contains(cell)
                && EndGatewayBlueprint.frameIntact(server, worldPosition, facing());
    }

    /**
     * Requires an active gateway, a player within 7 blocks of the portal centre, and an End level
     * on the server.
     */
    public void teleport(ServerPlayer player) {
        if (!active) {
            return;
        }
        if (!(level instanceof ServerLevel server) || !stillNearPortal(player)) {
            return;
        }
        ServerLevel end = server.getServer().getLevel(Level.END);
        if (end == null) {
            return;
        }
        BlockPos landing = ServerLevel.END_SPAWN_POINT;
        // Loads the landing chunk so the platform checks below read real blocks.
        end.getChunkAt(landing);
        // The landing counts as valid only with obsidian two below the spawn point and air both
        // one below it and at the spawn point itself.
        if (!end.getBlockState(landing.below(2)).is(Blocks.OBSIDIAN)
                || !end.getBlockState(landing.below()).isAir()
                || !end.getBlockState(landing).isAir()) {
            // Rebuild the obsidian landing platform if it is missing or obstructed.
            EndPlatformFeature.createEndPlatform(end, landing.below(), false);
        }
        player.setPortalCooldown();
        // Y is one below the spawn point, placing the player in the air gap directly above the
        // obsidian at below(2). The portal cooldown is set on the player first.
        player.teleportTo(end, landing.getX() + .5, landing.getY() - 1, landing.getZ() + .5,
                player.getYRot(), player.getXRot());
    }

    /**
     * Squared-distance test against 49, which means within 7 blocks of the middle of the portal
     * centre block.
     */
    private boolean stillNearPortal(ServerPlayer player) {
        BlockPos center = EndGatewayBlueprint.portalCenter(worldPosition, facing());
        return player.distanceToSqr(center.getX() + .5, center.getY() + .5, center.getZ() + .5)
                <= 7 * 7;
    }

    /**
     * Deactivates first so the portal blocks are removed, then drops every inventory stack at the
     * block centre; extracting up to the slot limit empties each slot.
     */
    public void onControllerRemoved() {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        if (active) {
            deactivate(server);
        }
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.extractItem(slot, inventory.getSlotLimit(slot), false);
            if (!stack.isEmpty()) {
                Containers.dropItemStack(server, worldPosition.getX() + .5,
                        worldPosition.getY() + .5, worldPosition.getZ() + .5, stack);
            }
        }
    }

    /**
     * status and tickCount are not saved; status() and the periodic frame check in the tick
     * rebuild the status.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", inventory.serializeNBT(registries));
        tag.putInt("Energy", energy.getEnergyStored());
        tag.putInt("BuildIndex", buildIndex);
        tag.putBoolean("Building", building);
        tag.putBoolean("Built", built);
        tag.putBoolean("Active", active);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Items")) {
            inventory.deserializeNBT(registries, tag.getCompound("Items"));
        }
        // Missing keys read as 0 or false. restore clamps energy to 0..CAPACITY, and buildIndex is
        // bounded to 0..126.
        energy.restore(tag.getInt("Energy"));
        buildIndex = Math.max(0, Math.min(126,
                tag.getInt("BuildIndex")));
        building = tag.getBoolean("Building");
        built = tag.getBoolean("Built");
        active = tag.getBoolean("Active");
    }

    /**
     * Receive-only buffer: maxExtract is zero and canExtract is false, so outside callers can only
     * add energy, and the gateway removes it through consumeInternal.
     */
    private final class GatewayEnergyStorage extends EnergyStorage {
        GatewayEnergyStorage() {
            super(CAPACITY, MAX_INPUT, 0);
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            int accepted = super.receiveEnergy(maxReceive, simulate);
            // Marks dirty only for real, non-simulated transfers.
            if (accepted > 0 && !simulate) {
                setChanged();
            }
            return accepted;
        }

        @Override public boolean canExtract() { return false; }

        /**
         * Clamps at zero and treats a negative amount as zero; consuming 40 with 30 stored leaves
         * 0.
         */
        void consumeInternal(int amount) {
            energy = Math.max(0, energy - Math.max(0, amount));
        }

        /**
         * Clamps into 0..capacity, so restoring 2,000,000 yields 1,000,000.
         */
        void restore(int amount) {
            energy = Math.max(0, Math.min(capacity, amount));
        }
    }
}
