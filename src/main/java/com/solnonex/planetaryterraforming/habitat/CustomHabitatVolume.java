/*
 * Flood-fills the air around a habitat controller to decide whether hull blocks and closed doors
 * enclose it. It returns the enclosed cells, the wall cells, the volume and a bounding box. scan
 * picks a seed beside the controller and fills the controller's own zone with scanZone. It then
 * passes through the closed pressure doors met on each zone's wall, seeding new compartments on
 * their far sides and merging each sealed one before queueing its doors in turn. Every fill is
 * held to a box around the controller and to a shared interior cap, and positions are kept as
 * packed BlockPos longs.
 */
package com.solnonex.planetaryterraforming.habitat;

import com.solnonex.planetaryterraforming.block.HabitatPressureDoorBlock;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class CustomHabitatVolume {
    /**
     * The range box reaches 32 blocks in X and Z, 16 below and 24 above the controller, as tested
     * by withinBounds; a fill that reaches a cell outside it has leaked and its zone is unsealed.
     */
    public static final int MAX_HORIZONTAL_RADIUS = 32;
    public static final int MAX_VERTICAL_DOWN = 16;
    public static final int MAX_VERTICAL_UP = 24;
    /**
     * Cap on interior cells across all merged zones together, not per zone.
     */
    public static final int MAX_INTERIOR_CELLS = 16_384;
    /**
     * Blocks in this tag count as hull; door blocks are judged separately in isPressureBoundary,
     * whatever their tags.
     */
    public static final TagKey<Block> PRESSURE_SHELL = TagKey.create(
            Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("planetaryterraforming", "habitat_pressure_shell")
    );

    private CustomHabitatVolume() {
    }

    /**
     * Outcome of scan: interior and boundary hold packed positions, volume is the interior count,
     * and the min and max fields bound the interior cells only.
     */
    public record ScanResult(
            boolean sealed,
            Set<Long> interior,
            Set<Long> boundary,
            int volume,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ
    ) {
        /**
         * Failed outcome: not sealed, empty sets, zero volume and zero bounds.
         */
        public static ScanResult unsealed(Set<Long> interior, Set<Long> boundary) {
            return new ScanResult(false, Set.of(), Set.of(), 0, 0, 0, 0, 0, 0, 0);
        }

        public boolean containsInterior(BlockPos pos) {
            return interior.contains(pos.asLong());
        }

        /**
         * True for an interior cell or any cell face-adjacent to one, so a wall block bordering
         * the room also counts.
         */
        public boolean touchesInterior(BlockPos pos) {
            if (containsInterior(pos)) {
                return true;
            }
            for (Direction direction : Direction.values()) {
                if (interior.contains(pos.relative(direction).asLong())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Unloaded boundary positions are skipped rather than failing the check, so a match can be
         * missed while chunks are unloaded.
         */
        public boolean hasBoundaryBlock(Level level, Block block) {
            for (Long packed : boundary) {
                BlockPos pos = BlockPos.of(packed);
                if (level.isLoaded(pos) && level.getBlockState(pos).is(block)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Result of one fill; pressureDoors holds the lower-half positions of closed doors found on
     * the wall, which scan uses to reach neighbouring compartments.
     */
    private record ZoneScan(
            boolean sealed,
            Set<Long> interior,
            Set<Long> boundary,
            Set<Long> pressureDoors,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ
    ) {
    }

    public static ScanResult scan(Level level, BlockPos controllerPos, Direction controllerFacing) {
        Set<Long> safeInterior = new HashSet<>();
        Set<Long> safeBoundary = new HashSet<>();
        // Null means all five cells around the controller are hull or unloaded, so there is no air
        // to start from.
        BlockPos seed = chooseSeed(level, controllerPos, controllerFacing);
        if (seed == null) {
            return ScanResult.unsealed(safeInterior, safeBoundary);
        }

        // The controller's zone is filled with nothing pre-merged and as a primary zone, so the
        // sky check that rejects compartment seeds does not apply here.
        ZoneScan controllerZone = scanZone(level, controllerPos, seed, Set.of(), false);
        if (!controllerZone.sealed() || controllerZone.interior().isEmpty()) {
            return ScanResult.unsealed(safeInterior, safeBoundary);
        }

        safeInterior.addAll(controllerZone.interior());
        safeBoundary.addAll(controllerZone.boundary());
        int minX = controllerZone.minX();
        int minY = controllerZone.minY();
        int minZ = controllerZone.minZ();
        int maxX = controllerZone.maxX();
        int maxY = controllerZone.maxY();
        int maxZ = controllerZone.maxZ();

        ArrayDeque<BlockPos> compartmentSeeds = new ArrayDeque<>();
        Set<Long> attemptedSeeds = new HashSet<>();
        // The first seed is marked attempted so that a door beside it cannot queue it again.
        attemptedSeeds.add(seed.asLong());
        enqueueOtherSidesOfPressureDoors(level, controllerPos, controllerZone, safeInterior, attemptedSeeds, compartmentSeeds);

        while (!compartmentSeeds.isEmpty()) {
            BlockPos compartmentSeed = compartmentSeeds.removeFirst();
            // A queued seed may already have been absorbed by a compartment merged after it was
            // queued.
            if (safeInterior.contains(compartmentSeed.asLong())) {
                continue;
            }
            // Already-merged cells act as walls for this fill, so compartments never recount
            // shared space.
            ZoneScan compartment = scanZone(level, controllerPos, compartmentSeed, safeInterior, true);
            if (!compartment.sealed() || compartment.interior().isEmpty()) {
                // An unsealed compartment is skipped; it does not unseal the zones already found.
                continue;
            }
            // Going over the cap here fails the whole scan, unlike an unsealed compartment, which
            // is only skipped.
            if (safeInterior.size() + compartment.interior().size() > MAX_INTERIOR_CELLS) {
                return ScanResult.unsealed(safeInterior, safeBoundary);
            }
            safeInterior.addAll(compartment.interior());
            safeBoundary.addAll(compartment.boundary());
            minX = Math.min(minX, compartment.minX());
            minY = Math.min(minY, compartment.minY());
            minZ = Math.min(minZ, compartment.minZ());
            maxX = Math.max(maxX, compartment.maxX());
            maxY = Math.max(maxY, compartment.maxY());
            maxZ = Math.max(maxZ, compartment.maxZ());
            enqueueOtherSidesOfPressureDoors(level, controllerPos, compartment, safeInterior, attemptedSeeds, compartmentSeeds);
        }

        return new ScanResult(
                true,
                Set.copyOf(safeInterior),
                Set.copyOf(safeBoundary),
                safeInterior.size(),
                minX, minY, minZ, maxX, maxY, maxZ
        );
    }

    /**
     * Breadth-first fill from seed across the six face directions. The fill stops at hull, at the
     * controller block and at cells in alreadySafeInterior. It fails as soon as it leaves the
     * range box, the build height or the loaded chunks.
     */
    private static ZoneScan scanZone(
            Level level,
            BlockPos controllerPos,
            BlockPos seed,
            Set<Long> alreadySafeInterior,
            boolean secondaryCompartment
    ) {
        Set<Long> interior = new HashSet<>();
        Set<Long> boundary = new HashSet<>();
        Set<Long> pressureDoors = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // The seed itself must be in range, loaded and not hull, or there is nothing to fill.
        if (!withinBounds(controllerPos, seed)
                || !level.hasChunkAt(seed)
                || isPressureBoundary(level, seed, level.getBlockState(seed), controllerPos)) {
            return new ZoneScan(false, Set.of(), Set.of(), Set.of(), 0, 0, 0, 0, 0, 0);
        }
        // A compartment seed open to the sky is rejected before any filling.
        if (secondaryCompartment && level.canSeeSky(seed)) {
            return new ZoneScan(false, Set.of(), Set.of(), Set.of(), 0, 0, 0, 0, 0, 0);
        }

        queue.add(seed);
        int minX = seed.getX();
        int minY = seed.getY();
        int minZ = seed.getZ();
        int maxX = seed.getX();
        int maxY = seed.getY();
        int maxZ = seed.getZ();

        while (!queue.isEmpty()) {
            BlockPos pos = queue.removeFirst();
            long packed = pos.asLong();
            // Neighbours are queued before being classified, so the same cell can be queued
            // several times; this skip makes each cell be handled once.
            if (interior.contains(packed) || boundary.contains(packed) || alreadySafeInterior.contains(packed)) {
                continue;
            }
            // An air cell that reaches past the box, outside world height or into an unloaded
            // chunk cannot be proven enclosed, so the whole zone is discarded.
            if (!withinBounds(controllerPos, pos)
                    || pos.getY() < level.getMinBuildHeight()
                    || pos.getY() >= level.getMaxBuildHeight()
                    || !level.hasChunkAt(pos)) {
                return new ZoneScan(false, Set.of(), Set.of(), Set.of(), 0, 0, 0, 0, 0, 0);
            }

            // The controller block always counts as wall, whatever its state, so the fill never
            // passes through it.
            if (pos.equals(controllerPos)) {
                boundary.add(packed);
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (isPressureBoundary(level, pos, state, controllerPos)) {
                boundary.add(packed);
                // Doors are stored by their lower half, so both halves of one door give a single
                // entry.
                if (isClosedPressureDoor(state) || isClosedLegacyPrefabDoor(level, pos, state, controllerPos)) {
                    pressureDoors.add(normalizeDoorLowerPos(pos, state).asLong());
                }
                continue;
            }

            interior.add(packed);
            // The cap is checked at every added cell, so an oversized fill stops early: with
            // 16,000 cells already merged, a compartment fails at its 385th cell.
            if (interior.size() + alreadySafeInterior.size() > MAX_INTERIOR_CELLS) {
                return new ZoneScan(false, Set.of(), Set.of(), Set.of(), 0, 0, 0, 0, 0, 0);
            }
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());

            for (Direction direction : Direction.values()) {
                BlockPos neighbor = pos.relative(direction);
                long neighborPacked = neighbor.asLong();
                if (!interior.contains(neighborPacked)
                        && !boundary.contains(neighborPacked)
                        && !alreadySafeInterior.contains(neighborPacked)) {
                    queue.addLast(neighbor);
                }
            }
        }

        if (interior.isEmpty()) {
            return new ZoneScan(false, Set.of(), Set.of(), Set.of(), 0, 0, 0, 0, 0, 0);
        }
        return new ZoneScan(
                true,
                Set.copyOf(interior),
                Set.copyOf(boundary),
                Set.copyOf(pressureDoors),
                minX, minY, minZ, maxX, maxY, maxZ
        );
    }

    /**
     * For each closed door, the two cells in front of and behind its lower half along its facing
     * become compartment seeds. A cell is skipped if it is out of range, already interior, already
     * tried, unloaded or hull.
     */
    private static void enqueueOtherSidesOfPressureDoors(
            Level level,
            BlockPos controllerPos,
            ZoneScan zone,
            Set<Long> safeInterior,
            Set<Long> attemptedSeeds,
            ArrayDeque<BlockPos> seeds
    ) {
        for (long packedDoor : zone.pressureDoors()) {
            BlockPos lowerDoorPos = BlockPos.of(packedDoor);
            if (!level.hasChunkAt(lowerDoorPos)) {
                continue;
            }
            BlockState state = level.getBlockState(lowerDoorPos);
            // The stored position may not hold a door with a facing, so nothing is seeded from it.
            if (!(state.getBlock() instanceof DoorBlock) || !state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                continue;
            }
            Direction normal = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            for (BlockPos candidate : new BlockPos[]{lowerDoorPos.relative(normal), lowerDoorPos.relative(normal.getOpposite())}) {
                if (!withinBounds(controllerPos, candidate)) {
                    continue;
                }
                long packedCandidate = candidate.asLong();
                if (zone.interior().contains(packedCandidate)
                        || safeInterior.contains(packedCandidate)
                        || !attemptedSeeds.add(packedCandidate)
                        || !level.hasChunkAt(candidate)) {
                    continue;
                }
                BlockState candidateState = level.getBlockState(candidate);
                if (!isPressureBoundary(level, candidate, candidateState, controllerPos)) {
                    seeds.addLast(candidate);
                }
            }
        }
    }

    /**
     * Tries the cells in front, above, right, left and behind in that order, and the first loaded
     * non-hull cell wins; the cell below is never tried.
     */
    private static BlockPos chooseSeed(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos candidate : new BlockPos[]{
                controllerPos.relative(facing),
                controllerPos.above(),
                controllerPos.relative(facing.getClockWise()),
                controllerPos.relative(facing.getCounterClockWise()),
                controllerPos.relative(facing.getOpposite())
        }) {
            if (level.hasChunkAt(candidate) && !isPressureBoundary(level, candidate, level.getBlockState(candidate), controllerPos)) {
                return candidate;
            }
        }
        return null;
    }

    public static boolean isWithinControllerRange(BlockPos controllerPos, BlockPos pos) {
        return withinBounds(controllerPos, pos);
    }

    /**
     * Example: a controller at (0,64,0) accepts X and Z in -32..32 and Y in 48..88.
     */
    private static boolean withinBounds(BlockPos controllerPos, BlockPos pos) {
        return Math.abs(pos.getX() - controllerPos.getX()) <= MAX_HORIZONTAL_RADIUS
                && Math.abs(pos.getZ() - controllerPos.getZ()) <= MAX_HORIZONTAL_RADIUS
                && pos.getY() >= controllerPos.getY() - MAX_VERTICAL_DOWN
                && pos.getY() <= controllerPos.getY() + MAX_VERTICAL_UP;
    }

    /**
     * This variant has no level, so it treats every door other than a closed pressure door as
     * open, including iron doors that the controller generated.
     */
    public static boolean isPressureBoundary(BlockState state) {
        if (state.getBlock() instanceof HabitatPressureDoorBlock) {
            return isClosedPressureDoor(state);
        }
        if (state.getBlock() instanceof DoorBlock) {
            return false;
        }
        return state.is(PRESSURE_SHELL);
    }

    /**
     * Iron doors count as wall only when closed and owned by the controller at controllerPos;
     * other door blocks never do.
     */
    private static boolean isPressureBoundary(Level level, BlockPos pos, BlockState state, BlockPos controllerPos) {
        if (state.getBlock() instanceof HabitatPressureDoorBlock) {
            return isClosedPressureDoor(state);
        }
        if (state.getBlock() instanceof DoorBlock) {
            return isClosedLegacyPrefabDoor(level, pos, state, controllerPos);
        }
        return state.is(PRESSURE_SHELL);
    }

    /**
     * The property test keeps getValue from failing on a state without OPEN.
     */
    private static boolean isClosedPressureDoor(BlockState state) {
        return state.getBlock() instanceof HabitatPressureDoorBlock
                && state.hasProperty(BlockStateProperties.OPEN)
                && !state.getValue(BlockStateProperties.OPEN);
    }

    /**
     * Only a closed iron door qualifies, and only when the block entity at controllerPos is a
     * habitat controller that reports owning this position.
     */
    private static boolean isClosedLegacyPrefabDoor(Level level, BlockPos pos, BlockState state, BlockPos controllerPos) {
        if (!state.is(Blocks.IRON_DOOR) || !state.hasProperty(BlockStateProperties.OPEN) || state.getValue(BlockStateProperties.OPEN)) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(controllerPos);
        return blockEntity instanceof HabitatControllerBlockEntity controller
                && controller.ownsGeneratedBlock(pos);
    }

    private static BlockPos normalizeDoorLowerPos(BlockPos pos, BlockState state) {
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            return pos.below();
        }
        return pos;
    }
}
