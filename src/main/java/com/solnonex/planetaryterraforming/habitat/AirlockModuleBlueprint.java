/*
 * Describes and manages a two-door airlock chamber behind a deploy point. Offsets are given as
 * local x, y and z from a center block and a front direction, and HabitatBlueprint.localToWorld
 * turns them into world positions. createPlacementsAt returns the ordered build list, and callers
 * pass a count into that list back to isBuiltPrefabPositionAt and removeGeneratedBlocksAt, so the
 * list order matters to every stored count. The back wall, inner door and inside plate are written
 * separately by finalizeConnectionWall. Other helpers check whether the shell and doors hold a
 * seal, test player positions against the chamber and trigger volumes, and open or close the doors
 * with an interlock.
 */
package com.solnonex.planetaryterraforming.habitat;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class AirlockModuleBlueprint {
    /**
     * Local x runs from -HALF_WIDTH to HALF_WIDTH, so the shell is five blocks wide. The side
     * walls sit at x -2 and 2 around a three-wide interior at x -1..1.
     */
    public static final int HALF_WIDTH = 2;
    /**
     * This z row faces the habitat and holds the inner door. Only finalizeConnectionWall builds
     * it, and the inside plate sits one row further back at z -5.
     */
    public static final int BACK_Z = -4;
    /**
     * This z row is the outward wall with the outer door; z 0 in front of it holds the outside
     * plate above a landing block.
     */
    public static final int FRONT_Z = -1;

    /**
     * Together with FOUNDATION_BOTTOM_Y this makes the foundation two layers deep, at y -2 and -1.
     */
    public static final int FLOOR_Y = -1;
    public static final int FOUNDATION_BOTTOM_Y = -2;
    /**
     * Walls fill y 0 to ROOF_Y - 1, which is the same three layers as INTERIOR_HEIGHT.
     */
    public static final int ROOF_Y = 3;
    public static final int INTERIOR_HEIGHT = 3;
    /**
     * The chamber's open cells are only z -3 and -2, between the back wall at -4 and the front
     * wall at -1.
     */
    public static final int INTERIOR_MIN_Z = -3;
    public static final int INTERIOR_MAX_Z = -2;

    private AirlockModuleBlueprint() {
    }

    /**
     * Returns 76 entries: 30 foundation blocks (2 layers x 5 x 3), 18 side-wall and 7 front-wall
     * panels, 15 roof panels, the light, the outer door, two chamber plates, the landing and the
     * outside plate. A placement count used elsewhere refers to this order, so inserting or moving
     * an entry changes which blocks an existing count covers.
     */
    public static List<HabitatBlueprint.Placement> createPlacementsAt(BlockPos center, Direction front) {
        List<HabitatBlueprint.Placement> placements = new ArrayList<>();

        BlockState foundation = PlanetaryTerraforming.HABITAT_FLOOR_PLATE.get().defaultBlockState();
        BlockState wall = PlanetaryTerraforming.HABITAT_REINFORCED_PANEL.get().defaultBlockState();
        BlockState roof = PlanetaryTerraforming.HABITAT_REINFORCED_PANEL.get().defaultBlockState();
        BlockState light = PlanetaryTerraforming.SHIP_EMERGENCY_LIGHT.get().defaultBlockState();

        // The foundation covers z -3..-1 only; this list places nothing under the BACK_Z row.
        for (int y = FOUNDATION_BOTTOM_Y; y <= FLOOR_Y; y++) {
            for (int lx = -HALF_WIDTH; lx <= HALF_WIDTH; lx++) {
                for (int lz = INTERIOR_MIN_Z; lz <= FRONT_Z; lz++) {
                    placements.add(new HabitatBlueprint.Placement(
                            HabitatBlueprint.localToWorld(center, front, lx, y, lz),
                            foundation,
                            HabitatBlueprint.Stage.FOUNDATION,
                            false
                    ));
                }
            }
        }

        // The side walls take the corner columns at x -2 and 2 for every z from -3 to -1, so the
        // front-wall loop below only needs x -1..1.
        for (int y = 0; y < ROOF_Y; y++) {
            for (int lz = INTERIOR_MIN_Z; lz <= FRONT_Z; lz++) {
                placements.add(new HabitatBlueprint.Placement(
                        HabitatBlueprint.localToWorld(center, front, -HALF_WIDTH, y, lz),
                        wall,
                        HabitatBlueprint.Stage.WALLS,
                        false
                ));
                placements.add(new HabitatBlueprint.Placement(
                        HabitatBlueprint.localToWorld(center, front, HALF_WIDTH, y, lz),
                        wall,
                        HabitatBlueprint.Stage.WALLS,
                        false
                ));
            }

            // This loop runs x -1, 0 and 1. The cells at x 0, y 0 and 1 stay open for the two-high
            // outer door, which leaves 7 front panels.
            for (int lx = -1; lx < HALF_WIDTH; lx++) {
                boolean outerDoorOpening = lx == 0
                        && (y == 0 || y == 1);
                if (outerDoorOpening) {
                    continue;
                }

                placements.add(new HabitatBlueprint.Placement(
                        HabitatBlueprint.localToWorld(center, front, lx, y, FRONT_Z),
                        wall,
                        HabitatBlueprint.Stage.WALLS,
                        false
                ));
            }
        }

        for (int lx = -HALF_WIDTH; lx <= HALF_WIDTH; lx++) {
            for (int lz = INTERIOR_MIN_Z; lz <= FRONT_Z; lz++) {
                placements.add(new HabitatBlueprint.Placement(
                        HabitatBlueprint.localToWorld(center, front, lx, ROOF_Y, lz),
                        roof,
                        HabitatBlueprint.Stage.ROOF,
                        false
                ));
            }
        }

        // The light goes on the top interior layer (y 2) in the chamber row nearer the outer door.
        placements.add(new HabitatBlueprint.Placement(
                HabitatBlueprint.localToWorld(center, front, 0, 2, INTERIOR_MAX_Z),
                light,
                HabitatBlueprint.Stage.FIXTURES,
                false
        ));

        // doorPair true marks a two-high entry. The lookup and removal methods also treat the cell
        // at pos.above() as part of it.
        placements.add(new HabitatBlueprint.Placement(
                outerDoorPos(center, front),
                makeDoor(front, DoorHingeSide.RIGHT),
                HabitatBlueprint.Stage.DOOR,
                true
        ));
        // Both chamber plates sit at x 0, y 0, one on each interior row, so walking from door to
        // door crosses both.
        placements.add(new HabitatBlueprint.Placement(
                chamberInnerPlatePos(center, front),
                makePressurePlate(),
                HabitatBlueprint.Stage.FIXTURES,
                false
        ));
        placements.add(new HabitatBlueprint.Placement(
                chamberOuterPlatePos(center, front),
                makePressurePlate(),
                HabitatBlueprint.Stage.FIXTURES,
                false
        ));
        // The landing goes one layer below z 0 so that the outside plate added next has a block
        // beneath it.
        placements.add(new HabitatBlueprint.Placement(
                outsideLandingPos(center, front),
                foundation,
                HabitatBlueprint.Stage.FOUNDATION,
                false
        ));
        placements.add(new HabitatBlueprint.Placement(
                outsidePlatePos(center, front),
                makePressurePlate(),
                HabitatBlueprint.Stage.FIXTURES,
                false
        ));

        return placements;
    }

    /**
     * Builds the BACK_Z wall that joins the habitat, with the inner door and the plate one cell
     * further back. These are set directly rather than listed in createPlacementsAt, so
     * placementCount never covers them. removeGeneratedBlocksAt only clears them once the count
     * reaches the full list size. Returns whether the plate was placed: a block that is neither
     * air nor replaceable keeps its cell.
     */
    public static boolean finalizeConnectionWall(Level level, BlockPos center, Direction front) {
        BlockState wall = PlanetaryTerraforming.HABITAT_REINFORCED_PANEL.get().defaultBlockState();
        // The back wall covers x -1..1 and y 0..2, giving 7 panels once the door gap is skipped;
        // this method puts nothing at x -2 or 2 in this row.
        for (int y = 0; y < INTERIOR_HEIGHT; y++) {
            for (int lx = -1; lx <= 1; lx++) {
                if (lx == 0 && (y == 0 || y == 1)) {
                    continue;
                }
                // These panels are written straight over whatever stands there; only the plate
                // below gets a replaceability check.
                level.setBlock(HabitatBlueprint.localToWorld(center, front, lx, y, BACK_Z), wall, Block.UPDATE_ALL);
            }
        }

        // The inner door faces the same front direction as the outer door but has its hinge on the
        // left.
        HabitatBlueprint.place(level, new HabitatBlueprint.Placement(
                innerDoorPos(center, front),
                makeDoor(front, DoorHingeSide.LEFT),
                HabitatBlueprint.Stage.DOOR,
                true
        ));
        BlockPos insidePlate = insidePlatePos(center, front);
        BlockState insideState = level.getBlockState(insidePlate);
        // If the cell is occupied, the method returns false while the wall and door already set
        // stay in place.
        if (!insideState.isAir() && !insideState.canBeReplaced()) return false;
        level.setBlock(insidePlate, makePressurePlate(), Block.UPDATE_ALL);
        return true;
    }

    /**
     * Returns a failure naming the first blocked world position, or ok if nothing is blocked.
     * Foundation cells are judged by HabitatFoundationRules. The above-ground, landing and plate
     * checks each skip the deployer's own position, so the block doing the deploying does not
     * block itself.
     */
    public static HabitatExpansionBlueprint.Validation validateDeploymentArea(
            Level level,
            BlockPos center,
            Direction front,
            BlockPos deployerPos
    ) {
        for (int y = FOUNDATION_BOTTOM_Y; y <= FLOOR_Y; y++) {
            for (int lx = -HALF_WIDTH; lx <= HALF_WIDTH; lx++) {
                for (int lz = INTERIOR_MIN_Z; lz <= FRONT_Z; lz++) {
                    BlockPos pos = HabitatBlueprint.localToWorld(center, front, lx, y, lz);
                    if (!canReplaceFoundation(level, pos)) {
                        return HabitatExpansionBlueprint.Validation.fail("Airlock foundation blocked at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                    }
                }
            }
        }

        // This box runs from y 0 through the roof and from BACK_Z to FRONT_Z across all five x
        // columns. It includes the back row that finalizeConnectionWall later fills by
        // overwriting.
        for (int y = 0; y <= ROOF_Y; y++) {
            for (int lx = -HALF_WIDTH; lx <= HALF_WIDTH; lx++) {
                for (int lz = BACK_Z; lz <= FRONT_Z; lz++) {
                    BlockPos pos = HabitatBlueprint.localToWorld(center, front, lx, y, lz);
                    if (pos.equals(deployerPos)) {
                        continue;
                    }
                    if (!canReplaceAboveGround(level, pos)) {
                        return HabitatExpansionBlueprint.Validation.fail("Airlock area blocked at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                    }
                }
            }
        }

        BlockPos landingPos = outsideLandingPos(center, front);
        if (!landingPos.equals(deployerPos) && !HabitatFoundationRules.canReplace(level, landingPos)) {
            return HabitatExpansionBlueprint.Validation.fail("Airlock landing blocked at " + landingPos.getX() + ", " + landingPos.getY() + ", " + landingPos.getZ());
        }

        // The outside plate cell only has to be air or replaceable; unlike the cells above it is
        // not tested for a block entity or fluid.
        BlockPos platePos = outsidePlatePos(center, front);
        if (!platePos.equals(deployerPos)) {
            BlockState state = level.getBlockState(platePos);
            if (!state.isAir() && !state.canBeReplaced()) {
                return HabitatExpansionBlueprint.Validation.fail("Airlock control position blocked at " + platePos.getX() + ", " + platePos.getY() + ", " + platePos.getZ());
            }
        }
        return HabitatExpansionBlueprint.Validation.ok();
    }

    /**
     * Clears the 3 x 3 x 2 interior (x -1..1, y 0..2, z -3..-2) of blocks that are replaceable but
     * not air. Solid blocks and the deployer's own cell are left alone.
     */
    public static void clearReplaceableInteriorAt(Level level, BlockPos center, Direction front, BlockPos deployerPos) {
        for (int y = 0; y < INTERIOR_HEIGHT; y++) {
            for (int lx = -1; lx <= 1; lx++) {
                for (int lz = INTERIOR_MIN_Z; lz <= INTERIOR_MAX_Z; lz++) {
                    BlockPos pos = HabitatBlueprint.localToWorld(center, front, lx, y, lz);
                    if (pos.equals(deployerPos)) {
                        continue;
                    }

                    BlockState state = level.getBlockState(pos);
                    // A cell with any fluid is skipped, so water and waterlogged blocks are never
                    // turned to air here.
                    if (state.isAir() || !state.canBeReplaced() || !state.getFluidState().isEmpty()) {
                        continue;
                    }
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    private static boolean canReplaceFoundation(Level level, BlockPos pos) {
        return HabitatFoundationRules.canReplace(level, pos);
    }

    /**
     * A block entity makes the cell fail even if its state counts as replaceable, so such blocks
     * are never overwritten after this check.
     */
    private static boolean canReplaceAboveGround(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) != null) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        // Any fluid fails too, even in a replaceable state such as water.
        return state.getFluidState().isEmpty() && (state.isAir() || state.canBeReplaced());
    }

    /**
     * Returns true for any cell of the complete airlock, whether built or not. That means every
     * planned placement with its door upper half, the inside plate, and the back row at x -1..1, y
     * 0..2, which also contains both halves of the inner door. The 76-entry list is rebuilt on
     * each call.
     */
    public static boolean isPrefabPositionAt(BlockPos center, Direction front, BlockPos target) {
        for (HabitatBlueprint.Placement placement : createPlacementsAt(center, front)) {
            // && binds tighter than ||, so a door entry also matches the cell directly above it.
            if (placement.pos().equals(target) || placement.doorPair() && placement.pos().above().equals(target)) {
                return true;
            }
        }
        if (target.equals(insidePlatePos(center, front))) {
            return true;
        }
        for (int y = 0; y < INTERIOR_HEIGHT; y++) {
            for (int lx = -1; lx <= 1; lx++) {
                if (target.equals(HabitatBlueprint.localToWorld(center, front, lx, y, BACK_Z))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks only the first placementCount entries, clamped to 0..76; for example 100 reads as 76
     * and -3 as 0. The back wall and the inside plate are never reported here, whatever the count.
     */
    public static boolean isBuiltPrefabPositionAt(BlockPos center, Direction front, BlockPos target, int placementCount) {
        List<HabitatBlueprint.Placement> placements = createPlacementsAt(center, front);
        int count = Math.max(0, Math.min(placementCount, placements.size()));
        for (int i = 0; i < count; i++) {
            HabitatBlueprint.Placement placement = placements.get(i);
            if (placement.pos().equals(target) || placement.doorPair() && placement.pos().above().equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the first placementCount entries, plus door upper halves, last entry first, so the
     * doors and plates go before the floor under them and nothing pops off. Positions in
     * releasedPositions are kept. A null set means nothing is kept.
     */
    public static void removeGeneratedBlocksAt(Level level, BlockPos center, Direction front, int placementCount, Set<Long> releasedPositions) {
        List<HabitatBlueprint.Placement> placements = createPlacementsAt(center, front);
        int count = Math.max(0, Math.min(placementCount, placements.size()));
        // Removal runs last entry first, so the outer door and plates are removed before the
        // foundation under them.
        for (int i = count - 1; i >= 0; i--) {
            HabitatBlueprint.Placement placement = placements.get(i);
            removeIfOwned(level, placement.pos(), releasedPositions);
            if (placement.doorPair()) {
                removeIfOwned(level, placement.pos().above(), releasedPositions);
            }
        }
        // This compares the raw count, so any count of 76 or more also clears the inside plate and
        // the whole back row, including both inner door cells.
        if (placementCount >= placements.size()) {
            removeIfOwned(level, insidePlatePos(center, front), releasedPositions);
            for (int y = 0; y < INTERIOR_HEIGHT; y++) {
                for (int lx = -1; lx <= 1; lx++) {
                    removeIfOwned(level, HabitatBlueprint.localToWorld(center, front, lx, y, BACK_Z), releasedPositions);
                }
            }
        }
    }

    /**
     * A position is skipped when its packed long is in releasedPositions. A cell that is already
     * air gets no setBlock call, so no update is sent for it.
     */
    private static void removeIfOwned(Level level, BlockPos pos, Set<Long> releasedPositions) {
        if (releasedPositions != null && releasedPositions.contains(pos.asLong())) {
            return;
        }
        if (!level.getBlockState(pos).isAir()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Returns false whenever the inner door is missing or has no proper upper half. With the inner
     * door open, the seal needs the whole shell intact and the outer door closed.
     */
    public static boolean isNetworkSealIntactAt(Level level, BlockPos center, Direction front) {
        if (!doorExists(level, innerDoorPos(center, front))) {
            return false;
        }
        // A closed inner door seals the network regardless of the chamber state.
        if (!isDoorOpen(level, innerDoorPos(center, front))) {
            return true;
        }
        return isShellIntactAt(level, center, front)
                && !isDoorOpen(level, outerDoorPos(center, front));
    }

    /**
     * Needs both doors with proper halves. It then requires every floor and roof cell over x
     * -2..2, z -3..-1, both side walls, and the front wall around the door gap to be airtight.
     * Walls in the BACK_Z row are not examined; only the inner door's presence is.
     */
    public static boolean isShellIntactAt(Level level, BlockPos center, Direction front) {
        if (!doorExists(level, innerDoorPos(center, front)) || !doorExists(level, outerDoorPos(center, front))) {
            return false;
        }
        for (int lx = -HALF_WIDTH; lx <= HALF_WIDTH; lx++) {
            for (int lz = INTERIOR_MIN_Z; lz <= FRONT_Z; lz++) {
                if (!isAirtight(level, HabitatBlueprint.localToWorld(center, front, lx, FLOOR_Y, lz))
                        || !isAirtight(level, HabitatBlueprint.localToWorld(center, front, lx, ROOF_Y, lz))) {
                    return false;
                }
            }
        }
        for (int y = 0; y < INTERIOR_HEIGHT; y++) {
            for (int lz = INTERIOR_MIN_Z; lz <= FRONT_Z; lz++) {
                if (!isAirtight(level, HabitatBlueprint.localToWorld(center, front, -HALF_WIDTH, y, lz))
                        || !isAirtight(level, HabitatBlueprint.localToWorld(center, front, HALF_WIDTH, y, lz))) {
                    return false;
                }
            }
            for (int lx = -1; lx < HALF_WIDTH; lx++) {
                // The door-gap cells are left out because doorExists has already vetted the outer
                // door standing there.
                boolean outerDoorCell = lx == 0 && (y == 0 || y == 1);
                if (!outerDoorCell && !isAirtight(level, HabitatBlueprint.localToWorld(center, front, lx, y, FRONT_Z))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A cell is airtight only if it is solid, not replaceable and holds no fluid. Air, a
     * replaceable plant and a waterlogged block each count as a gap.
     */
    private static boolean isAirtight(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && state.getFluidState().isEmpty() && !state.canBeReplaced();
    }

    /**
     * Tests the player's feet against the chamber volume, measured from the middle of the center
     * block. Example with front NORTH, so right is EAST: a player at x + 0.5, z + 2.5 gives dx 0
     * and dz 2.0, so localX is 0 and localZ is -2.0, inside the -3.45..-1.55 band. Height must be
     * from 0.1 below the center's level up to 3 above it.
     */
    public static boolean containsPlayerAt(BlockPos center, Direction front, Player player) {
        // Project the player's offset onto the module's local right/front axes.
        Direction right = front.getClockWise();
        double dx = player.getX() - (center.getX() + 0.5D);
        double dz = player.getZ() - (center.getZ() + 0.5D);
        double localX = dx * right.getStepX() + dz * right.getStepZ();
        double localZ = dx * front.getStepX() + dz * front.getStepZ();
        double localY = player.getY() - center.getY();
        return Math.abs(localX) <= 1.55D
                && localZ >= -3.45D
                && localZ <= -1.55D
                && localY >= -0.1D
                && localY <= 3.0D;
    }

    public static BlockPos innerDoorPos(BlockPos center, Direction front) {
        return HabitatBlueprint.localToWorld(center, front, 0, 0, BACK_Z);
    }

    public static BlockPos outerDoorPos(BlockPos center, Direction front) {
        return HabitatBlueprint.localToWorld(center, front, 0, 0, FRONT_Z);
    }

    /**
     * This is one row behind BACK_Z, on the habitat side of the inner door.
     */
    public static BlockPos insidePlatePos(BlockPos center, Direction front) {
        return HabitatBlueprint.localToWorld(center, front, 0, 0, BACK_Z - 1);
    }

    public static BlockPos chamberInnerPlatePos(BlockPos center, Direction front) {
        return HabitatBlueprint.localToWorld(center, front, 0, 0, INTERIOR_MIN_Z);
    }

    public static BlockPos chamberOuterPlatePos(BlockPos center, Direction front) {
        return HabitatBlueprint.localToWorld(center, front, 0, 0, INTERIOR_MAX_Z);
    }

    /**
     * This sits one layer below the outside plate position and carries the plate.
     */
    public static BlockPos outsideLandingPos(BlockPos center, Direction front) {
        return HabitatBlueprint.localToWorld(center, front, 0, FLOOR_Y, 0);
    }

    public static BlockPos outsidePlatePos(BlockPos center, Direction front) {
        return HabitatBlueprint.localToWorld(center, front, 0, 0, 0);
    }

    /**
     * Button positions are all at y 1. createPlacementsAt never places them; the legacy migration
     * and getButtonTarget work with them.
     */
    public static BlockPos insideButtonPos(BlockPos center, Direction front) {
        return HabitatBlueprint.localToWorld(center, front, 2, 1, BACK_Z - 1);
    }

    public static BlockPos chamberInnerButtonPos(BlockPos center, Direction front) {
        return HabitatBlueprint.localToWorld(center, front, -1, 1, INTERIOR_MIN_Z);
    }

    public static BlockPos chamberOuterButtonPos(BlockPos center, Direction front) {
        return HabitatBlueprint.localToWorld(center, front, -1, 1, INTERIOR_MAX_Z);
    }

    public static BlockPos outsideButtonPos(BlockPos center, Direction front) {
        return HabitatBlueprint.localToWorld(center, front, 2, 1, 0);
    }

    /**
     * Uses the same projection as containsPlayerAt, with a zone at the outer wall: x within 2.15
     * and z from -0.65 to 1.75, around the outside plate at z 0. Example with front EAST, so right
     * is SOUTH: a player at center x + 1.5, z + 0.5 gives dx 1.0 and dz 0, so localX is 0 and
     * localZ is 1.0, which is inside the zone.
     */
    public static boolean isPlayerAtOutsideTrigger(BlockPos center, Direction front, Player player) {
        Direction right = front.getClockWise();
        double dx = player.getX() - (center.getX() + 0.5D);
        double dz = player.getZ() - (center.getZ() + 0.5D);
        double localX = dx * right.getStepX() + dz * right.getStepZ();
        double localZ = dx * front.getStepX() + dz * front.getStepZ();
        double localY = player.getY() - center.getY();
        return Math.abs(localX) <= 2.15D
                && localZ >= -0.65D
                && localZ <= 1.75D
                && localY >= -0.25D
                && localY <= 3.25D;
    }

    /**
     * The zone behind the inner door runs from z -6.25 to -4.25, which takes in the inside plate
     * row at z -5.
     */
    public static boolean isPlayerAtInsideTrigger(BlockPos center, Direction front, Player player) {
        Direction right = front.getClockWise();
        double dx = player.getX() - (center.getX() + 0.5D);
        double dz = player.getZ() - (center.getZ() + 0.5D);
        double localX = dx * right.getStepX() + dz * right.getStepZ();
        double localZ = dx * front.getStepX() + dz * front.getStepZ();
        double localY = player.getY() - center.getY();
        return Math.abs(localX) <= 2.15D
                && localZ >= -6.25D
                && localZ <= -4.25D
                && localY >= -0.25D
                && localY <= 3.25D;
    }

    /**
     * Any polished blackstone button at the four old button positions is removed. Only when at
     * least one button was found are the landing and the four pressure plates restored, each one
     * only where its cell is air or replaceable. Once the buttons are gone, further calls return
     * at once.
     */
    public static void migrateLegacyButtonsToPlates(Level level, BlockPos center, Direction front) {
        List<BlockPos> oldButtons = List.of(
                insideButtonPos(center, front),
                chamberInnerButtonPos(center, front),
                chamberOuterButtonPos(center, front),
                outsideButtonPos(center, front)
        );
        boolean legacyFound = false;
        for (BlockPos pos : oldButtons) {
            if (level.getBlockState(pos).is(Blocks.POLISHED_BLACKSTONE_BUTTON)) {
                legacyFound = true;
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        if (!legacyFound) {
            return;
        }

        // The landing is set before the plates so the outside plate has a block under it.
        BlockPos landing = outsideLandingPos(center, front);
        BlockState landingState = level.getBlockState(landing);
        if (landingState.isAir() || landingState.canBeReplaced()) {
            level.setBlock(landing, PlanetaryTerraforming.HABITAT_FLOOR_PLATE.get().defaultBlockState(), Block.UPDATE_ALL);
        }
        for (BlockPos pos : List.of(
                insidePlatePos(center, front),
                chamberInnerPlatePos(center, front),
                chamberOuterPlatePos(center, front),
                outsidePlatePos(center, front)
        )) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && !state.canBeReplaced()) {
                continue;
            }
            level.setBlock(pos, makePressurePlate(), Block.UPDATE_ALL);
        }
    }

    /**
     * Inside and chamber-inner clicks map to the inner door, chamber-outer and outside clicks to
     * the outer door, and any other position gives NONE.
     */
    public static ButtonTarget getButtonTarget(BlockPos center, Direction front, BlockPos clicked) {
        if (clicked.equals(insideButtonPos(center, front)) || clicked.equals(chamberInnerButtonPos(center, front))) {
            return ButtonTarget.INNER;
        }
        if (clicked.equals(chamberOuterButtonPos(center, front)) || clicked.equals(outsideButtonPos(center, front))) {
            return ButtonTarget.OUTER;
        }
        return ButtonTarget.NONE;
    }

    /**
     * Reads the open flag from the lower half only; a cell that is not a door reads as closed.
     */
    public static boolean isDoorOpen(Level level, BlockPos lowerDoorPos) {
        BlockState state = level.getBlockState(lowerDoorPos);
        return state.getBlock() instanceof DoorBlock
                && state.hasProperty(BlockStateProperties.OPEN)
                && state.getValue(BlockStateProperties.OPEN);
    }

    /**
     * Opening is refused while the outer door is open, so neither setter opens a door while the
     * other stands open. Closing always goes ahead.
     */
    public static void setInnerDoorOpen(Level level, BlockPos center, Direction front, boolean open) {
        if (open && isDoorOpen(level, outerDoorPos(center, front))) {
            return;
        }
        setDoorOpen(level, innerDoorPos(center, front), open);
    }

    public static void setOuterDoorOpen(Level level, BlockPos center, Direction front, boolean open) {
        if (open && isDoorOpen(level, innerDoorPos(center, front))) {
            return;
        }
        setDoorOpen(level, outerDoorPos(center, front), open);
    }

    /**
     * Closing bypasses the interlock check, so this closes whichever doors exist, in any state.
     */
    public static void closeBothDoors(Level level, BlockPos center, Direction front) {
        setInnerDoorOpen(level, center, front, false);
        setOuterDoorOpen(level, center, front, false);
    }

    /**
     * Does nothing unless the lower cell is a door with an OPEN property. The upper state is read
     * before the lower half is rewritten. The lower half goes out with UPDATE_CLIENTS, without
     * neighbour notification, and the upper half, if still a door, with UPDATE_ALL.
     */
    private static void setDoorOpen(Level level, BlockPos lowerPos, boolean open) {
        BlockState lower = level.getBlockState(lowerPos);
        if (!(lower.getBlock() instanceof DoorBlock) || !lower.hasProperty(BlockStateProperties.OPEN)) {
            return;
        }
        BlockPos upperPos = lowerPos.above();
        BlockState upper = level.getBlockState(upperPos);
        level.setBlock(lowerPos, lower.setValue(BlockStateProperties.OPEN, open), Block.UPDATE_CLIENTS);
        if (upper.getBlock() instanceof DoorBlock && upper.hasProperty(BlockStateProperties.OPEN)) {
            level.setBlock(upperPos, upper.setValue(BlockStateProperties.OPEN, open), Block.UPDATE_ALL);
        }
    }

    /**
     * Both cells must be door blocks with LOWER below and UPPER above, so a lone half or two
     * stacked lower halves fail.
     */
    private static boolean doorExists(Level level, BlockPos lowerPos) {
        BlockState lower = level.getBlockState(lowerPos);
        BlockState upper = level.getBlockState(lowerPos.above());
        return lower.getBlock() instanceof DoorBlock
                && upper.getBlock() instanceof DoorBlock
                && lower.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && upper.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && lower.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER
                && upper.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER;
    }

    /**
     * Returns a closed, unpowered lower half facing the module's front; hinge side is the only
     * part that differs between the two doors.
     */
    private static BlockState makeDoor(Direction front, DoorHingeSide hinge) {
        return PlanetaryTerraforming.HABITAT_PRESSURE_DOOR.get().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, front)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER)
                .setValue(BlockStateProperties.DOOR_HINGE, hinge)
                .setValue(BlockStateProperties.OPEN, false)
                .setValue(BlockStateProperties.POWERED, false);
    }

    private static BlockState makePressurePlate() {
        return Blocks.POLISHED_BLACKSTONE_PRESSURE_PLATE.defaultBlockState()
                .setValue(BlockStateProperties.POWERED, false);
    }

    /**
     * Result of getButtonTarget: which door a clicked button position controls.
     */
    public enum ButtonTarget {
        NONE,
        INNER,
        OUTER
    }
}
