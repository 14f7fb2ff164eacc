/*
 * Builds the starter habitat around this block in stages, then turns into a habitat controller.
 * After a 20-tick delay it checks the deployment area every 40 ticks and stores the failure
 * message until the check passes. It then clears the interior and places one blueprint placement
 * per tick, and buildIndex tracks progress. When every placement is done, the block becomes a
 * HABITAT_CONTROLLER that receives the released positions and prefab flags. Until then it keeps
 * the footprint protected from restoration and, as a prefab owner, claims the blocks built so far
 * unless they were released.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.HabitatControllerBlock;
import com.solnonex.planetaryterraforming.block.StarterHabitatDeployerBlock;
import com.solnonex.planetaryterraforming.habitat.DeploymentClearanceHighlights;
import com.solnonex.planetaryterraforming.habitat.HabitatBlueprint;
import com.solnonex.planetaryterraforming.habitat.HabitatPrefabOwner;
import com.solnonex.planetaryterraforming.restoration.HabitatRestorationProtection;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StarterHabitatDeployerBlockEntity extends BlockEntity implements HabitatPrefabOwner {
    private static final int START_DELAY_TICKS = 20;
    private static final int RESCAN_INTERVAL_TICKS = 40;

    /**
     * Counts server ticks while unfinished; the delay, the highlights and the rescans all depend
     * on it.
     */
    private int ageTicks = 0;
    /**
     * Number of placements already made, also the count passed to the ownership and removal
     * checks.
     */
    private int buildIndex = 0;
    private boolean deploying = false;
    private boolean complete = false;
    private String waitingReason = "Scanning deployment area";
    /**
     * Packed positions handed back by releaseGeneratedBlock(); they are never owned or removed
     * here and are passed on to the controller.
     */
    private final Set<Long> releasedPrefabPositions = new HashSet<>();

    public StarterHabitatDeployerBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.STARTER_HABITAT_DEPLOYER_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel serverLevel) {
            // The protected box is 11 blocks from the centre on each horizontal side, from 6 below
            // to 7 above; for a deployer at y=64 that covers y 58 to 71.
            int startRadius = 11;
            // Protect the habitat footprint, with extra margin below and above, from restoration.
            HabitatRestorationProtection.register(serverLevel, worldPosition, List.of(new HabitatRestorationProtection.Area(
                    worldPosition.getX() - startRadius,
                    worldPosition.getY() - 2 - 4,
                    worldPosition.getZ() - startRadius,
                    worldPosition.getX() + startRadius,
                    worldPosition.getY() + 5 + 2,
                    worldPosition.getZ() + startRadius)));
        }
    }

    public static void tick(Level level, BlockPos pos, BlockState state, StarterHabitatDeployerBlockEntity deployer) {
        if (level.isClientSide) return;
        if (deployer.complete) return;

        // Registers the same box again every 20 game ticks until the build is complete.
        if (level instanceof ServerLevel serverLevel && level.getGameTime() % 20L == 0L) {
            int startRadius = 11;
            HabitatRestorationProtection.register(serverLevel, pos, List.of(new HabitatRestorationProtection.Area(
                    pos.getX() - startRadius,
                    pos.getY() - 2 - 4,
                    pos.getZ() - startRadius,
                    pos.getX() + startRadius,
                    pos.getY() + 5 + 2,
                    pos.getZ() + startRadius)));
        }

        deployer.ageTicks++;
        Direction front = state.getValue(StarterHabitatDeployerBlock.FACING);

        if (!deployer.deploying) {
            // Clearance markers are drawn at tick 20 and at every multiple of 30, e.g. 30, 60, 90.
            if (level instanceof ServerLevel serverLevel && (deployer.ageTicks == START_DELAY_TICKS || deployer.ageTicks % 30 == 0)) {
                DeploymentClearanceHighlights.starter(serverLevel, pos, front);
            }
            if (deployer.ageTicks < START_DELAY_TICKS) return;
            // Validation runs at tick 20 and then at 40, 80, 120 and so on; other ticks return
            // early.
            if (deployer.ageTicks % RESCAN_INTERVAL_TICKS != 0 && deployer.ageTicks != START_DELAY_TICKS) return;

            HabitatBlueprint.Validation validation = HabitatBlueprint.validateDeploymentArea(level, pos, front);
            if (!validation.valid()) {
                // getStatusText() shows this message while deploying is false.
                deployer.waitingReason = validation.message();
                deployer.setChanged();
                return;
            }

            // Runs once, before the first placement; deploying stays true across saves, so it is
            // not repeated.
            HabitatBlueprint.clearReplaceableInterior(level, pos, front);
            deployer.deploying = true;
            deployer.waitingReason = "Deploying";
            deployer.setChanged();
        }

        // The list is rebuilt each tick from pos and front; buildIndex depends on it coming back
        // in the same order every time.
        List<HabitatBlueprint.Placement> placements = HabitatBlueprint.createPlacements(pos, front);
        // One placement per tick, starting on the same tick validation passes; 200 placements take
        // 200 ticks.
        if (deployer.buildIndex < placements.size()) {
            HabitatBlueprint.place(level, placements.get(deployer.buildIndex));
            deployer.buildIndex++;
            // Progress is marked dirty only on every tenth placement; the finishing step marks it
            // again.
            if (deployer.buildIndex % 10 == 0) deployer.setChanged();
            return;
        }

        // Set before setBlock replaces this block entity, so later ticks exit at the complete
        // check.
        deployer.complete = true;
        deployer.setChanged();
        // Flag 3 is the standard neighbour update plus client sync.
        level.setBlock(pos, PlanetaryTerraforming.HABITAT_CONTROLLER.get().defaultBlockState()
                .setValue(HabitatControllerBlock.FACING, front), 3);
        if (level.getBlockEntity(pos) instanceof HabitatControllerBlockEntity controller) {
            // The new controller takes over the released positions and is told the starter and
            // airlock prefabs are in place.
            controller.importReleasedPrefabPositions(deployer.releasedPrefabPositions);
            controller.setStarterPrefabInstalled(true);
            controller.setAirlockPrefabInstalled(true);
        }
    }

    @Override
    public boolean ownsGeneratedBlock(BlockPos pos) {
        if (releasedPrefabPositions.contains(pos.asLong())) return false;
        Direction front = getBlockState().getValue(StarterHabitatDeployerBlock.FACING);
        // Only positions within the first buildIndex placements count, so blocks not yet built are
        // never claimed.
        return HabitatBlueprint.isBuiltPrefabPosition(worldPosition, front, pos, buildIndex);
    }

    @Override
    public void releaseGeneratedBlock(BlockPos pos) {
        if (releasedPrefabPositions.add(pos.asLong())) setChanged();
    }

    @Override
    public void removeGeneratedStructure(Level level) {
        // Drops the restoration protection, then removes built blocks except those released.
        if (level instanceof ServerLevel serverLevel) HabitatRestorationProtection.unregister(serverLevel, worldPosition);
        Direction front = getBlockState().getValue(StarterHabitatDeployerBlock.FACING);
        HabitatBlueprint.removeGeneratedBlocks(level, worldPosition, front, buildIndex, releasedPrefabPositions);
    }

    public String getStatusText() {
        if (complete) return "Starter Habitat: complete";
        if (!deploying) return "Starter Habitat: waiting - " + waitingReason + ". Red markers: obstacles; amber: foundation issues.";

        Direction front = getBlockState().getValue(StarterHabitatDeployerBlock.FACING);
        int total = HabitatBlueprint.createPlacements(worldPosition, front).size();
        // Rounded and capped at 100; 45 of 180 placements gives 25%, and an empty list gives 0.
        int percent = total <= 0 ? 0 : Math.min(100, (int) Math.round(buildIndex * 100.0 / total));
        return "Starter Habitat: deploying " + percent + "%";
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("AgeTicks", ageTicks);
        tag.putInt("BuildIndex", buildIndex);
        tag.putBoolean("Deploying", deploying);
        tag.putBoolean("Complete", complete);
        tag.putString("WaitingReason", waitingReason);
        tag.putLongArray("ReleasedPrefabPositions", releasedPrefabPositions.stream().mapToLong(Long::longValue).toArray());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Negative saved counters load as 0.
        ageTicks = Math.max(0, tag.getInt("AgeTicks"));
        buildIndex = Math.max(0, tag.getInt("BuildIndex"));
        deploying = tag.getBoolean("Deploying");
        complete = tag.getBoolean("Complete");
        // Without a saved reason the default scanning text stays.
        if (tag.contains("WaitingReason")) waitingReason = tag.getString("WaitingReason");
        // Cleared first so positions from earlier state are not mixed with the loaded ones.
        releasedPrefabPositions.clear();
        for (long packed : tag.getLongArray("ReleasedPrefabPositions")) {
            releasedPrefabPositions.add(packed);
        }
    }
}
