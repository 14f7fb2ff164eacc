/*
 * Drives a placed module deployer from waiting, through building, to a finished room, one server
 * tick at a time. While idle it asks the life-support runtime for a controller whose attachment
 * port touches the deployer. On a periodic rescan it validates the target room area, then clears
 * the interior and records the controller and port in packed fields. While deploying it places one
 * subclass-supplied placement per tick, then asks the controller to install the room and replaces
 * the deployer with air. The recorded target and buildIndex also decide which generated blocks
 * this entity claims and removes, and all of this state is kept in NBT.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.habitat.DeploymentClearanceHighlights;
import com.solnonex.planetaryterraforming.habitat.HabitatExpansionBlueprint;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.habitat.HabitatPrefabOwner;
import com.solnonex.planetaryterraforming.habitat.HabitatRoomType;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractHabitatModuleDeployerBlockEntity extends BlockEntity implements HabitatPrefabOwner {
    /**
     * The first validation happens when ageTicks reaches 20; after that, validation repeats on
     * each multiple of RESCAN_INTERVAL_TICKS.
     */
    private static final int START_DELAY_TICKS = 20;
    private static final int RESCAN_INTERVAL_TICKS = 40;

    private int ageTicks = 0;
    protected int buildIndex = 0;
    private boolean deploying = false;
    private boolean complete = false;
    private String waitingReason = "Looking for habitat attachment port";
    /**
     * Long.MIN_VALUE marks "no target recorded" for both packed positions; getSavedTarget returns
     * null while either still holds it.
     */
    private long controllerPosPacked = Long.MIN_VALUE;
    private long childCenterPacked = Long.MIN_VALUE;
    private int childFront2D = 0;
    private int attachmentKind = -1;
    private int parentRoomId = 0;
    private int portOrdinal = -1;
    /**
     * Positions handed back through releaseGeneratedBlock; they are never claimed as generated and
     * are passed to both room install and structure removal.
     */
    protected final Set<Long> releasedPrefabPositions = new HashSet<>();

    protected AbstractHabitatModuleDeployerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super((BlockEntityType<AbstractHabitatModuleDeployerBlockEntity>) type, pos, state);
    }

    protected abstract HabitatRoomType roomType();
    protected abstract String roomLabel();
    protected abstract int placementCount(BlockPos childCenter, Direction childFront);
    protected abstract void placePlacement(Level level, BlockPos childCenter, Direction childFront, int index);
    protected abstract boolean isBuiltPrefabPosition(BlockPos childCenter, Direction childFront, BlockPos pos, int placementCount);
    protected abstract void removeBuiltStructure(Level level, BlockPos childCenter, Direction childFront, int placementCount, Set<Long> releasedPrefabPositions);

    protected HabitatExpansionBlueprint.Validation validateTarget(Level level, BlockPos childCenter, Direction childFront, BlockPos deployerPos) {
        return HabitatExpansionBlueprint.validateRoomArea(level, childCenter, childFront, deployerPos);
    }

    protected void clearTargetInterior(Level level, BlockPos childCenter, Direction childFront, BlockPos deployerPos) {
        HabitatExpansionBlueprint.clearReplaceableInteriorAt(level, childCenter, childFront, deployerPos);
    }

    protected void afterInstall(Level level, BlockPos childCenter, Direction childFront, HabitatControllerBlockEntity controller) {
    }

    protected final void tickModule(Level level, BlockPos deployerPos) {
        // Nothing runs on the client, and a completed deployer stops counting ticks.
        if (level.isClientSide || complete) return;
        ageTicks++;
        if (!deploying) {
            if (!(level instanceof ServerLevel serverLevel)) return;
            HabitatControllerBlockEntity controller = HabitatLifeSupportRuntime.findControllerForAttachmentPosition(serverLevel, deployerPos);
            if (controller == null) {
                // Losing the controller resets progress and forgets the recorded target, so a
                // later attachment starts again from the first placement.
                buildIndex = 0;
                waitingReason = "Place against either side of a free habitat attachment port";
                clearSavedTarget();
                setChanged();
                return;
            }
            HabitatControllerBlockEntity.AttachmentTarget target = controller.findAttachmentTarget(level, deployerPos);
            if (target == null) {
                buildIndex = 0;
                waitingReason = "That habitat port is not available";
                clearSavedTarget();
                setChanged();
                return;
            }
            // Clearance markers are shown at tick 20 and then on each multiple of 30, for example
            // at ticks 20, 30, 60 and 90.
            if (ageTicks == START_DELAY_TICKS || ageTicks % 30 == 0) {
                DeploymentClearanceHighlights.module(
                        serverLevel,
                        deployerPos,
                        target.childCenter(),
                        target.childFront(),
                        roomType() == HabitatRoomType.AIRLOCK
                );
            }
            // Validation runs only at tick 20 and on multiples of 40 after that (20, 40, 80,
            // 120...). Every other tick returns here, after the controller and port lookups.
            if (ageTicks < START_DELAY_TICKS || (ageTicks % RESCAN_INTERVAL_TICKS != 0 && ageTicks != START_DELAY_TICKS)) return;
            HabitatExpansionBlueprint.Validation validation = validateTarget(level, target.childCenter(), target.childFront(), deployerPos);
            if (!validation.valid()) {
                // A failed validation records no target, so the deployer stays idle and tries
                // again at the next rescan.
                waitingReason = validation.message();
                setChanged();
                return;
            }
            // The interior is cleared only after validation passes, and the target is recorded
            // before deploying is set, so the code below can read it back in this same tick.
            clearTargetInterior(level, target.childCenter(), target.childFront(), deployerPos);
            saveTarget(controller, target);
            deploying = true;
            waitingReason = "Deploying " + roomLabel();
            setChanged();
        }

        // Control falls through from the idle branch, so the first placement happens in the tick
        // that deployment starts. The target is re-read from the packed fields on every tick, and
        // a missing controller block entity drops back to idle.
        SavedTarget saved = getSavedTarget();
        if (saved == null) {
            deploying = false;
            waitingReason = "Habitat Controller unavailable";
            setChanged();
            return;
        }

        // One placement per tick: with 120 placements, ticks place indices 0 to 119, and the
        // following tick attempts the install.
        int total = placementCount(saved.childCenter(), saved.childFront());
        if (buildIndex < total) {
            placePlacement(level, saved.childCenter(), saved.childFront(), buildIndex);
            buildIndex++;
            // The chunk is flagged for saving only on every tenth placement.
            if (buildIndex % 10 == 0) setChanged();
            return;
        }

        // The attachment target is rebuilt from the saved kind, room id and port ordinal, not
        // looked up again from the deployer position.
        HabitatControllerBlockEntity.AttachmentTarget target = saved.controller().restoreAttachmentTarget(
                attachmentKind,
                parentRoomId,
                portOrdinal,
                saved.childCenter(),
                saved.childFront()
        );
        // On refusal the entity stays in the deploying state with buildIndex equal to total, so
        // each later tick retries only the install.
        if (!saved.controller().installRoom(level, target, roomType(), releasedPrefabPositions)) {
            waitingReason = "Attachment port became occupied";
            setChanged();
            return;
        }

        // complete is set and flagged before the deployer block is replaced with air. afterInstall
        // then runs using the target fetched at the start of this tick.
        complete = true;
        setChanged();
        level.setBlock(deployerPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        afterInstall(level, saved.childCenter(), saved.childFront(), saved.controller());
    }

    private void saveTarget(HabitatControllerBlockEntity controller, HabitatControllerBlockEntity.AttachmentTarget target) {
        controllerPosPacked = controller.getBlockPos().asLong();
        childCenterPacked = target.childCenter().asLong();
        childFront2D = target.childFront().get2DDataValue();
        attachmentKind = target.attachmentKind();
        parentRoomId = target.parentRoomId();
        portOrdinal = target.portOrdinal();
    }

    private void clearSavedTarget() {
        controllerPosPacked = Long.MIN_VALUE;
        childCenterPacked = Long.MIN_VALUE;
        attachmentKind = -1;
        parentRoomId = 0;
        portOrdinal = -1;
    }

    private SavedTarget getSavedTarget() {
        // Returns null when the level is absent, when any packed or index field still holds its
        // "none" value, or when the block at the saved controller position is no longer a
        // controller.
        if (level == null || controllerPosPacked == Long.MIN_VALUE || childCenterPacked == Long.MIN_VALUE || attachmentKind < 0 || portOrdinal < 0) return null;
        if (!(level.getBlockEntity(BlockPos.of(controllerPosPacked)) instanceof HabitatControllerBlockEntity controller)) return null;
        return new SavedTarget(controller, BlockPos.of(childCenterPacked), Direction.from2DDataValue(childFront2D));
    }

    @Override
    public boolean ownsGeneratedBlock(BlockPos pos) {
        // Released positions are never claimed. Any other position counts only if it lies within
        // the first buildIndex placements, so a half-built room claims only what was actually
        // placed.
        if (releasedPrefabPositions.contains(pos.asLong())) return false;
        SavedTarget saved = getSavedTarget();
        return saved != null && isBuiltPrefabPosition(saved.childCenter(), saved.childFront(), pos, buildIndex);
    }

    @Override
    public void releaseGeneratedBlock(BlockPos pos) {
        // Set.add returns false for a duplicate, so only a new release marks the entity dirty.
        if (releasedPrefabPositions.add(pos.asLong())) setChanged();
    }

    @Override
    public void removeGeneratedStructure(Level level) {
        SavedTarget saved = getSavedTarget();
        if (saved != null) {
            // buildIndex is passed as the placement count, so removal covers only the placements
            // already made and skips the released positions.
            removeBuiltStructure(level, saved.childCenter(), saved.childFront(), buildIndex, releasedPrefabPositions);
        }
    }

    public String getStatusText() {
        if (complete) return roomLabel() + ": complete";
        if (!deploying) return roomLabel() + ": waiting - " + waitingReason + ". Red markers: obstacles; amber: foundation issues.";
        SavedTarget saved = getSavedTarget();
        if (saved == null) return roomLabel() + ": locating controller";
        int total = placementCount(saved.childCenter(), saved.childFront());
        // For example, 45 of 120 placed gives 4500 / 120 = 37.5, which rounds to 38%. The result
        // is capped at 100, and a total of zero or less shows 0%.
        int percent = total <= 0 ? 0 : Math.min(100, (int) Math.round(buildIndex * 100.0 / total));
        return roomLabel() + ": deploying " + percent + "%";
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("AgeTicks", ageTicks);
        tag.putInt("BuildIndex", buildIndex);
        tag.putBoolean("Deploying", deploying);
        tag.putBoolean("Complete", complete);
        tag.putString("WaitingReason", waitingReason);
        tag.putLong("ControllerPos", controllerPosPacked);
        tag.putLong("ChildCenter", childCenterPacked);
        tag.putInt("ChildFront2D", childFront2D);
        tag.putInt("AttachmentKind", attachmentKind);
        tag.putInt("ParentRoomId", parentRoomId);
        tag.putInt("PortOrdinal", portOrdinal);
        tag.putLongArray("ReleasedPrefabPositions", releasedPrefabPositions.stream().mapToLong(Long::longValue).toArray());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys read as 0 or false; negative counters are clamped to zero.
        ageTicks = Math.max(0, tag.getInt("AgeTicks"));
        buildIndex = Math.max(0, tag.getInt("BuildIndex"));
        deploying = tag.getBoolean("Deploying");
        complete = tag.getBoolean("Complete");
        if (tag.contains("WaitingReason")) waitingReason = tag.getString("WaitingReason");
        // Absent target keys restore the "none" values, so a save without a recorded target loads
        // as idle with no target.
        controllerPosPacked = tag.contains("ControllerPos") ? tag.getLong("ControllerPos") : Long.MIN_VALUE;
        childCenterPacked = tag.contains("ChildCenter") ? tag.getLong("ChildCenter") : Long.MIN_VALUE;
        childFront2D = tag.getInt("ChildFront2D");
        attachmentKind = tag.contains("AttachmentKind") ? tag.getInt("AttachmentKind") : -1;
        parentRoomId = tag.getInt("ParentRoomId");
        portOrdinal = tag.contains("PortOrdinal") ? tag.getInt("PortOrdinal") : -1;
        releasedPrefabPositions.clear();
        for (long packed : tag.getLongArray("ReleasedPrefabPositions")) releasedPrefabPositions.add(packed);
    }

    /**
     * The live controller block entity plus the decoded child centre and facing, rebuilt on each
     * call to getSavedTarget.
     */
    private record SavedTarget(HabitatControllerBlockEntity controller, BlockPos childCenter, Direction childFront) {
    }
}
