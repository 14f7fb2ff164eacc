/*
 * Lays out, checks, seals and removes 9x9 expansion rooms attached to a habitat controller, either
 * beside the controller through one of three ports or chained off another module through a branch
 * port. Every cell is named in a local frame (lx across, lz toward the module front, dy up) and
 * mapped to the world by HabitatBlueprint.localToWorld, so building, validation, seal checks and
 * removal all walk the same coordinates. createPlacementsAt gives one ordered build list, and the
 * progress-count methods read a prefix of that same list. The controller block entity is the
 * shared state: the doorway methods release its ownership of doorway blocks and reclaim ownership
 * of the walls they rewrite.
 */
package com.solnonex.planetaryterraforming.habitat;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class HabitatExpansionBlueprint {
    /**
     * Half-width of the module footprint: cells run from -4 to 4 on both horizontal axes, a 9x9
     * square whose outer ring is the wall.
     */
    public static final int MODULE_HALF_SIZE = 4;
    /**
     * Interior half-width: cells -3..3, the 7x7 area inside the walls that
     * clearReplaceableInteriorAt empties.
     */
    public static final int MODULE_INTERIOR_HALF_SIZE = 3;
    /**
     * The floor is the upper of two foundation layers (dy -2 and -1), so the room's open space
     * starts at dy 0.
     */
    public static final int MODULE_FLOOR_Y = -1;
    public static final int MODULE_FOUNDATION_BOTTOM_Y = -2;
    /**
     * The roof layer sits directly above the five interior layers dy 0..4.
     */
    public static final int MODULE_ROOF_Y = 5;
    public static final int MODULE_INTERIOR_HEIGHT = 5;
    /**
     * Six blocks out is the module's back-wall line (center 10 minus half-size 4);
     * validateRoomArea and clearReplaceableInteriorAt skip whatever deployerPos they are given.
     */
    public static final int DEPLOYER_DISTANCE = 6;
    public static final int MODULE_CENTER_DISTANCE = 10;
    /**
     * Nine blocks between parent and child centers: the parent spans -4..4 along the port
     * direction, so the child's span starts at 5 and its back wall sits right against the parent's
     * wall.
     */
    public static final int MODULE_TO_MODULE_CENTER_DISTANCE = MODULE_HALF_SIZE * 2 + 1;
    public static final int MAX_NETWORK_HORIZONTAL_EXTENT = 14;
    /**
     * 7 * 7 * 5 = 245 interior cells.
     */
    public static final int MODULE_INTERIOR_VOLUME =
            (MODULE_INTERIOR_HALF_SIZE * 2 + 1)
                    * (MODULE_INTERIOR_HALF_SIZE * 2 + 1)
                    * MODULE_INTERIOR_HEIGHT;

    private HabitatExpansionBlueprint() {
    }

    /**
     * Ports on the starter habitat where a module can attach; the bit values 1, 2 and 4 are
     * distinct powers of two, so a set of ports fits in one int mask.
     */
    public enum Port {
        LEFT(1), RIGHT(2), BACK(4);

        private final int bit;

        Port(final int bit) {
            this.bit = bit;
        }

        public int bit() {
            return this.bit;
        }

        /**
         * Turns the port into a world direction relative to the habitat's facing: for a habitat
         * facing north, LEFT gives west, RIGHT east and BACK south.
         */
        public Direction outward(final Direction habitatFront) {
            return switch (this) {
                case LEFT -> habitatFront.getCounterClockWise();
                case RIGHT -> habitatFront.getClockWise();
                case BACK -> habitatFront.getOpposite();
            };
        }
    }

    /**
     * Ports a module can open toward a child; there is no back port because the back wall already
     * holds the connector toward the parent or habitat.
     */
    public enum BranchPort {
        LEFT,
        RIGHT,
        FORWARD;

        public Direction outward(final Direction moduleFront) {
            return switch (this) {
                case LEFT -> moduleFront.getCounterClockWise();
                case RIGHT -> moduleFront.getClockWise();
                case FORWARD -> moduleFront;
            };
        }
    }

    /**
     * One block of a build list; createPlacementsAt emits the stages in the order foundation,
     * walls, roof, fixtures.
     */
    public record Placement(BlockPos pos, BlockState state, HabitatBlueprint.Stage stage) {
    }

    /**
     * Result of an area check; a failed check's message names the first blocking position found.
     */
    public record Validation(boolean valid, String message) {
        public static Validation ok() {
            return new Validation(true, "Area clear");
        }

        public static Validation fail(final String message) {
            return new Validation(false, message);
        }
    }

    public static BlockPos getDeployerPos(final BlockPos controllerPos, final Direction habitatFront, final Port port) {
        return controllerPos.relative(port.outward(habitatFront), DEPLOYER_DISTANCE);
    }

    /**
     * The center is ten blocks out: the habitat wall is at 5, the module's back wall at 6 and its
     * far wall at 14.
     */
    public static BlockPos getModuleCenter(final BlockPos controllerPos, final Direction habitatFront, final Port port) {
        return controllerPos.relative(port.outward(habitatFront), MODULE_CENTER_DISTANCE);
    }

    public static BlockPos getChildModuleCenter(
            final BlockPos parentCenter,
            final Direction parentFront,
            final BranchPort port
    ) {
        // The child is offset along the branch direction; with a north-facing parent, FORWARD puts
        // the child center nine blocks north.
        return parentCenter.relative(port.outward(parentFront), MODULE_TO_MODULE_CENTER_DISTANCE);
    }

    public static List<Placement> createPlacements(
            final BlockPos controllerPos,
            final Direction habitatFront,
            final Port port
    ) {
        // The module faces along the port direction, so its local back wall (lz -4) is the side
        // toward the controller.
        return createPlacementsAt(getModuleCenter(controllerPos, habitatFront, port), port.outward(habitatFront), true);
    }

    public static List<Placement> createPlacementsAt(
            final BlockPos moduleCenter,
            final Direction moduleFront,
            final boolean includeBranchPorts
    ) {
        // Order matters: a progress count indexes into this list, and the first N entries are
        // treated as already built.
        final List<Placement> placements = new ArrayList<>();
        final BlockState foundation = PlanetaryTerraforming.HABITAT_FLOOR_PLATE.get().defaultBlockState();
        final BlockState wall = PlanetaryTerraforming.HABITAT_PANEL.get().defaultBlockState();
        final BlockState glass = PlanetaryTerraforming.HABITAT_GLASS.get().defaultBlockState();
        final BlockState roof = PlanetaryTerraforming.HABITAT_REINFORCED_PANEL.get().defaultBlockState();
        final BlockState light = PlanetaryTerraforming.SHIP_EMERGENCY_LIGHT.get().defaultBlockState();

        // Two full 9x9 foundation layers: 162 entries.
        for (int y = MODULE_FOUNDATION_BOTTOM_Y; y <= MODULE_FLOOR_Y; y++) {
            for (int lx = -MODULE_HALF_SIZE; lx <= MODULE_HALF_SIZE; lx++) {
                for (int lz = -MODULE_HALF_SIZE; lz <= MODULE_HALF_SIZE; lz++) {
                    placements.add(new Placement(
                            HabitatBlueprint.localToWorld(moduleCenter, moduleFront, lx, y, lz),
                            foundation,
                            HabitatBlueprint.Stage.FOUNDATION
                    ));
                }
            }
        }

        for (int dy = 0; dy < MODULE_INTERIOR_HEIGHT; dy++) {
            for (int lx = -MODULE_HALF_SIZE; lx <= MODULE_HALF_SIZE; lx++) {
                for (int lz = -MODULE_HALF_SIZE; lz <= MODULE_HALF_SIZE; lz++) {
                    // Only the outer ring of each layer becomes wall, 32 cells per layer over five
                    // layers; leaving out the 3x3 back connector gives 160 - 9 = 151 wall entries.
                    final boolean boundary = Math.abs(lx) == MODULE_HALF_SIZE || Math.abs(lz) == MODULE_HALF_SIZE;
                    if (boundary
                            && !isModuleConnectorOpeningCell(lx, dy, lz)) {
                        // Glass fills 12 cells on layers 2 and 3: two columns on the front wall
                        // and two on each side wall.
                        final boolean window = isWindowCell(lx, lz, dy);
                        placements.add(new Placement(
                                HabitatBlueprint.localToWorld(moduleCenter, moduleFront, lx, dy, lz),
                                window ? glass : wall,
                                HabitatBlueprint.Stage.WALLS
                        ));
                    }
                }
            }
        }

        // Full 9x9 roof at dy 5: 81 entries.
        for (int lx = -MODULE_HALF_SIZE; lx <= MODULE_HALF_SIZE; lx++) {
            for (int lz = -MODULE_HALF_SIZE; lz <= MODULE_HALF_SIZE; lz++) {
                placements.add(new Placement(
                        HabitatBlueprint.localToWorld(moduleCenter, moduleFront, lx, MODULE_ROOF_Y, lz),
                        roof,
                        HabitatBlueprint.Stage.ROOF
                ));
            }
        }

        // Four lights on the top interior layer (dy 4), just under the roof, bring the list to 162
        // + 151 + 81 + 4 = 398 entries.
        final int[][] lights = {
                {-2, -2}, {2, -2}, {-2, 2}, {2, 2}
        };
        for (final int[] offset : lights) {
            placements.add(new Placement(
                    HabitatBlueprint.localToWorld(moduleCenter, moduleFront, offset[0], MODULE_INTERIOR_HEIGHT - 1, offset[1]),
                    light,
                    HabitatBlueprint.Stage.FIXTURES
            ));
        }

        return placements;
    }

    public static Validation validateDeploymentArea(
            final Level level,
            final BlockPos controllerPos,
            final Direction habitatFront,
            final Port port,
            final BlockPos deployerPos,
            final HabitatControllerBlockEntity controller
    ) {
        // An occupied port is rejected before any world scan.
        if (controller.hasExpansion(port)) {
            return Validation.fail("That habitat port is already occupied");
        }
        // The 3x3 doorway in the habitat wall must be air or blocks the controller still owns; any
        // other block fails the check.
        for (final BlockPos pos : getMainWallOpeningPositions(controllerPos, habitatFront, port)) {
            final BlockState state = level.getBlockState(pos);
            if (!state.isAir() && !controller.ownsGeneratedBlock(pos)) {
                return Validation.fail("Habitat port was modified; clear the 3x3 port first");
            }
        }
        // The module's own footprint is checked last, with the module facing along the port
        // direction.
        return validateRoomArea(
                level,
                getModuleCenter(controllerPos, habitatFront, port),
                port.outward(habitatFront),
                deployerPos
        );
    }

    public static Validation validateRoomArea(
            final Level level,
            final BlockPos moduleCenter,
            final Direction moduleFront,
            final BlockPos deployerPos
    ) {
        // Foundation layers may hold ground, so whether each cell is acceptable is left to
        // HabitatFoundationRules.
        for (int dy = MODULE_FOUNDATION_BOTTOM_Y; dy <= MODULE_FLOOR_Y; dy++) {
            for (int lx = -MODULE_HALF_SIZE; lx <= MODULE_HALF_SIZE; lx++) {
                for (int lz = -MODULE_HALF_SIZE; lz <= MODULE_HALF_SIZE; lz++) {
                    final BlockPos pos = HabitatBlueprint.localToWorld(moduleCenter, moduleFront, lx, dy, lz);
                    if (!canReplaceFoundation(level, pos)) {
                        return Validation.fail("Foundation blocked at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                    }
                }
            }
        }

        // From floor level through the roof (dy 0..5), each cell of the full 9x9 must be air or
        // replaceable, hold no fluid and have no block entity; the first failure ends the scan.
        for (int dy = 0; dy <= MODULE_ROOF_Y; dy++) {
            for (int lx = -MODULE_HALF_SIZE; lx <= MODULE_HALF_SIZE; lx++) {
                for (int lz = -MODULE_HALF_SIZE; lz <= MODULE_HALF_SIZE; lz++) {
                    final BlockPos pos = HabitatBlueprint.localToWorld(moduleCenter, moduleFront, lx, dy, lz);
                    // The deployer stands inside this volume, and its block would otherwise fail
                    // the check.
                    if (pos.equals(deployerPos)) {
                        continue;
                    }
                    final BlockState state = level.getBlockState(pos);
                    if (level.getBlockEntity(pos) != null
                            || !state.getFluidState().isEmpty()
                            || (!state.isAir() && !state.canBeReplaced())) {
                        return Validation.fail("Expansion area blocked at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                    }
                }
            }
        }
        return Validation.ok();
    }

    private static boolean canReplaceFoundation(final Level level, final BlockPos pos) {
        return HabitatFoundationRules.canReplace(level, pos);
    }

    public static void clearReplaceableInterior(
            final Level level,
            final BlockPos controllerPos,
            final Direction habitatFront,
            final Port port,
            final BlockPos deployerPos
    ) {
        clearReplaceableInteriorAt(
                level,
                getModuleCenter(controllerPos, habitatFront, port),
                port.outward(habitatFront),
                deployerPos
        );
    }

    public static void clearReplaceableInteriorAt(
            final Level level,
            final BlockPos moduleCenter,
            final Direction moduleFront,
            final BlockPos deployerPos
    ) {
        // Only the 7x7 interior over five layers is cleared; wall and roof cells are set directly
        // when their placements run.
        for (int dy = 0; dy < MODULE_INTERIOR_HEIGHT; dy++) {
            for (int lx = -MODULE_INTERIOR_HALF_SIZE; lx <= MODULE_INTERIOR_HALF_SIZE; lx++) {
                for (int lz = -MODULE_INTERIOR_HALF_SIZE; lz <= MODULE_INTERIOR_HALF_SIZE; lz++) {
                    final BlockPos pos = HabitatBlueprint.localToWorld(moduleCenter, moduleFront, lx, dy, lz);
                    if (!pos.equals(deployerPos)) {
                        final BlockState state = level.getBlockState(pos);
                        // Replaceable blocks that hold fluid are skipped, so this step never turns
                        // water or lava into air.
                        if (!state.isAir() && state.canBeReplaced() && state.getFluidState().isEmpty()) {
                            // Flag 3 updates neighbors and sends the change to clients.
                            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
                }
            }
        }
    }

    public static void place(final Level level, final Placement placement) {
        level.setBlock(placement.pos(), placement.state(), 3);
    }

    public static boolean isModuleSealIntact(
            final Level level,
            final BlockPos controllerPos,
            final Direction habitatFront,
            final Port port
    ) {
        // No child ports are passed as open, so every branch-port cell on the module wall must be
        // sealed.
        return isModuleSealIntactAt(
                level,
                getModuleCenter(controllerPos, habitatFront, port),
                port.outward(habitatFront),
                Collections.emptySet()
        );
    }

    /**
     * A module counts as sealed when its floor layer, roof and wall ring are all airtight; the
     * lower foundation layer is not checked.
     */
    public static boolean isModuleSealIntactAt(
            final Level level,
            final BlockPos moduleCenter,
            final Direction moduleFront,
            final Set<BranchPort> openChildPorts
    ) {
        for (int lx = -MODULE_HALF_SIZE; lx <= MODULE_HALF_SIZE; lx++) {
            for (int lz = -MODULE_HALF_SIZE; lz <= MODULE_HALF_SIZE; lz++) {
                if (!isAirtightCell(level, HabitatBlueprint.localToWorld(moduleCenter, moduleFront, lx, MODULE_FLOOR_Y, lz))) {
                    return false;
                }
                if (!isAirtightCell(level, HabitatBlueprint.localToWorld(moduleCenter, moduleFront, lx, MODULE_ROOF_Y, lz))) {
                    return false;
                }
            }
        }
        for (int dy = 0; dy < MODULE_INTERIOR_HEIGHT; dy++) {
            for (int lx = -MODULE_HALF_SIZE; lx <= MODULE_HALF_SIZE; lx++) {
                for (int lz = -MODULE_HALF_SIZE; lz <= MODULE_HALF_SIZE; lz++) {
                    final boolean boundary = Math.abs(lx) == MODULE_HALF_SIZE
                            || Math.abs(lz) == MODULE_HALF_SIZE;
                    // Back-connector cells are skipped in every case, matching createPlacementsAt,
                    // which never builds them.
                    if (!boundary || isModuleConnectorOpeningCell(lx, dy, lz)) {
                        continue;
                    }
                    // Cells of any child port listed as open need no block; with LEFT open, for
                    // example, cells at lx -4, lz -1..1, dy 0..2 are skipped.
                    boolean childOpening = false;
                    for (final BranchPort port : openChildPorts) {
                        if (isBranchPortCell(port, lx, dy, lz)) {
                            childOpening = true;
                            break;
                        }
                    }
                    if (!childOpening
                            && !isAirtightCell(level, HabitatBlueprint.localToWorld(moduleCenter, moduleFront, lx, dy, lz))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static boolean containsPlayer(
            final BlockPos controllerPos,
            final Direction habitatFront,
            final Port port,
            final Player player
    ) {
        return containsPlayerAt(getModuleCenter(controllerPos, habitatFront, port), port.outward(habitatFront), player);
    }

    public static boolean containsPlayerAt(
            final BlockPos center,
            final Direction moduleFront,
            final Player player
    ) {
        // Project the player's offset onto the module's local right/front axes.
        final Direction right = moduleFront.getClockWise();
        final double dx = player.getX() - (center.getX() + 0.5D);
        final double dz = player.getZ() - (center.getZ() + 0.5D);
        // Worked case: a module facing north has right = east (step 1, 0) and front = north (step
        // 0, -1), so localX = dx and localZ = -dz; a player two blocks north of center gets localZ
        // 2.
        final double localX = dx * right.getStepX() + dz * right.getStepZ();
        final double localZ = dx * moduleFront.getStepX() + dz * moduleFront.getStepZ();
        final double localY = player.getY() - center.getY();
        // 3.55 is the interior half-width 3 plus half a block plus 0.05 of slack, so a player
        // anywhere over the 7x7 floor counts; localY is measured from the center block's Y, with
        // -0.1 allowing for rounding just below it.
        return Math.abs(localX) <= 3.55D
                && Math.abs(localZ) <= 3.55D
                && localY >= -0.1D
                && localY <= MODULE_ROOF_Y;
    }

    public static List<BlockPos> getMainWallOpeningPositions(
            final BlockPos controllerPos,
            final Direction habitatFront,
            final Port port
    ) {
        final List<BlockPos> positions = new ArrayList<>(9);
        final Direction outward = port.outward(habitatFront);
        final Direction tangent = outward.getClockWise();
        // The doorway lies in the habitat wall five blocks out (10 - 4 - 1), one block short of
        // the module's back wall at six; the list has 3 lateral by 3 height positions from
        // controller height, grouped by lateral offset.
        final BlockPos wallCenter = controllerPos.relative(outward, MODULE_CENTER_DISTANCE - MODULE_HALF_SIZE - 1);
        for (int lateral = -1; lateral <= 1; lateral++) {
            for (int y = 0; y <= 2; y++) {
                positions.add(wallCenter.relative(tangent, lateral).above(y));
            }
        }
        return positions;
    }

    public static List<BlockPos> getBranchPortPositions(
            final BlockPos moduleCenter,
            final Direction moduleFront,
            final BranchPort port
    ) {
        final List<BlockPos> positions = new ArrayList<>(9);
        final Direction outward = port.outward(moduleFront);
        final Direction tangent = outward.getClockWise();
        // Here the doorway is in the module's own wall, four blocks from its center.
        final BlockPos wallCenter = moduleCenter.relative(outward, MODULE_HALF_SIZE);
        for (int lateral = -1; lateral <= 1; lateral++) {
            for (int y = 0; y <= 2; y++) {
                positions.add(wallCenter.relative(tangent, lateral).above(y));
            }
        }
        return positions;
    }

    public static void openConnection(
            final Level level,
            final BlockPos controllerPos,
            final Direction habitatFront,
            final Port port,
            final HabitatControllerBlockEntity controller
    ) {
        // Each doorway block is released from the controller's ownership before being cleared; the
        // restyle below reclaims the wall cells it rewrites.
        for (final BlockPos pos : getMainWallOpeningPositions(controllerPos, habitatFront, port)) {
            if (controller.ownsGeneratedBlock(pos)) {
                controller.releaseGeneratedBlock(pos);
            }
            if (!level.getBlockState(pos).isAir()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        // The connected restyle leaves the doorway open and turns the rest of that wall to plain
        // panel, glass included.
        restyleMainPortWall(level, controllerPos, habitatFront, port, true, controller);
    }

    public static void resealMainConnection(
            final Level level,
            final BlockPos controllerPos,
            final Direction habitatFront,
            final Port port,
            final HabitatControllerBlockEntity controller
    ) {
        // Resealing refills doorway cells that are air and puts the starter habitat's window
        // pattern back.
        restyleMainPortWall(level, controllerPos, habitatFront, port, false, controller);
    }

    public static void openBranchConnection(
            final Level level,
            final BlockPos parentCenter,
            final Direction parentFront,
            final BranchPort port,
            final HabitatControllerBlockEntity controller
    ) {
        for (final BlockPos pos : getBranchPortPositions(parentCenter, parentFront, port)) {
            if (controller.ownsGeneratedBlock(pos)) {
                controller.releaseGeneratedBlock(pos);
            }
            if (!level.getBlockState(pos).isAir()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        restyleBranchPortWall(level, parentCenter, parentFront, port, true, controller);
    }

    public static void resealBranchConnection(
            final Level level,
            final BlockPos parentCenter,
            final Direction parentFront,
            final BranchPort port,
            final HabitatControllerBlockEntity controller
    ) {
        restyleBranchPortWall(level, parentCenter, parentFront, port, false, controller);
    }

    /**
     * Walks the whole habitat wall on the port side in the controller's local frame: 11 cells wide
     * (-5..5, corners included) and five layers high. Only blocks from the restylable shell list
     * are rewritten, plus doorway air when resealing, so other blocks in the wall stay as they
     * are. Each rewritten cell is reclaimed by the controller.
     */
    private static void restyleMainPortWall(
            final Level level,
            final BlockPos controllerPos,
            final Direction habitatFront,
            final Port port,
            final boolean connected,
            final HabitatControllerBlockEntity controller
    ) {
        final BlockState wall = PlanetaryTerraforming.HABITAT_PANEL.get().defaultBlockState();
        final BlockState glass = PlanetaryTerraforming.HABITAT_GLASS.get().defaultBlockState();
        for (int dy = 0; dy < 5; dy++) {
            for (int lateral = -5; lateral <= 5; lateral++) {
                final int lx;
                final int lz;
                switch (port) {
                    case LEFT -> {
                        lx = -5;
                        lz = lateral;
                    }
                    case RIGHT -> {
                        lx = 5;
                        lz = lateral;
                    }
                    case BACK -> {
                        lx = lateral;
                        lz = -5;
                    }
                    default -> throw new IllegalStateException("Unexpected value: " + port);
                }
                final boolean opening = isMainWallOpeningCell(port, lx, dy, lz);
                // When connecting, doorway cells stay as the cleared air.
                if (connected && opening) {
                    continue;
                }
                final BlockPos pos = HabitatBlueprint.localToWorld(controllerPos, habitatFront, lx, dy, lz);
                final BlockState current = level.getBlockState(pos);
                // Doorway air can pass this test only when resealing, since the connected case
                // already skipped those cells above.
                if (!isRestylableShellState(current) && !(opening && current.isAir())) {
                    continue;
                }
                // Connected walls are all panel; resealed walls get glass at starter window cells.
                // Example: resealing RIGHT, the cell lx 5, lz 1, dy 2 is both a doorway cell and a
                // window cell, so it comes back as glass.
                final BlockState state = connected
                        ? wall
                        : isStarterHabitatWindowCell(lx, lz, dy) ? glass : wall;
                level.setBlock(pos, state, 3);
                controller.reclaimGeneratedBlock(pos);
            }
        }
    }

    /**
     * Same walk as the main wall, but over the module's 9-wide wall at lx ±4 or lz +4, and using
     * the module window pattern when resealing.
     */
    private static void restyleBranchPortWall(
            final Level level,
            final BlockPos moduleCenter,
            final Direction moduleFront,
            final BranchPort port,
            final boolean connected,
            final HabitatControllerBlockEntity controller
    ) {
        final BlockState wall = PlanetaryTerraforming.HABITAT_PANEL.get().defaultBlockState();
        final BlockState glass = PlanetaryTerraforming.HABITAT_GLASS.get().defaultBlockState();
        for (int dy = 0; dy < MODULE_INTERIOR_HEIGHT; dy++) {
            for (int lateral = -MODULE_HALF_SIZE; lateral <= MODULE_HALF_SIZE; lateral++) {
                final int lx;
                final int lz;
                switch (port) {
                    case LEFT -> {
                        lx = -MODULE_HALF_SIZE;
                        lz = lateral;
                    }
                    case RIGHT -> {
                        lx = MODULE_HALF_SIZE;
                        lz = lateral;
                    }
                    case FORWARD -> {
                        lx = lateral;
                        lz = MODULE_HALF_SIZE;
                    }
                    default -> throw new IllegalStateException("Unexpected value: " + port);
                }
                final boolean opening = isBranchPortCell(port, lx, dy, lz);
                if (connected && opening) {
                    continue;
                }
                final BlockPos pos = HabitatBlueprint.localToWorld(moduleCenter, moduleFront, lx, dy, lz);
                final BlockState current = level.getBlockState(pos);
                if (!isRestylableShellState(current) && !(opening && current.isAir())) {
                    continue;
                }
                final BlockState state = connected
                        ? wall
                        : isWindowCell(lx, lz, dy) ? glass : wall;
                level.setBlock(pos, state, 3);
                controller.reclaimGeneratedBlock(pos);
            }
        }
    }

    /**
     * Shell blocks a restyle may overwrite: the mod's habitat panels, frame and glass, plus a few
     * vanilla blocks.
     */
    private static boolean isRestylableShellState(final BlockState state) {
        return state.is(PlanetaryTerraforming.HABITAT_PANEL.get())
                || state.is(PlanetaryTerraforming.HABITAT_REINFORCED_PANEL.get())
                || state.is(PlanetaryTerraforming.HABITAT_FRAME.get())
                || state.is(Blocks.POLISHED_DEEPSLATE)
                || state.is(PlanetaryTerraforming.HABITAT_GLASS.get())
                || state.is(Blocks.LIGHT_BLUE_STAINED_GLASS)
                || state.is(Blocks.CUT_COPPER);
    }

    /**
     * Starter habitat windows on the wall at ±5, on layers 2 and 3: on the side walls at lz -2,
     * -1, 1, 2, and on the front and back walls at lx -3, -2, 2, 3.
     */
    private static boolean isStarterHabitatWindowCell(final int lx, final int lz, final int dy) {
        if (dy != 2 && dy != 3) {
            return false;
        }
        if (Math.abs(lx) == 5) {
            return lz == -2 || lz == -1 || lz == 1 || lz == 2;
        }
        if (Math.abs(lz) == 5) {
            return lx == -3 || lx == -2 || lx == 2 || lx == 3;
        }
        return false;
    }

    /**
     * Doorway cells in the controller's local frame: 3 wide, centered on the port, on layers 0..2
     * of the habitat wall at ±5.
     */
    public static boolean isMainWallOpeningCell(
            final Port port,
            final int localX,
            final int localY,
            final int localZ
    ) {
        if (localY < 0 || localY > 2) {
            return false;
        }
        return switch (port) {
            case LEFT -> localX == -5 && Math.abs(localZ) <= 1;
            case RIGHT -> localX == 5 && Math.abs(localZ) <= 1;
            case BACK -> localZ == -5 && Math.abs(localX) <= 1;
        };
    }

    /**
     * The same 3x3 doorway shape, on the module's side walls at lx ±4 or its front wall at lz +4.
     */
    public static boolean isBranchPortCell(
            final BranchPort port,
            final int localX,
            final int localY,
            final int localZ
    ) {
        if (localY < 0 || localY > 2) {
            return false;
        }
        return switch (port) {
            case LEFT -> localX == -MODULE_HALF_SIZE && Math.abs(localZ) <= 1;
            case RIGHT -> localX == MODULE_HALF_SIZE && Math.abs(localZ) <= 1;
            case FORWARD -> localZ == MODULE_HALF_SIZE && Math.abs(localX) <= 1;
        };
    }

    public static boolean isPrefabPosition(
            final BlockPos controllerPos,
            final Direction habitatFront,
            final Port port,
            final BlockPos target
    ) {
        return isPrefabPositionAt(
                getModuleCenter(controllerPos, habitatFront, port),
                port.outward(habitatFront),
                target,
                true
        );
    }

    /**
     * Rebuilds the full 398-entry placement list on every call and scans it linearly.
     */
    public static boolean isPrefabPositionAt(
            final BlockPos moduleCenter,
            final Direction moduleFront,
            final BlockPos target,
            final boolean includeBranchPorts
    ) {
        for (final Placement placement : createPlacementsAt(moduleCenter, moduleFront, includeBranchPorts)) {
            if (placement.pos().equals(target)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBuiltPrefabPosition(
            final BlockPos controllerPos,
            final Direction habitatFront,
            final Port port,
            final BlockPos target,
            final int placementCount
    ) {
        return isBuiltPrefabPositionAt(
                getModuleCenter(controllerPos, habitatFront, port),
                port.outward(habitatFront),
                target,
                placementCount,
                true
        );
    }

    public static boolean isBuiltPrefabPositionAt(
            final BlockPos moduleCenter,
            final Direction moduleFront,
            final BlockPos target,
            final int placementCount,
            final boolean includeBranchPorts
    ) {
        final List<Placement> placements = createPlacementsAt(moduleCenter, moduleFront, includeBranchPorts);
        // The progress count is clamped to 0..size, so a negative count matches nothing and a
        // count past the end covers the whole list; for example, 162 covers only the foundation.
        final int count = Math.max(0, Math.min(placementCount, placements.size()));
        for (int i = 0; i < count; i++) {
            if (placements.get(i).pos().equals(target)) {
                return true;
            }
        }
        return false;
    }

    public static void removeGeneratedBlocks(
            final Level level,
            final BlockPos controllerPos,
            final Direction habitatFront,
            final Port port,
            final int placementCount,
            final Set<Long> releasedPositions
    ) {
        removeGeneratedBlocksAt(
                level,
                getModuleCenter(controllerPos, habitatFront, port),
                port.outward(habitatFront),
                placementCount,
                releasedPositions,
                true
        );
    }

    public static void removeGeneratedBlocksAt(
            final Level level,
            final BlockPos moduleCenter,
            final Direction moduleFront,
            final int placementCount,
            final Set<Long> releasedPositions,
            final boolean includeBranchPorts
    ) {
        final List<Placement> placements = createPlacementsAt(moduleCenter, moduleFront, includeBranchPorts);
        final int count = Math.max(0, Math.min(placementCount, placements.size()));
        for (int i = 0; i < count; i++) {
            final BlockPos pos = placements.get(i).pos();
            // Positions in releasedPositions are compared as packed longs and left in place; a
            // null set skips nothing.
            if (releasedPositions != null && releasedPositions.contains(pos.asLong())) {
                continue;
            }
            // Only non-air cells are set, so empty cells cause no block updates.
            if (!level.getBlockState(pos).isAir()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    /**
     * The 3x3 doorway on the back wall (lz -4), facing the habitat or parent; it has the same
     * shape as the branch ports.
     */
    private static boolean isModuleConnectorOpeningCell(final int localX, final int localY, final int localZ) {
        return localZ == -MODULE_HALF_SIZE
                && Math.abs(localX) <= 1
                && localY >= 0
                && localY <= 2;
    }

    private static boolean isAnyBranchPortCell(final int localX, final int localY, final int localZ) {
        for (final BranchPort port : BranchPort.values()) {
            if (isBranchPortCell(port, localX, localY, localZ)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Module windows on layers 2 and 3: lx ±2 on the front wall and lz ±1 on both side walls; the
     * back wall gets none.
     */
    private static boolean isWindowCell(final int localX, final int localZ, final int localY) {
        if (localY != 2 && localY != 3) {
            return false;
        }
        if (localZ == MODULE_HALF_SIZE) {
            return Math.abs(localX) == 2;
        }
        if (Math.abs(localX) == MODULE_HALF_SIZE) {
            return localZ == -1 || localZ == 1;
        }
        return false;
    }

    /**
     * Airtight means a block that is not air, holds no fluid and is not replaceable; air, fluids
     * and replaceable blocks all fail.
     */
    private static boolean isAirtightCell(final Level level, final BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        return !state.isAir()
                && state.getFluidState().isEmpty()
                && !state.canBeReplaced();
    }
}
