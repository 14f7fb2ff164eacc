/*
 * Builds the ordered placement list for a 9x9 greenhouse module and answers position queries about
 * it. Local coordinates, measured from the module center and facing, go to world positions through
 * HabitatBlueprint.localToWorld. The list order is fixed: foundation, walls, roof, then farmland
 * and lights. The placementCount queries and removal treat the first N entries as already built,
 * so reordering the list changes which blocks count as built. Each query rebuilds the list from
 * the center and front, and the port variants first resolve those from the controller position.
 */
package com.solnonex.planetaryterraforming.habitat;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.GreenhouseFarmlandBlock;
import com.solnonex.planetaryterraforming.block.ShipCeilingLightBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class GreenhouseBlueprint {
    /**
     * Half width of the footprint: the ring at ±4 is wall, giving 9x9 outer cells and a 7x7
     * interior.
     */
    public static final int MODULE_HALF_SIZE = 4;
    public static final int MODULE_INTERIOR_HALF_SIZE = MODULE_HALF_SIZE - 1;
    /**
     * Foundation fills local y -2 and -1, so the interior floor level is y 0.
     */
    public static final int MODULE_FLOOR_Y = -1;
    public static final int MODULE_FOUNDATION_BOTTOM_Y = -2;
    public static final int MODULE_ROOF_Y = 5;
    /**
     * 5 - (-1) - 1 = 5 interior layers, local y 0 through 4.
     */
    public static final int MODULE_INTERIOR_HEIGHT = MODULE_ROOF_Y - MODULE_FLOOR_Y - 1;

    private GreenhouseBlueprint() {
    }

    /**
     * One block to set, tagged with the build stage it belongs to.
     */
    public record Placement(BlockPos pos, BlockState state, HabitatBlueprint.Stage stage) {
    }

    public static BlockPos getModuleCenter(BlockPos controllerPos, Direction habitatFront, HabitatExpansionBlueprint.Port port) {
        return HabitatExpansionBlueprint.getModuleCenter(controllerPos, habitatFront, port);
    }

    public static List<Placement> createPlacements(BlockPos controllerPos, Direction habitatFront, HabitatExpansionBlueprint.Port port) {
        return createPlacementsAt(getModuleCenter(controllerPos, habitatFront, port), port.outward(habitatFront));
    }

    public static List<Placement> createPlacementsAt(BlockPos moduleCenter, Direction moduleFront) {
        List<Placement> placements = new ArrayList<>();
        BlockState foundation = PlanetaryTerraforming.HABITAT_FLOOR_PLATE.get().defaultBlockState();
        BlockState frame = PlanetaryTerraforming.HABITAT_FRAME.get().defaultBlockState();
        BlockState greenhouseGlass = PlanetaryTerraforming.HABITAT_GREEN_GLASS.get().defaultBlockState();
        BlockState light = PlanetaryTerraforming.SHIP_EMERGENCY_LIGHT.get().defaultBlockState();
        BlockState hydratedFarmland = PlanetaryTerraforming.GREENHOUSE_FARMLAND.get().defaultBlockState().setValue(FarmBlock.MOISTURE, FarmBlock.MAX_MOISTURE);

        // Foundation: 2 layers of 81 cells, 162 entries at the head of the list.
        for (int y = MODULE_FOUNDATION_BOTTOM_Y; y <= MODULE_FLOOR_Y; y++) {
            for (int lx = -MODULE_HALF_SIZE; lx <= MODULE_HALF_SIZE; lx++) {
                for (int lz = -MODULE_HALF_SIZE; lz <= MODULE_HALF_SIZE; lz++) {
                    placements.add(new Placement(HabitatBlueprint.localToWorld(moduleCenter, moduleFront, lx, y, lz), foundation, HabitatBlueprint.Stage.FOUNDATION));
                }
            }
        }

        // Walls use only the 32 boundary cells of each of the 5 interior layers, minus the 9
        // opening cells, so 151 entries.
        for (int dy = 0; dy < MODULE_INTERIOR_HEIGHT; dy++) {
            for (int lx = -MODULE_HALF_SIZE; lx <= MODULE_HALF_SIZE; lx++) {
                for (int lz = -MODULE_HALF_SIZE; lz <= MODULE_HALF_SIZE; lz++) {
                    boolean boundary = Math.abs(lx) == MODULE_HALF_SIZE || Math.abs(lz) == MODULE_HALF_SIZE;
                    if (!boundary || isModuleConnectorOpeningCell(lx, dy, lz)) {
                        continue;
                    }
                    boolean corner = Math.abs(lx) == MODULE_HALF_SIZE && Math.abs(lz) == MODULE_HALF_SIZE;
                    boolean lowerFrame = dy == 0;
                    boolean entranceBulkhead = lz == -MODULE_HALF_SIZE;
                    // The entrance wall at lz = -4, the four corners and the bottom row are frame;
                    // every other wall cell is glass.
                    BlockState state = entranceBulkhead || corner || lowerFrame ? frame : greenhouseGlass;
                    placements.add(new Placement(HabitatBlueprint.localToWorld(moduleCenter, moduleFront, lx, dy, lz), state, HabitatBlueprint.Stage.WALLS));
                }
            }
        }

        // Roof at y 5 covers all 81 cells, with frame on the outer ring and glass inside.
        for (int lx = -MODULE_HALF_SIZE; lx <= MODULE_HALF_SIZE; lx++) {
            for (int lz = -MODULE_HALF_SIZE; lz <= MODULE_HALF_SIZE; lz++) {
                boolean border = Math.abs(lx) == MODULE_HALF_SIZE || Math.abs(lz) == MODULE_HALF_SIZE;
                placements.add(new Placement(HabitatBlueprint.localToWorld(moduleCenter, moduleFront, lx, MODULE_ROOF_Y, lz), border ? frame : greenhouseGlass, HabitatBlueprint.Stage.ROOF));
            }
        }

        // Two 3-wide beds on either side of an lx = 0 aisle, lz -2..2, giving 30 hydrated farmland
        // cells at floor level.
        for (int lx : new int[]{-3, -2, -1, 1, 2, 3}) {
            for (int lz = -2; lz <= 2; lz++) {
                placements.add(new Placement(HabitatBlueprint.localToWorld(moduleCenter, moduleFront, lx, 0, lz), hydratedFarmland, HabitatBlueprint.Stage.FIXTURES));
            }
        }

        int[][] growLights = {{-2, -2}, {2, -2}, {-2, 2}, {2, 2}, {0, 0}};
        for (int[] offset : growLights) {
            // Lights go at y 4, the top interior layer, below the roof.
            placements.add(new Placement(HabitatBlueprint.localToWorld(moduleCenter, moduleFront, offset[0], 4, offset[1]), light, HabitatBlueprint.Stage.FIXTURES));
        }
        return placements;
    }

    public static void place(Level level, Placement placement) {
        level.setBlock(placement.pos(), placement.state(), Block.UPDATE_ALL);
    }

    public static boolean isPrefabPosition(BlockPos controllerPos, Direction habitatFront, HabitatExpansionBlueprint.Port port, BlockPos target) {
        return isPrefabPositionAt(getModuleCenter(controllerPos, habitatFront, port), port.outward(habitatFront), target);
    }

    public static boolean isPrefabPositionAt(BlockPos center, Direction front, BlockPos target) {
        // Rebuilds the full list and scans it linearly on every call.
        for (Placement placement : createPlacementsAt(center, front)) {
            if (placement.pos().equals(target)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBuiltPrefabPosition(BlockPos controllerPos, Direction habitatFront, HabitatExpansionBlueprint.Port port, BlockPos target, int placementCount) {
        return isBuiltPrefabPositionAt(getModuleCenter(controllerPos, habitatFront, port), port.outward(habitatFront), target, placementCount);
    }

    public static boolean isBuiltPrefabPositionAt(BlockPos center, Direction front, BlockPos target, int placementCount) {
        List<Placement> placements = createPlacementsAt(center, front);
        // placementCount is clamped to 0..list size, and only that prefix of the list counts as
        // built.
        int count = Math.max(0, Math.min(placementCount, placements.size()));
        for (int i = 0; i < count; i++) {
            if (placements.get(i).pos().equals(target)) {
                return true;
            }
        }
        return false;
    }

    public static void removeGeneratedBlocks(Level level, BlockPos controllerPos, Direction habitatFront, HabitatExpansionBlueprint.Port port, int placementCount, Set<Long> releasedPositions) {
        removeGeneratedBlocksAt(level, getModuleCenter(controllerPos, habitatFront, port), port.outward(habitatFront), placementCount, releasedPositions);
    }

    public static void removeGeneratedBlocksAt(Level level, BlockPos center, Direction front, int placementCount, Set<Long> releasedPositions) {
        List<Placement> placements = createPlacementsAt(center, front);
        int count = Math.max(0, Math.min(placementCount, placements.size()));
        for (int i = 0; i < count; i++) {
            BlockPos pos = placements.get(i).pos();
            // Positions listed in releasedPositions, matched by asLong, are left untouched.
            if (releasedPositions != null && releasedPositions.contains(pos.asLong())) {
                continue;
            }
            // Only non-air cells are set to air, so empty cells get no block update.
            if (!level.getBlockState(pos).isAir()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    public static boolean containsBlockPosition(BlockPos controllerPos, Direction habitatFront, HabitatExpansionBlueprint.Port port, BlockPos target) {
        return containsBlockPositionAt(getModuleCenter(controllerPos, habitatFront, port), port.outward(habitatFront), target);
    }

    public static boolean containsBlockPositionAt(BlockPos center, Direction front, BlockPos target) {
        Direction right = front.getClockWise();
        int dx = target.getX() - center.getX();
        int dz = target.getZ() - center.getZ();
        // Projects the world offset onto the module's right and front axes. Example: front north,
        // right east; a target 2 east and 1 north of center gives localX 2 and localZ 1.
        int localX = dx * right.getStepX() + dz * right.getStepZ();
        int localZ = dx * front.getStepX() + dz * front.getStepZ();
        int localY = target.getY() - center.getY();
        // True only inside the walls: |x| and |z| at most 3 and y 0..4; walls, roof and foundation
        // are excluded.
        return Math.abs(localX) <= MODULE_INTERIOR_HALF_SIZE && Math.abs(localZ) <= MODULE_INTERIOR_HALF_SIZE && localY >= 0 && localY < MODULE_INTERIOR_HEIGHT;
    }

    public static void normalizeDeadEndWalls(Level level, BlockPos center, Direction front) {
        for (HabitatExpansionBlueprint.BranchPort port : HabitatExpansionBlueprint.BranchPort.values()) {
            for (BlockPos pos : HabitatExpansionBlueprint.getBranchPortPositions(center, front, port)) {
                // Only cut copper at branch port positions is replaced, with frame at floor level
                // and glass above, matching the wall pattern.
                if (!level.getBlockState(pos).is(Blocks.CUT_COPPER)) {
                    continue;
                }
                int localY = pos.getY() - center.getY();
                BlockState replacement = localY == 0
                        ? PlanetaryTerraforming.HABITAT_FRAME.get().defaultBlockState()
                        : PlanetaryTerraforming.HABITAT_GREEN_GLASS.get().defaultBlockState();
                level.setBlock(pos, replacement, Block.UPDATE_ALL);
            }
        }
    }

    /**
     * The opening is lx -1..1 by y 0..2 on the entrance wall, 9 cells left open for the connector.
     */
    private static boolean isModuleConnectorOpeningCell(int localX, int localY, int localZ) {
        return localZ == -MODULE_HALF_SIZE
                && Math.abs(localX) <= 1
                && localY >= 0
                && localY <= 2;
    }

}
