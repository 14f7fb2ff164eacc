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

/**
 * All geometry here is written as local offsets (lx across, dy up, lz forward from center) and
 * only becomes world positions through localToWorld, so every constant below is a local value.
 */
public final class HabitatBlueprint {
    /**
     * The main hab spans local X and Z from -5 to 5, an 11-block square whose outer ring is wall;
     * floor and roof cover the whole square.
     */
    public static final int HALF_SIZE = 5;
    /**
     * Interior spans -4..4, the 9×9 area inside the walls, used for clearing, panel depth and the
     * containsPlayer box.
     */
    public static final int INTERIOR_HALF_SIZE = HALF_SIZE - 1;
    /**
     * Top foundation layer, one below center; the seal checks in this class test only this layer
     * as floor, while the layer at FOUNDATION_BOTTOM_Y is placed and validated but never checked.
     */
    public static final int FLOOR_Y = -1;
    public static final int FOUNDATION_BOTTOM_Y = -2;
    /**
     * Roof sits at dy 5, so walls occupy dy 0 through 4, which is why INTERIOR_HEIGHT equals this
     * value as a count of wall layers.
     */
    public static final int ROOF_Y = 5;
    public static final int INTERIOR_HEIGHT = ROOF_Y;

    // Airlock layout in the same rotated front-local coordinate system as HabitatExpansionBlueprint.
    // Z=5 is the pressurized main-hab wall. The airlock spans Z 6..8.
    // The Z=8 wall is the outside/EVA wall.
    public static final int AIRLOCK_HALF_WIDTH = 2;
    /**
     * The inner door sits in the main front wall at local Z 5, so the airlock shares that wall
     * instead of having its own inner wall.
     */
    public static final int AIRLOCK_INNER_Z = HALF_SIZE;
    /**
     * Outer wall at Z 8; the outside landing and plate sit one further out at Z 9.
     */
    public static final int AIRLOCK_OUTER_Z = HALF_SIZE + 3;
    /**
     * Airlock roof at dy 3 leaves three wall layers, dy 0 to 2, with the doors filling dy 0 and 1.
     */
    public static final int AIRLOCK_ROOF_Y = 3;
    /**
     * Chamber interior rows are Z 6 and 7; Z 6 is also where the airlock foundation and side walls
     * begin.
     */
    public static final int AIRLOCK_INTERIOR_MIN_Z = AIRLOCK_INNER_Z + 1;
    public static final int AIRLOCK_INTERIOR_MAX_Z = AIRLOCK_OUTER_Z - 1;

    /**
     * Equals AIRLOCK_OUTER_Z + 1, the farthest local offset any placement reaches (landing and
     * outside plate at Z 9); the sideways extent is only 5.
     */
    public static final int MAX_HORIZONTAL_EXTENT = 9;

    private HabitatBlueprint() {
    }

    /**
     * Tags placements by phase; createPlacements does not sort by stage, so airlock FOUNDATION
     * entries follow the main ROOF and FIXTURES entries in the list.
     */
    public enum Stage {
        FOUNDATION,
        WALLS,
        ROOF,
        FIXTURES,
        DOOR
    }

    /**
     * doorPair marks pos as the lower half of a two-block door; place, the prefab position lookups
     * and removal all derive the upper half as pos.above() instead of storing a second entry.
     */
    public record Placement(BlockPos pos, BlockState state, Stage stage, boolean doorPair) {
    }

    /**
     * Result of the site checks; message holds either "Area clear" or the first problem found,
     * naming local coordinates when a cell is at fault.
     */
    public record Validation(boolean valid, String message) {
        public static Validation ok() {
            return new Validation(true, "Area clear");
        }

        public static Validation fail(String message) {
            return new Validation(false, message);
        }
    }

