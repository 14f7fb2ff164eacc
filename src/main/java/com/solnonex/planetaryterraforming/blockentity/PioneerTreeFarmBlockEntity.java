/*
 * Builds and maintains a pioneer tree farm: a 9x9 frame laid out behind the controller, with a 5x5
 * planting bed in its middle. The static tick drives a state machine held in age, building and
 * complete. After a start delay it repeatedly validates the site. It then places up to four frame
 * blocks per tick, using cursor as an index into a fixed frame order. Once complete, it
 * re-registers the farm's areas periodically. Placement, repair, the operational check and removal
 * all walk the same 29 frame cells through local and frameCell.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.PioneerTreeFarmBlock;
import com.solnonex.planetaryterraforming.habitat.DeploymentClearanceHighlights;
import com.solnonex.planetaryterraforming.restoration.HabitatRestorationProtection;
import com.solnonex.planetaryterraforming.restoration.PioneerTreeFarmAreas;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PioneerTreeFarmBlockEntity extends BlockEntity {
    /**
     * Half-width of the farm; the grid spans x -4..4 and z 0..8, giving the 9x9 footprint.
     */
    private static final int RADIUS = 4;
    /**
     * Tick on which the first site check and clearance highlight happen.
     */
    private static final int START_DELAY = 20;
    private int age;
    /**
     * Index into nthFrame's order for the next cell to place; it only advances past cells that now
     * hold a frame block.
     */
    private int cursor;
    private boolean building;
    private boolean complete;
    /**
     * Shown while not complete; validation and obstruction messages overwrite it.
     */
    private String status = "Checking 9x9 deployment area";

    public PioneerTreeFarmBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.PIONEER_TREE_FARM_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Maps grid coordinates to the world: x runs along the clockwise side of the facing and z runs
     * away from it, so the farm lies behind the controller at (0,0). For example, facing north,
     * (2,3) is 2 east and 3 south.
     */
    private static BlockPos local(BlockPos origin, Direction outward, int x, int z) {
        return origin.relative(outward.getClockWise(), x).relative(outward.getOpposite(), z);
    }

    private Direction outward() { return getBlockState().getValue(PioneerTreeFarmBlock.FACING); }

    /**
     * The frame is the 9x9 ring minus the controller and its two neighbours on the front row: 6
     * front, 9 back and 14 side cells, 29 in all.
     */
    private static boolean frameCell(int x, int z) {
        if (x == 0 && z == 0) return false; // controller
        if (z == 0 && Math.abs(x) == 1) return false; // gaps beside the controller
        return Math.abs(x) == RADIUS || z == 0 || z == RADIUS * 2;
    }

    /**
     * Counts frame cells row by row (z outer, x from -4 to 4); the short-circuit means i only
     * increments on frame cells, so n=0 is (-4,0) and n=6 is (-4,1). Returns null once n reaches
     * 29, which tick treats as finished.
     */
    private static BlockPos nthFrame(BlockPos origin, Direction outward, int n) {
        int i = 0;
        for (int z = 0; z <= RADIUS * 2; z++) for (int x = -RADIUS; x <= RADIUS; x++) {
            if (frameCell(x, z) && i++ == n) return local(origin, outward, x, z);
        }
        return null;
    }

    /**
     * Returns the first problem found as a message, or null when the whole footprint passes: frame
     * cells need replaceable, fluid-free space on sturdy ground, and the 5x5 bed needs eight clear
     * layers.
     */
    private static String validate(ServerLevel level, BlockPos origin, Direction outward) {
        for (int z = 0; z <= RADIUS * 2; z++) for (int x = -RADIUS; x <= RADIUS; x++) {
            BlockPos pos = local(origin, outward, x, z);
            // Checking the block below as well keeps the ground test from reading an unloaded
            // chunk.
            if (!level.isLoaded(pos) || !level.isLoaded(pos.below())) return "Nearby chunks must be loaded";
            if (HabitatRestorationProtection.isProtected(level, pos)) return "Too close to an existing protected structure";
            if (frameCell(x, z)) {
                if (!level.getBlockState(pos).canBeReplaced() || !level.getFluidState(pos).isEmpty()) {
                    return "Clear the 9x9 perimeter at " + pos.toShortString();
                }
                if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
                    return "Perimeter needs flat, solid ground at " + pos.toShortString();
                }
            }
        }
        for (int x = -2; x <= 2; x++) for (int z = 2; z <= 6; z++) for (int y = 0; y <= 7; y++) {
            BlockPos p = local(origin, outward, x, z).above(y);
            // Reads as not loaded, or both not replaceable and not air.
            if (!level.isLoaded(p) || !level.getBlockState(p).canBeReplaced() && !level.getBlockState(p).isAir()) {
                return "Clear the central planting area and at least 8 blocks of headroom";
            }
        }
        return null;
    }

    /**
     * Server side only. While not building, highlights show at tick 20 and every 30 ticks, and
     * validation runs at tick 20 and then every 40 ticks; a passing check starts placing frame
     * blocks in that same tick.
     */
    public static void tick(Level level, BlockPos pos, PioneerTreeFarmBlockEntity farm) {
        if (!(level instanceof ServerLevel server)) return;
        farm.age++;
        if (farm.complete) {
            // After completion the registrations are refreshed every 200 ticks.
            if (farm.age % 200 == 0) farm.register(server);
            return;
        }
        if (!farm.building) {
            if (farm.age == START_DELAY || farm.age % 30 == 0) {
                DeploymentClearanceHighlights.treeFarm(server, pos, farm.outward(), false);
            }

            // Lets through only age 20 and multiples of 40, e.g. 20, 40, 80.
            if (farm.age < START_DELAY || (farm.age != START_DELAY && farm.age % 40 != 0)) return;

            String issue = validate(server, pos, farm.outward());
            if (issue != null) {
                farm.status = issue;
                farm.setChanged();
                return;
            }

            farm.building = true;
            farm.register(server);
            farm.status = "Deploying tree farm perimeter";
            farm.setChanged();
        }

        // Up to four cells per tick, so all 29 cells take eight ticks when nothing blocks.
        for (int i = 0; i < 4; i++) {
            BlockPos target = nthFrame(pos, farm.outward(), farm.cursor);
            if (target == null) {
                farm.complete = true;
                farm.status = "Farm ready: plant saplings on dirt in the central 5x5 area";
                farm.register(server);
                farm.setChanged();
                return;
            }
            BlockState current = server.getBlockState(target);
            // Cells already holding a frame block are skipped, so a resumed build leaves them in
            // place.
            if (!current.is(PlanetaryTerraforming.PIONEER_TREE_FARM_FRAME.get())) {
                if (!current.canBeReplaced() || !server.getFluidState(target).isEmpty()) {
                    farm.status = "Remove obstruction at " + target.toShortString();
                    if (farm.age % 30 == 0) {
                        DeploymentClearanceHighlights.treeFarm(server, pos, farm.outward(), true);
                    }
                    farm.setChanged();
                    // Returning without advancing cursor retries the same cell on the next tick.
                    return;
                }
                // Flag 3 updates neighbours and sends the change to clients.
                server.setBlock(target, PlanetaryTerraforming.PIONEER_TREE_FARM_FRAME.get().defaultBlockState(), 3);
            }
            farm.cursor++;
        }
        farm.setChanged();
    }

    /**
     * Registers the farm area and a protection box 9x9 around the grid centre (0,4), from 3 below
     * to 15 above the controller.
     */
    private void register(ServerLevel server) {
        PioneerTreeFarmAreas.register(server, worldPosition);
        BlockPos center = local(worldPosition, outward(), 0, RADIUS);
        HabitatRestorationProtection.register(server, worldPosition, List.of(new HabitatRestorationProtection.Area(
                center.getX() - RADIUS, worldPosition.getY() - 3, center.getZ() - RADIUS,
                center.getX() + RADIUS, worldPosition.getY() + 15, center.getZ() + RADIUS)));
    }

    /**
     * Re-places missing frame blocks on a complete farm. It stops at the first unloaded or blocked
     * cell, and any pieces already repaired stay placed.
     */
    public String repairFrame(ServerLevel server) {
        if (!complete) return getStatusText();
        int repaired = 0;
        for (int z = 0; z <= RADIUS * 2; z++) for (int x = -RADIUS; x <= RADIUS; x++) {
            if (!frameCell(x, z)) continue;
            BlockPos p = local(worldPosition, outward(), x, z);
            if (!server.isLoaded(p)) return "Load the entire tree farm before repairing its frame";
            BlockState current = server.getBlockState(p);
            if (!current.is(PlanetaryTerraforming.PIONEER_TREE_FARM_FRAME.get())) {
                if (!current.canBeReplaced() || !server.getFluidState(p).isEmpty()) {
                    return "Clear the blocked frame position at " + p.toShortString();
                }
                server.setBlock(p, PlanetaryTerraforming.PIONEER_TREE_FARM_FRAME.get().defaultBlockState(), 3);
                repaired++;
            }
        }
        return repaired == 0 ? "Tree farm perimeter intact"
                : "Repaired " + repaired + " perimeter pieces";
    }

    /**
     * Inverts local by projecting the offset onto the right and inward axes. For example, facing
     * north, right is east and inward is south, so dx=1, dz=3 gives x=1, z=3. That lies in the 5x5
     * bed when it is at controller height or one above.
     */
    public boolean isPlantingPosition(BlockPos pos) {
        Direction front = outward();
        Direction right = front.getClockWise();
        Direction inward = front.getOpposite();
        int dx = pos.getX() - worldPosition.getX();
        int dz = pos.getZ() - worldPosition.getZ();
        int x = dx * right.getStepX() + dz * right.getStepZ();
        int z = dx * inward.getStepX() + dz * inward.getStepZ();
        return Math.abs(x) <= 2 && z >= 2 && z <= 6
                && pos.getY() >= worldPosition.getY() && pos.getY() <= worldPosition.getY() + 1;
    }

    /**
     * True only when complete and all 29 frame cells are loaded and hold a frame block.
     */
    public boolean isOperational(ServerLevel server) {
        if (!complete) return false;
        for (int z = 0; z <= RADIUS * 2; z++) for (int x = -RADIUS; x <= RADIUS; x++) {
            if (!frameCell(x, z)) continue;
            BlockPos p = local(worldPosition, outward(), x, z);
            if (!server.isLoaded(p) || !server.getBlockState(p).is(PlanetaryTerraforming.PIONEER_TREE_FARM_FRAME.get())) return false;
        }
        return true;
    }

    public boolean isComplete() { return complete; }
    public String getStatusText() {
        // Only a server level can report active; anywhere else a completed farm reads as perimeter
        // incomplete.
        if (complete) return "Pioneer Tree Farm: " + (level instanceof ServerLevel server && isOperational(server)
                ? "active. Plant saplings inside the central 5x5 on dirt; no water or FE needed."
                : "perimeter incomplete. Right-click controller to repair missing pieces.");
        return "Pioneer Tree Farm: " + status + ". Red markers: clear blocks; cyan: add solid ground.";
    }

    /**
     * Static, so it runs without the block entity; it removes only frame blocks in loaded chunks
     * and leaves other blocks in frame cells untouched.
     */
    public static void removeFrame(ServerLevel server, BlockPos origin, Direction outward) {
        for (int z = 0; z <= RADIUS * 2; z++) for (int x = -RADIUS; x <= RADIUS; x++) {
            if (!frameCell(x, z)) continue;
            BlockPos p = local(origin, outward, x, z);
            if (server.isLoaded(p) && server.getBlockState(p).is(PlanetaryTerraforming.PIONEER_TREE_FARM_FRAME.get())) server.removeBlock(p, false);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt("Age", age); tag.putInt("Cursor", cursor); tag.putBoolean("Building", building);
        tag.putBoolean("Complete", complete); tag.putString("Status", status);
    }
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // Negative values clamp to 0, and a missing Status keeps the default text.
        age = Math.max(0, tag.getInt("Age")); cursor = Math.max(0, tag.getInt("Cursor")); building = tag.getBoolean("Building");
        complete = tag.getBoolean("Complete"); if (tag.contains("Status")) status = tag.getString("Status");
    }
}