    /**
     * Builds the full ordered list: main foundation (two layers of 121, the first 242 entries),
     * main walls with windows and the inner door gap, main roof, four ceiling lights, then airlock
     * foundation, walls, roof and light, both doors, plates, landing and panels. The order is part
     * of the contract, because isBuiltPrefabPosition and removeGeneratedBlocks treat a count as a
     * prefix of this list, so inserting or reordering entries shifts what a partial build claims.
     * No entry targets the center cell itself.
     */
    public static List<Placement> createPlacements(BlockPos center, Direction front) {
        List<Placement> placements = new ArrayList<>();
        BlockState foundation = PlanetaryTerraforming.HABITAT_FLOOR_PLATE.get().defaultBlockState();
        BlockState wall = PlanetaryTerraforming.HABITAT_PANEL.get().defaultBlockState();
        BlockState glass = PlanetaryTerraforming.HABITAT_GLASS.get().defaultBlockState();
        BlockState roof = PlanetaryTerraforming.HABITAT_REINFORCED_PANEL.get().defaultBlockState();
        BlockState light = PlanetaryTerraforming.SHIP_EMERGENCY_LIGHT.get().defaultBlockState();

        // Two foundation layers, dy -2 and -1, across the whole 11×11 square.
        for (int y = FOUNDATION_BOTTOM_Y; y <= FLOOR_Y; y++) {
            for (int lx = -HALF_SIZE; lx <= HALF_SIZE; lx++) {
                for (int lz = -HALF_SIZE; lz <= HALF_SIZE; lz++) {
                    placements.add(new Placement(localToWorld(center, front, lx, y, lz), foundation, Stage.FOUNDATION, false));
                }
            }
        }

        // Wall layers dy 0..4; only the outer ring is placed, 40 cells per layer, so the 9×9
        // interior stays open. Example: lx 3, lz -5 is boundary and placed; lx 4, lz 4 is skipped.
        for (int dy = 0; dy < INTERIOR_HEIGHT; dy++) {
            for (int lx = -HALF_SIZE; lx <= HALF_SIZE; lx++) {
                for (int lz = -HALF_SIZE; lz <= HALF_SIZE; lz++) {
                    boolean boundary = Math.abs(lx) == HALF_SIZE || Math.abs(lz) == HALF_SIZE;
                    if (!boundary) {
                        continue;
                    }

                    // Leave a one-block-wide, two-block-tall opening in the front wall for the inner airlock door.
                    boolean innerDoorOpening = lx == 0 && lz == AIRLOCK_INNER_Z && (dy == 0 || dy == 1);
                    // This drops two front-wall cells, lx 0 at dy 0 and 1, which the inner door
                    // fills later, leaving 198 main wall entries.
                    if (innerDoorOpening) {
                        continue;
                    }

                    // Glass goes on dy 2 and 3 at fixed offsets on each wall; every other ring
                    // cell is plain panel.
                    boolean window = isWindowCell(lx, lz, dy);
                    placements.add(new Placement(localToWorld(center, front, lx, dy, lz), window ? glass : wall, Stage.WALLS, false));
                }
            }
        }

        // The roof covers the full 11×11 square at dy 5, corners included, unlike the wall ring.
        for (int lx = -HALF_SIZE; lx <= HALF_SIZE; lx++) {
            for (int lz = -HALF_SIZE; lz <= HALF_SIZE; lz++) {
                placements.add(new Placement(localToWorld(center, front, lx, ROOF_Y, lz), roof, Stage.ROOF, false));
            }
        }

        // Lights hang at dy 4, directly under the roof, three blocks out from center along each
        // diagonal.
        int[][] lightOffsets = new int[][]{{-3, -3}, {3, -3}, {-3, 3}, {3, 3}};
        for (int[] offset : lightOffsets) {
            placements.add(new Placement(localToWorld(center, front, offset[0], INTERIOR_HEIGHT - 1, offset[1]), light, Stage.FIXTURES, false));
        }

        // Airlock shell. This encloses the Z-axis airlock so the inner door opening leads into a pressurized chamber.
        for (int y = FOUNDATION_BOTTOM_Y; y <= FLOOR_Y; y++) {
            for (int lx = -AIRLOCK_HALF_WIDTH; lx <= AIRLOCK_HALF_WIDTH; lx++) {
                // Starts at Z 6 because Z 5 and below already belong to the main foundation, and
                // runs out under the outer wall at Z 8.
                for (int lz = AIRLOCK_INTERIOR_MIN_Z; lz <= AIRLOCK_OUTER_Z; lz++) {
                    placements.add(new Placement(localToWorld(center, front, lx, y, lz), foundation, Stage.FOUNDATION, false));
                }
            }
        }

        // Side walls run the whole chamber depth at lx ±2; the outer wall only needs lx -1..1 at Z
        // 8, since its ends are the side walls' last cells.
        for (int dy = 0; dy < AIRLOCK_ROOF_Y; dy++) {
            for (int lz = AIRLOCK_INTERIOR_MIN_Z; lz <= AIRLOCK_OUTER_Z; lz++) {
                placements.add(new Placement(localToWorld(center, front, -AIRLOCK_HALF_WIDTH, dy, lz), wall, Stage.WALLS, false));
                placements.add(new Placement(localToWorld(center, front, AIRLOCK_HALF_WIDTH, dy, lz), wall, Stage.WALLS, false));
            }

            for (int lx = -AIRLOCK_HALF_WIDTH + 1; lx < AIRLOCK_HALF_WIDTH; lx++) {
                // Leaves lx 0 at dy 0 and 1 for the outer door; dy 2 above the door is walled.
                boolean outerDoorOpening = lx == 0 && (dy == 0 || dy == 1);
                if (outerDoorOpening) {
                    continue;
                }
                placements.add(new Placement(localToWorld(center, front, lx, dy, AIRLOCK_OUTER_Z), wall, Stage.WALLS, false));
            }
        }

        // The airlock roof at dy 3 spans 5×3 cells, covering both side walls and the outer wall.
        for (int lx = -AIRLOCK_HALF_WIDTH; lx <= AIRLOCK_HALF_WIDTH; lx++) {
            for (int lz = AIRLOCK_INTERIOR_MIN_Z; lz <= AIRLOCK_OUTER_Z; lz++) {
                placements.add(new Placement(localToWorld(center, front, lx, AIRLOCK_ROOF_Y, lz), roof, Stage.ROOF, false));
            }
        }
        // Chamber light at dy 2, just under the airlock roof, over row Z 7.
        placements.add(new Placement(localToWorld(center, front, 0, AIRLOCK_ROOF_Y - 1, AIRLOCK_INNER_Z + 2), light, Stage.FIXTURES, false));

        // Doors are listed after every wall and roof entry, and their upper halves fill the dy 1
        // cells left open above. The inner door gets a left hinge and the outer a right one, both
        // facing front and starting closed and unpowered.
        placements.add(new Placement(innerDoorPos(center, front), makeAirlockDoor(front, DoorHingeSide.LEFT), Stage.DOOR, true));
        placements.add(new Placement(outerDoorPos(center, front), makeAirlockDoor(front, DoorHingeSide.RIGHT), Stage.DOOR, true));

        // Pressure plates in front of and inside the airlock doors.
        placements.add(new Placement(insideMainAirlockPlatePos(center, front), makeAirlockPressurePlate(), Stage.FIXTURES, false));
        placements.add(new Placement(chamberInnerAirlockPlatePos(center, front), makeAirlockPressurePlate(), Stage.FIXTURES, false));
        placements.add(new Placement(chamberOuterAirlockPlatePos(center, front), makeAirlockPressurePlate(), Stage.FIXTURES, false));

        // Landing block beyond the outer/EVA door that carries the outside pressure plate.
        placements.add(new Placement(outsideAirlockLandingPos(center, front), foundation, Stage.FOUNDATION, false));

        // Both panels sit against the inside of the front wall at Z 4, dy 1, either side of the
        // door, and face front.getOpposite(), back into the room.
        placements.add(new Placement(oxygenPanelPos(center, front),
                PlanetaryTerraforming.HABITAT_OXYGEN_PROCESSOR.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, front.getOpposite()),
                Stage.FIXTURES, false));
        placements.add(new Placement(environmentPanelPos(center, front),
                PlanetaryTerraforming.HABITAT_ENVIRONMENT_CONTROLLER.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, front.getOpposite()),
                Stage.FIXTURES, false));
        // The outside plate is listed after the landing entry, so in list order the block it
        // stands on comes first.
        placements.add(new Placement(outsideAirlockPlatePos(center, front), makeAirlockPressurePlate(), Stage.FIXTURES, false));

        return placements;
    }

    public static BlockPos oxygenPanelPos(BlockPos center, Direction front) {
        return localToWorld(center, front, -3, 1, INTERIOR_HALF_SIZE);
    }

    public static BlockPos environmentPanelPos(BlockPos center, Direction front) {
        return localToWorld(center, front, 3, 1, INTERIOR_HALF_SIZE);
    }

    /**
     * Every airlock door uses this state shape with only the hinge differing; it is always the
     * lower half, and place derives the upper.
     */
    private static BlockState makeAirlockDoor(Direction front, DoorHingeSide hinge) {
        return PlanetaryTerraforming.HABITAT_PRESSURE_DOOR.get().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, front)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER)
                .setValue(BlockStateProperties.DOOR_HINGE, hinge)
                .setValue(BlockStateProperties.OPEN, false)
                .setValue(BlockStateProperties.POWERED, false);
    }

    /**
     * Shared plate state for createPlacements and the legacy migration, starting unpowered.
     */
    private static BlockState makeAirlockPressurePlate() {
        return Blocks.POLISHED_BLACKSTONE_PRESSURE_PLATE.defaultBlockState()
                .setValue(BlockStateProperties.POWERED, false);
    }

    /**
     * Checks five regions in order and returns the first failure: main foundation, airlock
     * foundation, main volume dy 0..5 including the roof layer, airlock volume dy 0..3, then the
     * outside landing and its plate cell. Foundation cells go through
     * HabitatFoundationRules.canReplace; the rest must be air or replaceable with no fluid.
     * Failure messages name local, not world, coordinates.
     */
    public static Validation validateDeploymentArea(Level level, BlockPos center, Direction front) {
        for (int dy = FOUNDATION_BOTTOM_Y; dy <= FLOOR_Y; dy++) {
            for (int lx = -HALF_SIZE; lx <= HALF_SIZE; lx++) {
                for (int lz = -HALF_SIZE; lz <= HALF_SIZE; lz++) {
                    Validation result = validateFoundationCell(level, localToWorld(center, front, lx, dy, lz), lx, dy, lz);
                    if (!result.valid()) {
                        return result;
                    }
                }
            }
        }

        for (int dy = FOUNDATION_BOTTOM_Y; dy <= FLOOR_Y; dy++) {
            for (int lx = -AIRLOCK_HALF_WIDTH; lx <= AIRLOCK_HALF_WIDTH; lx++) {
                for (int lz = AIRLOCK_INTERIOR_MIN_Z; lz <= AIRLOCK_OUTER_Z; lz++) {
                    Validation result = validateFoundationCell(level, localToWorld(center, front, lx, dy, lz), lx, dy, lz);
                    if (!result.valid()) {
                        return result;
                    }
                }
            }
        }

        for (int dy = 0; dy <= ROOF_Y; dy++) {
            for (int lx = -HALF_SIZE; lx <= HALF_SIZE; lx++) {
                for (int lz = -HALF_SIZE; lz <= HALF_SIZE; lz++) {
                    BlockPos pos = localToWorld(center, front, lx, dy, lz);
                    // The center cell is skipped, so whatever occupies it never blocks deployment;
                    // no placement targets it either.
                    if (pos.equals(center)) {
                        continue;
                    }
                    Validation result = validateReplaceableCell(level, pos, lx, dy, lz);
                    if (!result.valid()) {
                        return result;
                    }
                }
            }
        }

        // Starts at Z 6 because the shared front wall at Z 5 was already covered by the main
        // volume pass.
        for (int dy = 0; dy <= AIRLOCK_ROOF_Y; dy++) {
            for (int lx = -AIRLOCK_HALF_WIDTH; lx <= AIRLOCK_HALF_WIDTH; lx++) {
                for (int lz = AIRLOCK_INTERIOR_MIN_Z; lz <= AIRLOCK_OUTER_Z; lz++) {
                    Validation result = validateReplaceableCell(level, localToWorld(center, front, lx, dy, lz), lx, dy, lz);
                    if (!result.valid()) {
                        return result;
                    }
                }
            }
        }

        // The landing gets its local coordinates passed in so a failure message reports (0,-1,9).
        Validation outsideLandingValidation = validateFoundationCell(level, outsideAirlockLandingPos(center, front), 0, FLOOR_Y, AIRLOCK_OUTER_Z + 1);
        if (!outsideLandingValidation.valid()) {
            return outsideLandingValidation;
        }

        Validation outsidePlateValidation = validateReplaceableCell(level, outsideAirlockPlatePos(center, front), 0, 0, AIRLOCK_OUTER_Z + 1);
        if (!outsidePlateValidation.valid()) {
            return outsidePlateValidation;
        }

        return Validation.ok();
    }

    private static Validation validateFoundationCell(Level level, BlockPos pos, int lx, int dy, int lz) {
        if (!HabitatFoundationRules.canReplace(level, pos)) {
            return Validation.fail("Foundation blocked near " + relativeText(lx, dy, lz));
        }
        return Validation.ok();
    }

    /**
     * Non-replaceable solids are reported before fluids; a replaceable block that holds fluid,
     * such as a fluid source itself, still fails on the second check.
     */
    private static Validation validateReplaceableCell(Level level, BlockPos pos, int lx, int dy, int lz) {
        BlockState state = level.getBlockState(pos);
        if (!state.isAir() && !state.canBeReplaced()) {
            return Validation.fail("Obstruction near " + relativeText(lx, dy, lz));
        }
        if (!state.getFluidState().isEmpty()) {
            return Validation.fail("Fluid inside deployment area");
        }
        return Validation.ok();
    }

    /**
     * Removes only non-air replaceable blocks from the 9×9 interior (dy 0..4) and the chamber
     * interior (lx -1..1, Z 6..7, dy 0..2); solid blocks stay and the center cell is never
     * touched. Wall, roof and floor cells are not cleared here; place overwrites them.
     */
    public static void clearReplaceableInterior(Level level, BlockPos center, Direction front) {
        for (int dy = 0; dy < INTERIOR_HEIGHT; dy++) {
            for (int lx = -INTERIOR_HALF_SIZE; lx <= INTERIOR_HALF_SIZE; lx++) {
                for (int lz = -INTERIOR_HALF_SIZE; lz <= INTERIOR_HALF_SIZE; lz++) {
                    clearReplaceableCell(level, center, localToWorld(center, front, lx, dy, lz));
                }
            }
        }

        for (int dy = 0; dy < AIRLOCK_ROOF_Y; dy++) {
            for (int lx = -AIRLOCK_HALF_WIDTH + 1; lx <= AIRLOCK_HALF_WIDTH - 1; lx++) {
                for (int lz = AIRLOCK_INNER_Z + 1; lz <= AIRLOCK_OUTER_Z - 1; lz++) {
                    clearReplaceableCell(level, center, localToWorld(center, front, lx, dy, lz));
                }
            }
        }
    }

    private static void clearReplaceableCell(Level level, BlockPos center, BlockPos pos) {
        if (pos.equals(center)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (!state.isAir() && state.canBeReplaced()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Doors are written in two steps: the lower half with UPDATE_CLIENTS only, so no neighbour
     * updates fire while it stands alone, then the upper half with UPDATE_ALL, which notifies
     * neighbours once both halves exist. Every other entry is a single UPDATE_ALL write.
     */
    public static void place(Level level, Placement placement) {
        if (placement.doorPair()) {
            BlockState lower = placement.state();
            // Derived from the lower state, so facing, hinge and open flag always match between
            // halves.
            BlockState upper = lower.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
            level.setBlock(placement.pos(), lower, Block.UPDATE_CLIENTS);
            level.setBlock(placement.pos().above(), upper, Block.UPDATE_ALL);
            return;
        }
        level.setBlock(placement.pos(), placement.state(), Block.UPDATE_ALL);
    }

    /**
     * Mask 0 enables no expansion port, so only the main hab and its inner door logic are checked.
     */
    public static boolean isSealIntact(Level level, BlockPos center, Direction front) {
        return isSealIntact(level, center, front, 0);
    }

    /**
     * Runs the same main-hab checks as the four-argument isSealIntact, but an enabled port's wall
     * openings are accepted without checking that port's module, so this can return true while the
     * module itself leaks.
     */
    public static boolean isMainSealIntact(Level level, BlockPos center, Direction front, int expansionMask) {
        // Floor means only the FLOOR_Y layer; the lower foundation layer is ignored.
        for (int lx = -HALF_SIZE; lx <= HALF_SIZE; lx++) {
            for (int lz = -HALF_SIZE; lz <= HALF_SIZE; lz++) {
                if (!isAirtightCell(level, localToWorld(center, front, lx, FLOOR_Y, lz))) {
                    return false;
                }
                if (!isAirtightCell(level, localToWorld(center, front, lx, ROOF_Y, lz))) {
                    return false;
                }
            }
        }

        for (int dy = 0; dy < INTERIOR_HEIGHT; dy++) {
            for (int lx = -HALF_SIZE; lx <= HALF_SIZE; lx++) {
                if (!checkMainWallCell(level, center, front, lx, dy, -HALF_SIZE, expansionMask)) {
                    return false;
                }
                if (!checkMainWallCell(level, center, front, lx, dy, HALF_SIZE, expansionMask)) {
                    return false;
                }
            }

            // Side walls cover lz -4..4 only, since the corners at lz ±5 were already tested by
            // the front and back rows above.
            for (int lz = -INTERIOR_HALF_SIZE; lz < HALF_SIZE; lz++) {
                if (!checkMainWallCell(level, center, front, -HALF_SIZE, dy, lz, expansionMask)) {
                    return false;
                }
                if (!checkMainWallCell(level, center, front, HALF_SIZE, dy, lz, expansionMask)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Runs the main checks first, then each port whose bit is set in expansionMask must report its
     * module sealed through HabitatExpansionBlueprint. Example: a mask with one port bit set
     * accepts that port's opening in the main wall but also requires that port's module to be
     * intact.
     */
    public static boolean isSealIntact(Level level, BlockPos center, Direction front, int expansionMask) {
        for (int lx = -HALF_SIZE; lx <= HALF_SIZE; lx++) {
            for (int lz = -HALF_SIZE; lz <= HALF_SIZE; lz++) {
                if (!isAirtightCell(level, localToWorld(center, front, lx, FLOOR_Y, lz))) {
                    return false;
                }
                if (!isAirtightCell(level, localToWorld(center, front, lx, ROOF_Y, lz))) {
                    return false;
                }
            }
        }

        for (int dy = 0; dy < INTERIOR_HEIGHT; dy++) {
            for (int lx = -HALF_SIZE; lx <= HALF_SIZE; lx++) {
                if (!checkMainWallCell(level, center, front, lx, dy, -HALF_SIZE, expansionMask)) {
                    return false;
                }
                if (!checkMainWallCell(level, center, front, lx, dy, HALF_SIZE, expansionMask)) {
                    return false;
                }
            }

            for (int lz = -INTERIOR_HALF_SIZE; lz < HALF_SIZE; lz++) {
                if (!checkMainWallCell(level, center, front, -HALF_SIZE, dy, lz, expansionMask)) {
                    return false;
                }
                if (!checkMainWallCell(level, center, front, HALF_SIZE, dy, lz, expansionMask)) {
                    return false;
                }
            }
        }

        for (HabitatExpansionBlueprint.Port port : HabitatExpansionBlueprint.Port.values()) {
            if ((expansionMask & port.bit()) != 0 && !HabitatExpansionBlueprint.isModuleSealIntact(level, center, front, port)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Decides one main-wall cell. An opening of any enabled port passes at once. The two inner
     * door cells need a door block with an OPEN property: closed passes, open defers to
     * isAirlockOuterSealIntact. Any other cell must be airtight. Each door half is judged from its
     * own state.
     */
    private static boolean checkMainWallCell(Level level, BlockPos center, Direction front, int lx, int dy, int lz, int expansionMask) {
        for (HabitatExpansionBlueprint.Port port : HabitatExpansionBlueprint.Port.values()) {
            if ((expansionMask & port.bit()) != 0 && HabitatExpansionBlueprint.isMainWallOpeningCell(port, lx, dy, lz)) {
                return true;
            }
        }

        // The inner door cells count as sealed while the door is closed, or while it is open
        // as long as the airlock shell and its outer door still hold the seal.
        boolean innerDoorCell = lx == 0 && lz == AIRLOCK_INNER_Z && (dy == 0 || dy == 1);
        BlockPos pos = localToWorld(center, front, lx, dy, lz);
        if (!innerDoorCell) {
            return isAirtightCell(level, pos);
        }

        BlockState state = level.getBlockState(pos);
        // A missing or replaced door fails even when the cell holds a solid block, because door
        // cells are never tested for airtightness.
        if (!(state.getBlock() instanceof DoorBlock)) {
            return false;
        }
        if (!state.hasProperty(BlockStateProperties.OPEN)) {
            return false;
        }
        if (!state.getValue(BlockStateProperties.OPEN)) {
            return true;
        }
        return isAirlockOuterSealIntact(level, center, front);
    }

    /**
     * Requires both halves of both doors to be door blocks, then an airtight floor and roof over
     * the 5×3 airlock footprint, both side walls and the outer wall around its door gap. The
     * shared wall at Z 5 is not checked here, and neither door's open state is considered.
     */
    public static boolean isAirlockShellIntact(Level level, BlockPos center, Direction front) {
        if (!doorExists(level, innerDoorPos(center, front))) {
            return false;
        }
        if (!doorExists(level, outerDoorPos(center, front))) {
            return false;
        }

        for (int lx = -AIRLOCK_HALF_WIDTH; lx <= AIRLOCK_HALF_WIDTH; lx++) {
            for (int lz = AIRLOCK_INTERIOR_MIN_Z; lz <= AIRLOCK_OUTER_Z; lz++) {
                if (!isAirtightCell(level, localToWorld(center, front, lx, FLOOR_Y, lz))) {
                    return false;
                }
                if (!isAirtightCell(level, localToWorld(center, front, lx, AIRLOCK_ROOF_Y, lz))) {
                    return false;
                }
            }
        }

        for (int dy = 0; dy < AIRLOCK_ROOF_Y; dy++) {
            for (int lz = AIRLOCK_INTERIOR_MIN_Z; lz <= AIRLOCK_OUTER_Z; lz++) {
                if (!isAirtightCell(level, localToWorld(center, front, -AIRLOCK_HALF_WIDTH, dy, lz))) {
                    return false;
                }
                if (!isAirtightCell(level, localToWorld(center, front, AIRLOCK_HALF_WIDTH, dy, lz))) {
                    return false;
                }
            }

            for (int lx = -AIRLOCK_HALF_WIDTH + 1; lx < AIRLOCK_HALF_WIDTH; lx++) {
                boolean outerDoorCell = lx == 0 && (dy == 0 || dy == 1);
                if (outerDoorCell) {
                    continue;
                }
                if (!isAirtightCell(level, localToWorld(center, front, lx, dy, AIRLOCK_OUTER_Z))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The chamber counts as sealed to the outside only with an intact shell and the outer door
     * closed; a missing outer door already fails inside the shell check.
     */
    public static boolean isAirlockOuterSealIntact(Level level, BlockPos center, Direction front) {
        return isAirlockShellIntact(level, center, front) && !isDoorOpen(level, outerDoorPos(center, front));
    }

    public static BlockPos insideMainAirlockPlatePos(BlockPos center, Direction front) {
        // In front of the inner door, on the main-hab side.
        return localToWorld(center, front, 0, 0, AIRLOCK_INNER_Z - 1);
    }

    public static BlockPos chamberInnerAirlockPlatePos(BlockPos center, Direction front) {
        // Inside the chamber, next to the inner door.
        return localToWorld(center, front, 0, 0, AIRLOCK_INTERIOR_MIN_Z);
    }

    public static BlockPos chamberOuterAirlockPlatePos(BlockPos center, Direction front) {
        // Inside the chamber, next to the outer door.
        return localToWorld(center, front, 0, 0, AIRLOCK_INTERIOR_MAX_Z);
    }

    public static BlockPos outsideAirlockLandingPos(BlockPos center, Direction front) {
        // Landing block one block below the outside access plate, outside the pressurized shell.
        return localToWorld(center, front, 0, FLOOR_Y, AIRLOCK_OUTER_Z + 1);
    }

    public static BlockPos outsideAirlockPlatePos(BlockPos center, Direction front) {
        // Just outside the outer door.
        return localToWorld(center, front, 0, 0, AIRLOCK_OUTER_Z + 1);
    }

    /**
     * Result of getAirlockButtonTarget: which door a legacy button position operates, or NONE.
     */
    public enum AirlockButtonTarget {
        NONE,
        INNER,
        OUTER
    }

    // Positions of the legacy airlock buttons, which have been replaced by pressure plates.
    public static BlockPos insideMainAirlockButtonPos(BlockPos center, Direction front) {
        // Legacy buttons were mounted at dy 1; the main-side one sits at lx 2 on row Z 4.
        return localToWorld(center, front, AIRLOCK_HALF_WIDTH, 1, AIRLOCK_INNER_Z - 1);
    }

    public static BlockPos chamberInnerAirlockButtonPos(BlockPos center, Direction front) {
        // Both chamber buttons sit at lx -1, one on each interior row.
        return localToWorld(center, front, -AIRLOCK_HALF_WIDTH + 1, 1, AIRLOCK_INTERIOR_MIN_Z);
    }

    public static BlockPos chamberOuterAirlockButtonPos(BlockPos center, Direction front) {
        return localToWorld(center, front, -AIRLOCK_HALF_WIDTH + 1, 1, AIRLOCK_INTERIOR_MAX_Z);
    }

    public static BlockPos outsideAirlockButtonPos(BlockPos center, Direction front) {
        // The outside button mirrors the main-side one at lx 2, one block beyond the outer wall.
        return localToWorld(center, front, AIRLOCK_HALF_WIDTH, 1, AIRLOCK_OUTER_Z + 1);
    }

    /**
     * Exact position match only: the main-side and chamber-inner buttons map to INNER, the
     * chamber-outer and outside ones to OUTER, any other position to NONE.
     */
    public static AirlockButtonTarget getAirlockButtonTarget(BlockPos center, Direction front, BlockPos clickedPos) {
        if (clickedPos.equals(insideMainAirlockButtonPos(center, front))
                || clickedPos.equals(chamberInnerAirlockButtonPos(center, front))) {
            return AirlockButtonTarget.INNER;
        }
        if (clickedPos.equals(chamberOuterAirlockButtonPos(center, front))
                || clickedPos.equals(outsideAirlockButtonPos(center, front))) {
            return AirlockButtonTarget.OUTER;
        }
        return AirlockButtonTarget.NONE;
    }

    /**
     * Replaces anything only when at least one polished blackstone button still stands at a legacy
     * position; a call that finds none returns without touching the level. Every button found is
     * removed, then the landing and all four plates are placed wherever their cells are air or
     * replaceable, and occupied cells are left alone.
     */
    public static void migrateLegacyAirlockButtonsToPlates(Level level, BlockPos center, Direction front) {
        List<BlockPos> oldButtons = List.of(
                insideMainAirlockButtonPos(center, front),
                chamberInnerAirlockButtonPos(center, front),
                chamberOuterAirlockButtonPos(center, front),
                outsideAirlockButtonPos(center, front)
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

        // The landing goes in before the plates so the outside plate has a block under it at dy
        // -1.
        BlockPos landing = outsideAirlockLandingPos(center, front);
        BlockState landingState = level.getBlockState(landing);
        if (landingState.isAir() || landingState.canBeReplaced()) {
            level.setBlock(landing, PlanetaryTerraforming.HABITAT_FLOOR_PLATE.get().defaultBlockState(), Block.UPDATE_ALL);
        }

        for (BlockPos pos : List.of(
                insideMainAirlockPlatePos(center, front),
                chamberInnerAirlockPlatePos(center, front),
                chamberOuterAirlockPlatePos(center, front),
                outsideAirlockPlatePos(center, front)
        )) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.canBeReplaced()) {
                level.setBlock(pos, makeAirlockPressurePlate(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Door positions always name the lower half at dy 0; the upper half is at dy 1.
     */
    public static BlockPos innerDoorPos(BlockPos center, Direction front) {
        return localToWorld(center, front, 0, 0, AIRLOCK_INNER_Z);
    }

    public static BlockPos outerDoorPos(BlockPos center, Direction front) {
        return localToWorld(center, front, 0, 0, AIRLOCK_OUTER_Z);
    }

    /**
     * False for anything that is not a door with an OPEN property, so a missing door reads as
     * closed.
     */
    public static boolean isDoorOpen(Level level, BlockPos lowerDoorPos) {
        BlockState state = level.getBlockState(lowerDoorPos);
        return state.getBlock() instanceof DoorBlock && state.hasProperty(BlockStateProperties.OPEN) && state.getValue(BlockStateProperties.OPEN);
    }

    public static void setInnerDoorOpen(Level level, BlockPos center, Direction front, boolean open) {
        // Closing is never blocked; only opening checks the other door. A missing outer door reads
        // as closed, so the inner door still opens.
        if (open && isDoorOpen(level, outerDoorPos(center, front))) {
            // Airlock failsafe: the inner door will not open while the outer door is open.
            return;
        }
        setDoorOpen(level, innerDoorPos(center, front), open);
    }

    public static void setOuterDoorOpen(Level level, BlockPos center, Direction front, boolean open) {
        if (open && isDoorOpen(level, innerDoorPos(center, front))) {
            // Airlock failsafe: the outer/access door will not open while the inner/main-hab door is open.
            return;
        }
        setDoorOpen(level, outerDoorPos(center, front), open);
    }

    /**
     * Does nothing unless the lower cell is a door with OPEN. The upper state is read before the
     * lower is written and updated only if it is a door too; the lower write uses UPDATE_CLIENTS
     * and the upper UPDATE_ALL, as in place.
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
     * Both halves must be DoorBlock instances; open state and hinge are not checked.
     */
    private static boolean doorExists(Level level, BlockPos lowerPos) {
        BlockState lower = level.getBlockState(lowerPos);
        BlockState upper = level.getBlockState(lowerPos.above());
        return lower.getBlock() instanceof DoorBlock && upper.getBlock() instanceof DoorBlock;
    }

    /**
     * Airtight means not air, not replaceable and holding no fluid, so a waterlogged solid block
     * still fails.
     */
    private static boolean isAirtightCell(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && !state.canBeReplaced() && state.getFluidState().isEmpty();
    }

    private static boolean isExpansionPortMarkerCell(int lx, int lz, int dy) {
        if (dy < 0 || dy > 2) {
            return false;
        }
        return (lx == -HALF_SIZE && Math.abs(lz) <= 1)
                || (lx == HALF_SIZE && Math.abs(lz) <= 1)
                || (lz == -HALF_SIZE && Math.abs(lx) <= 1);
    }

    /**
     * Windows occupy dy 2 and 3. Side walls (|lx| 5) get glass at lz -2, -1, 1, 2; front and back
     * walls (|lz| 5) at lx -3, -2, 2, 3. Corners get none, because the side-wall test runs first
     * and ±5 is not in its set, giving 32 glass cells in all.
     */
    private static boolean isWindowCell(int lx, int lz, int dy) {
        if (dy != 2 && dy != 3) {
            return false;
        }
        if (Math.abs(lx) == HALF_SIZE) {
            return lz == -2 || lz == -1 || lz == 1 || lz == 2;
        }
        if (Math.abs(lz) == HALF_SIZE) {
            return lx == -3 || lx == -2 || lx == 2 || lx == 3;
        }
        return false;
    }

    /**
     * Unrotated world box: X and Z from center-4 to center+5, the full extent of the 9×9 interior
     * blocks, and Y from center to center+5. Example: center x 100 accepts x 96.0 through 105.0.
     * It holds for any facing because the interior is square around center, and it leaves out the
     * airlock.
     */
    public static boolean containsPlayer(BlockPos center, double x, double y, double z) {
        return x >= center.getX() - INTERIOR_HALF_SIZE && x <= center.getX() + INTERIOR_HALF_SIZE + 1.0D
                && z >= center.getZ() - INTERIOR_HALF_SIZE && z <= center.getZ() + INTERIOR_HALF_SIZE + 1.0D
                && y >= center.getY() && y <= center.getY() + INTERIOR_HEIGHT;
    }

    /**
     * Measured from the middle of the center block, chamber cells lx -1..1 span -1.5..1.5 and rows
     * Z 6..7 span 5.5..7.5. The limits 1.45 and 5.55 therefore sit 0.05 inside the side walls and
     * near edge, 7.55 lies 0.05 into the outer wall, and height runs from -0.1 to 2.95.
     */
    public static boolean containsAirlockPlayer(BlockPos center, Direction front, Player player) {
        double localX = localX(center, front, player.getX(), player.getZ());
        double localZ = localZ(center, front, player.getX(), player.getZ());
        double localY = player.getY() - center.getY();

        return Math.abs(localX) <= 1.45D
                && localZ >= AIRLOCK_INTERIOR_MIN_Z - 0.45D
                && localZ <= 7.55D
                && localY >= -0.1D
                && localY <= AIRLOCK_ROOF_Y - 0.05D;
    }

    /**
     * Outside trigger zone: local Z 8.35 to 10.75, |localX| up to 2.15, height -0.25 to 3.25.
     * Example: a player centred on the outside plate at Z 9 has localZ 9.0, which falls inside.
     */
    public static boolean isPlayerAtOutsideAirlockTrigger(BlockPos center, Direction front, Player player) {
        double localX = localX(center, front, player.getX(), player.getZ());
        double localZ = localZ(center, front, player.getX(), player.getZ());
        double localY = player.getY() - center.getY();

        return Math.abs(localX) <= AIRLOCK_HALF_WIDTH + 0.15D
                && localZ >= AIRLOCK_OUTER_Z + 0.35D
                && localZ <= AIRLOCK_OUTER_Z + 2.75D
                && localY >= -0.25D
                && localY <= AIRLOCK_ROOF_Y + 0.25D;
    }

    /**
     * Mirrors the outside zone on the main side: local Z 2.75 to 4.75, which includes the inside
     * plate cell at Z 4 (localZ 4.0 when centred on it).
     */
    public static boolean isPlayerAtInsideAirlockTrigger(BlockPos center, Direction front, Player player) {
        double localX = localX(center, front, player.getX(), player.getZ());
        double localZ = localZ(center, front, player.getX(), player.getZ());
        double localY = player.getY() - center.getY();

        return Math.abs(localX) <= AIRLOCK_HALF_WIDTH + 0.15D
                && localZ >= AIRLOCK_INNER_Z - 2.25D
                && localZ <= AIRLOCK_INNER_Z - 0.25D
                && localY >= -0.25D
                && localY <= AIRLOCK_ROOF_Y + 0.25D;
    }

    /**
     * Projects the world offset from the middle of the center block onto the right axis (clockwise
     * of front), while localZ projects onto front; for horizontal facings this inverts
     * localToWorld. Example: front NORTH gives right EAST, so localX is dx and localZ is -dz.
     */
    private static double localX(BlockPos center, Direction front, double worldX, double worldZ) {
        Direction right = front.getClockWise();
        double dx = worldX - (center.getX() + 0.5D);
        double dz = worldZ - (center.getZ() + 0.5D);
        return dx * right.getStepX() + dz * right.getStepZ();
    }

    private static double localZ(BlockPos center, Direction front, double worldX, double worldZ) {
        double dx = worldX - (center.getX() + 0.5D);
        double dz = worldZ - (center.getZ() + 0.5D);
        return dx * front.getStepX() + dz * front.getStepZ();
    }

    /**
     * Local X steps along the direction clockwise of front, local Z along front, Y unchanged;
     * front is expected to be horizontal. Example: front NORTH (z step -1) gives right EAST, so
     * local (2, 0, 5) becomes center offset (2, 0, -5).
     */
    public static BlockPos localToWorld(BlockPos center, Direction front, int localX, int localY, int localZ) {
        Direction right = front.getClockWise();
        return center.offset(
                right.getStepX() * localX + front.getStepX() * localZ,
                localY,
                right.getStepZ() * localX + front.getStepZ() * localZ
        );
    }

    /**
     * Tests block type only, over a wider set than createPlacements places here (it also lists
     * frames, vanilla doors, buttons, farmland and more), and says nothing about position.
     */
    public static boolean isPotentialPrefabBlock(BlockState state) {
        return state.is(PlanetaryTerraforming.HABITAT_FLOOR_PLATE.get())
                || state.is(PlanetaryTerraforming.HABITAT_PANEL.get())
                || state.is(PlanetaryTerraforming.HABITAT_REINFORCED_PANEL.get())
                || state.is(PlanetaryTerraforming.HABITAT_FRAME.get())
                || state.is(Blocks.SMOOTH_STONE)
                || state.is(PlanetaryTerraforming.HABITAT_OXYGEN_PROCESSOR.get())
                || state.is(PlanetaryTerraforming.HABITAT_ENVIRONMENT_CONTROLLER.get())
                || state.is(Blocks.POLISHED_DEEPSLATE)
                || state.is(PlanetaryTerraforming.HABITAT_GLASS.get())
                || state.is(PlanetaryTerraforming.HABITAT_GREEN_GLASS.get())
                || state.is(Blocks.LIGHT_BLUE_STAINED_GLASS)
                || state.is(Blocks.LIME_STAINED_GLASS)
                || state.is(Blocks.FARMLAND)
                || state.is(PlanetaryTerraforming.GREENHOUSE_FARMLAND.get())
                || state.is(PlanetaryTerraforming.HABITAT_GRID_INTAKE.get())
                || state.is(PlanetaryTerraforming.HABITAT_POWER_OUTLET.get())
                || state.is(PlanetaryTerraforming.HABITAT_LOGISTICS_CORE.get())
                || state.is(PlanetaryTerraforming.HABITAT_LOGISTICS_TERMINAL.get())
                || state.is(PlanetaryTerraforming.HABITAT_LOGISTICS_INPUT.get())
                || state.is(PlanetaryTerraforming.HABITAT_LOGISTICS_OUTPUT.get())
                || state.is(PlanetaryTerraforming.HABITAT_FLUID_PORT.get())
                || state.is(PlanetaryTerraforming.SHIP_EMERGENCY_LIGHT.get())
                || state.is(Blocks.SEA_LANTERN)
                || state.is(Blocks.CUT_COPPER)
                || state.is(Blocks.COPPER_DOOR)
                || state.is(Blocks.IRON_DOOR)
                || state.is(PlanetaryTerraforming.HABITAT_PRESSURE_DOOR.get())
                || state.is(Blocks.POLISHED_BLACKSTONE_BUTTON)
                || state.is(Blocks.POLISHED_BLACKSTONE_PRESSURE_PLATE);
    }

    /**
     * Regenerates the placement list and checks only its first placementCount entries, clamped to
     * 0..size, so a negative count matches nothing. A door entry also claims the cell above it.
     * Example: a count of 242 covers exactly the two main foundation layers.
     */
    public static boolean isBuiltPrefabPosition(BlockPos center, Direction front, BlockPos target, int placementCount) {
        List<Placement> placements = createPlacements(center, front);
        int count = Math.max(0, Math.min(placementCount, placements.size()));

        for (int i = 0; i < count; i++) {
            Placement placement = placements.get(i);
            if (placement.pos().equals(target)) {
                return true;
            }
            if (placement.doorPair() && placement.pos().above().equals(target)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPrefabPosition(BlockPos center, Direction front, BlockPos target) {
        // Integer.MAX_VALUE clamps to the full list size, so every planned position counts.
        return isBuiltPrefabPosition(center, front, target, Integer.MAX_VALUE);
    }

    /**
     * The footprint test uses raw world offsets |dx|, |dz| ≤ 5, valid for any facing because the
     * main square is symmetric; it keeps main foundation, walls, roof, lights, inner door, panels
     * and inside plate, and drops the airlock and outside cells at local Z 6 and beyond.
     */
    public static boolean isMainPrefabPosition(BlockPos center, Direction front, BlockPos target) {
        if (!isInsideMainHorizontalFootprint(center, target)) {
            return false;
        }

        List<Placement> placements = createPlacements(center, front);
        for (Placement placement : placements) {
            if (!isInsideMainHorizontalFootprint(center, placement.pos())) {
                continue;
            }
            if (placement.pos().equals(target)) {
                return true;
            }
            if (placement.doorPair() && placement.pos().above().equals(target)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes every placement inside the main square however far a build got; releasedPositions is
     * passed through so listed cells survive.
     */
    public static void removeGeneratedMainBlocks(Level level, BlockPos center, Direction front, Set<Long> releasedPositions) {
        List<Placement> filtered = new ArrayList<>();
        for (Placement placement : createPlacements(center, front)) {
            if (isInsideMainHorizontalFootprint(center, placement.pos())) {
                filtered.add(placement);
            }
        }
        removeGeneratedPlacementsSafely(level, filtered, releasedPositions);
    }

    /**
     * Removes only the first placementCount entries, the same prefix that isBuiltPrefabPosition
     * counts as built.
     */
    public static void removeGeneratedBlocks(Level level, BlockPos center, Direction front, int placementCount, Set<Long> releasedPositions) {
        List<Placement> placements = createPlacements(center, front);
        int count = Math.max(0, Math.min(placementCount, placements.size()));
        List<Placement> subset = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            subset.add(placements.get(i));
        }

        removeGeneratedPlacementsSafely(level, subset, releasedPositions);
    }

    private static void removeGeneratedPlacementsSafely(Level level, List<Placement> placements, Set<Long> releasedPositions) {
        // Doors, buttons and plates are fragile and can pop into items if their support is removed
        // first, so they are removed before the rest of the structure.
        for (Placement placement : placements) {
            if (isFragilePrefabAttachmentOrDoor(level, placement)) {
                removePlacementCells(level, placement, releasedPositions);
            }
        }

        for (Placement placement : placements) {
            if (!isFragilePrefabAttachmentOrDoor(level, placement)) {
                removePlacementCells(level, placement, releasedPositions);
            }
        }
    }

    /**
     * Door entries count as fragile by definition; other entries are judged by the block now in
     * the world, not the planned state, so a plate or button standing where a panel was planned
     * also goes in the first pass.
     */
    private static boolean isFragilePrefabAttachmentOrDoor(Level level, Placement placement) {
        if (placement.doorPair()) {
            return true;
        }
        BlockState state = level.getBlockState(placement.pos());
        return state.is(Blocks.POLISHED_BLACKSTONE_BUTTON)
                || state.is(Blocks.POLISHED_BLACKSTONE_PRESSURE_PLATE);
    }

    /**
     * A door entry removes its upper half at pos.above() as well.
     */
    private static void removePlacementCells(Level level, Placement placement, Set<Long> releasedPositions) {
        removeOwnedCell(level, placement.pos(), releasedPositions);
        if (placement.doorPair()) {
            removeOwnedCell(level, placement.pos().above(), releasedPositions);
        }
    }

    /**
     * Positions are compared as BlockPos.asLong keys, and a null set releases nothing. Whatever
     * block is in the cell becomes air, whether or not this blueprint placed it.
     */
    private static void removeOwnedCell(Level level, BlockPos pos, Set<Long> releasedPositions) {
        if (releasedPositions != null && releasedPositions.contains(pos.asLong())) {
            return;
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    private static boolean isInsideMainHorizontalFootprint(BlockPos center, BlockPos pos) {
        return Math.abs(pos.getX() - center.getX()) <= HALF_SIZE
                && Math.abs(pos.getZ() - center.getZ()) <= HALF_SIZE;
    }

    /**
     * Formats local coordinates as "(lx,dy,lz)", for example "(-5,0,3)".
     */
    private static String relativeText(int x, int y, int z) {
        return "(" + x + "," + y + "," + z + ")";
    }
}
