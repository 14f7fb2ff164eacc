/*
 * Builds a one-time crashed starter ship near world spawn when the overworld uses the dead-planet
 * generator, then runs its 80-minute emergency life-support countdown. Server player ticks,
 * checked once every 20 ticks, drive all of this: the first one picks a flat site, builds the
 * hull, records every placed position as wreck-owned and warns nearby players. Later ticks
 * teleport brand-new players into the berth and advance the shared timer. The anchor, timer,
 * warning stage and owned-position set are kept in one saved record per level, so the ship is
 * built once and the countdown resumes after a restart.
 */
package com.solnonex.planetaryterraforming.survival;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.HabitatPressureDoorBlock;
import com.solnonex.planetaryterraforming.block.ShipCatwalkBlock;
import com.solnonex.planetaryterraforming.block.ShipCeilingLightBlock;
import com.solnonex.planetaryterraforming.block.ShipFacingBlock;
import com.solnonex.planetaryterraforming.worldgen.DeadPlanetChunkGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class StarterCrashShipRuntime {
    /**
     * Persistent player flag, set once per player so the arrival teleport never repeats for them.
     */
    private static final String PLAYER_ARRIVAL_TAG = "PlanetaryTerraformingCrashedShipArrival";
    /**
     * Countdown thresholds in game ticks (20 per second): 72000 is 60 minutes, 90000 is 75
     * minutes, 95400 is 30 seconds before failure, and 96000 is 80 minutes.
     */
    private static final long FIRST_WARNING_TICKS = 60L * 60L * 20L;
    private static final long FINAL_WARNING_TICKS = 75L * 60L * 20L;
    private static final long THIRTY_SECOND_WARNING_TICKS = 80L * 60L * 20L - 30L * 20L;
    private static final long FAILURE_TICKS = 80L * 60L * 20L;

    private StarterCrashShipRuntime() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players are handled, and only when their own tick count is a multiple of 20,
        // so each player is checked about once per second.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) {
            return;
        }
        ServerLevel level = player.serverLevel();
        // The wreck exists only in an overworld made by the dead-planet generator; any other world
        // or dimension is left alone.
        if (!level.dimension().equals(Level.OVERWORLD) || !(level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator)) {
            return;
        }

        // The saved record is shared by all players in the level, so the first qualifying player
        // triggers the build and later players see placed set to true.
        CrashShipData data = CrashShipData.get(level);
        if (!data.placed) {
            BlockPos anchor = chooseAnchor(level);
            data.placed = true;
            data.anchor = anchor.asLong();
            data.activeTicks = 0;
            // Starting the counter at the current game time means the first second is counted 20
            // ticks later, not at once.
            data.lastCountedGameTime = level.getGameTime();
            data.stage = 0;
            // The record is set up before the build, so placeOwned can add every placed position
            // to the same ownedBlocks set.
            buildShip(level, anchor, data);
            data.setDirty();
            broadcastNearby(level, anchor, 96.0, Component.literal("CRASH SYSTEM: Impact survival mode active. The wreck has about 80 minutes of emergency life support before reactor failure.").withStyle(ChatFormatting.AQUA));
        }

        BlockPos anchor = BlockPos.of(data.anchor);
        // A player is teleported only if they lack the arrival flag and have under 200 ticks (10
        // seconds) of play time, so existing players who join an old world stay where they are.
        if (!player.getPersistentData().getBoolean(PLAYER_ARRIVAL_TAG) && player.getStats().getValue(Stats.CUSTOM, Stats.PLAY_TIME) < 200) {
            player.getPersistentData().putBoolean(PLAYER_ARRIVAL_TAG, true);
            // The berth lies 7 blocks toward the nose and one above the floor; yaw 90 turns the
            // player to face the cockpit at negative x.
            BlockPos berth = anchor.offset(-7, 1, 0);
            player.teleportTo(level, berth.getX() + 0.5, berth.getY(), berth.getZ() + 0.5, 90.0F, 0.0F);
        }

        long now = level.getGameTime();
        // All players share lastCountedGameTime, so only the first of several players ticking in
        // the same game tick adds the 20 ticks. Each count adds exactly 20 ticks however much game
        // time has passed, so the countdown pauses while no player is ticking in this level.
        if (now - data.lastCountedGameTime >= 20) {
            data.activeTicks += 20;
            data.lastCountedGameTime = now;
            data.setDirty();
        }
        // Called every second even after failure; the stage checks inside keep each event from
        // firing twice.
        advanceFailure(level, data, anchor, data.activeTicks);
    }

    /**
     * Positions are matched by their packed BlockPos long, the same key placeOwned stores.
     */
    public static boolean isWreckOwned(ServerLevel level, BlockPos pos) {
        return CrashShipData.get(level).ownedBlocks.contains(pos.asLong());
    }

    public static void forgetOwnedBlock(ServerLevel level, BlockPos pos) {
        CrashShipData data = CrashShipData.get(level);
        // The record is marked dirty only when the position was actually in the set, so removing
        // an unknown position costs no save.
        if (data.ownedBlocks.remove(pos.asLong())) {
            data.setDirty();
        }
    }

    /**
     * This checks only the dimension, not the generator. A missing record reads as not placed, and
     * life support ends at stage 4 or once the tick count reaches failure, whichever comes first.
     */
    public static boolean isLifeSupportActive(ServerPlayer player) {
        if (player == null || !player.isAlive()) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        if (!level.dimension().equals(Level.OVERWORLD)) {
            return false;
        }
        CrashShipData data = CrashShipData.get(level);
        if (!data.placed || data.stage >= 4 || data.activeTicks >= FAILURE_TICKS) {
            return false;
        }
        return isInsideLifeSupportVolume(BlockPos.of(data.anchor), player.blockPosition());
    }

    public static int getRemainingLifeSupportSeconds(ServerPlayer player) {
        if (!isLifeSupportActive(player)) {
            return 0;
        }
        CrashShipData data = CrashShipData.get(player.serverLevel());
        // Rounds up to whole seconds: with activeTicks 95990, the 10 ticks left give (10 + 19) /
        // 20 = 1 second, not 0.
        return (int) Math.max(0, (FAILURE_TICKS - data.activeTicks + 19) / 20);
    }

    /**
     * The safe volume follows the hull profile one block in from the side walls. For example, at
     * localX 0 the half-width is 5 and the height is 5, so a player qualifies at |z| <= 4 and y
     * from 1 to 5 above the floor.
     */
    private static boolean isInsideLifeSupportVolume(BlockPos anchor, BlockPos pos) {
        int localX = pos.getX() - anchor.getX();
        int localY = pos.getY() - anchor.getY();
        int localZ = pos.getZ() - anchor.getZ();
        if (localX < -15 || localX > 12) {
            return false;
        }
        int interiorHalfWidth = Math.max(0, hullHalfWidth(localX) - 1);
        int interiorHeight = hullHeight(localX);
        return localY >= 1 && localY <= interiorHeight && Math.abs(localZ) <= interiorHalfWidth;
    }

    /**
     * Searches a 17 by 17 grid of candidates, spaced 4 blocks apart, within 32 blocks of spawn.
     * Each candidate is scored by its squared distance from spawn plus 24 times the squared height
     * spread across five samples. For example, a spot 4 blocks away with a spread of 1 scores 16 +
     * 24 = 40, which beats the spawn column with a spread of 2 (0 + 96).
     */
    private static BlockPos chooseAnchor(ServerLevel level) {
        BlockPos spawn = level.getSharedSpawnPos();
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -32; dx <= 32; dx += 4) {
            for (int dz = -32; dz <= 32; dz += 4) {
                int x = spawn.getX() + dx;
                int z = spawn.getZ() + dz;
                int surfaceY = solidSurfaceY(level, x, z);
                if (surfaceY <= level.getMinBuildHeight()) {
                    continue;
                }
                int minY = surfaceY;
                int maxY = surfaceY;
                boolean valid = true;
                // The samples at ±8 along x and ±5 along z roughly match the hull's length and
                // width, so the spread measures terrain under the whole footprint.
                for (int[] sample : new int[][] {{-8, 0}, {8, 0}, {0, -5}, {0, 5}}) {
                    int sy = solidSurfaceY(level, x + sample[0], z + sample[1]);
                    // If any sample finds no solid block in its 24-block scan, the candidate is
                    // dropped, so the ship is never placed over deep fluid or a void.
                    if (sy <= level.getMinBuildHeight()) {
                        valid = false;
                        break;
                    }
                    minY = Math.min(minY, sy);
                    maxY = Math.max(maxY, sy);
                }
                if (!valid) {
                    continue;
                }
                int roughness = maxY - minY;
                double distance = dx * dx + dz * dz;
                double score = distance + roughness * roughness * 24.0;
                if (score < bestScore) {
                    bestScore = score;
                    // The anchor sits one block above solid ground, and the floor plates go at the
                    // anchor's own Y.
                    best = new BlockPos(x, surfaceY + 1, z);
                }
            }
        }
        if (best != null) {
            return best;
        }
        // When every candidate is rejected, the ship goes straight above spawn and is kept at
        // least two blocks above the minimum build height.
        int fallbackY = Math.max(level.getMinBuildHeight() + 2, solidSurfaceY(level, spawn.getX(), spawn.getZ()) + 1);
        return new BlockPos(spawn.getX(), fallbackY, spawn.getZ());
    }

    /**
     * Scans down from the heightmap top through at most 25 levels for the first block that is
     * neither air nor holding fluid. If none is found it returns the minimum build height, which
     * callers treat as no ground.
     */
    private static int solidSurfaceY(ServerLevel level, int x, int z) {
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        for (int y = top; y >= Math.max(level.getMinBuildHeight(), top - 24); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && state.getFluidState().isEmpty()) {
                return y;
            }
        }
        return level.getMinBuildHeight();
    }

    /**
     * The order of steps matters. The interior is cleared first, outer shells go down before the
     * fittings that overwrite them, carveBreach then removes wall blocks already placed, and
     * terrain blending and scorching come last. Those last two look for natural ground by skipping
     * owned positions, so all ship blocks must already be recorded.
     */
    private static void buildShip(ServerLevel level, BlockPos anchor, CrashShipData data) {
        clearShipInteriorVolume(level, anchor);

        BlockState floor = PlanetaryTerraforming.HABITAT_FLOOR_PLATE.get().defaultBlockState();
        BlockState hull = PlanetaryTerraforming.HABITAT_PANEL.get().defaultBlockState();
        BlockState reinforced = PlanetaryTerraforming.HABITAT_REINFORCED_PANEL.get().defaultBlockState();
        BlockState frame = PlanetaryTerraforming.HABITAT_FRAME.get().defaultBlockState();
        BlockState glass = PlanetaryTerraforming.HABITAT_GLASS.get().defaultBlockState();
        BlockState greenGlass = PlanetaryTerraforming.HABITAT_GREEN_GLASS.get().defaultBlockState();
        BlockState emergencyLight = PlanetaryTerraforming.SHIP_EMERGENCY_LIGHT.get().defaultBlockState();
        BlockState console = PlanetaryTerraforming.SHIP_CONSOLE.get().defaultBlockState();
        BlockState locker = PlanetaryTerraforming.SHIP_LOCKER.get().defaultBlockState();
        BlockState vent = PlanetaryTerraforming.SHIP_VENT.get().defaultBlockState();
        BlockState catwalk = PlanetaryTerraforming.SHIP_CATWALK.get().defaultBlockState();
        BlockState bunk = PlanetaryTerraforming.SHIP_BUNK.get().defaultBlockState();
        BlockState seat = PlanetaryTerraforming.SHIP_SEAT.get().defaultBlockState();
        BlockState bellyHull = PlanetaryTerraforming.SHIP_BELLY_HULL.get().defaultBlockState();
        BlockState engineCasing = PlanetaryTerraforming.SHIP_ENGINE_CASING.get().defaultBlockState();
        BlockState engineering = PlanetaryTerraforming.SHIP_ENGINEERING_BLOCK.get().defaultBlockState();
        BlockState reactorCasing = PlanetaryTerraforming.SHIP_REACTOR_CASING.get().defaultBlockState();
        BlockState reactorCore = PlanetaryTerraforming.SHIP_REACTOR_CORE.get().defaultBlockState();
        BlockState damagedHull = PlanetaryTerraforming.SHIP_DAMAGED_HULL.get().defaultBlockState();
        BlockState scorchedHull = PlanetaryTerraforming.SHIP_SCORCHED_HULL.get().defaultBlockState();
        // Bottom-half reinforced stairs serve as sloped hull edges. The top-half variants rotated
        // north and south cap each wall column at the hull height.
        BlockState hullStairNorth = PlanetaryTerraforming.HABITAT_REINFORCED_PANEL_STAIRS.get().defaultBlockState()
                .setValue(StairBlock.FACING, Direction.NORTH)
                .setValue(StairBlock.HALF, Half.BOTTOM);
        BlockState hullStairSouth = hullStairNorth.setValue(StairBlock.FACING, Direction.SOUTH);
        BlockState hullStairEast = hullStairNorth.setValue(StairBlock.FACING, Direction.EAST);
        BlockState hullStairWest = hullStairNorth.setValue(StairBlock.FACING, Direction.WEST);
        BlockState hullTopNorth = hullStairNorth.setValue(StairBlock.HALF, Half.TOP);
        BlockState hullTopSouth = hullStairSouth.setValue(StairBlock.HALF, Half.TOP);

        // The floor runs along the full x range at the profile width. The belly layer below skips
        // the outermost z column and both tapered ends.
        for (int x = -14; x <= 14; x++) {
            int width = hullHalfWidth(x);
            for (int z = -width; z <= width; z++) {
                placeOwned(level, data, anchor.offset(x, 0, z), floor);
                if (Math.abs(z) < width && x > -12 && x < 12) {
                    placeOwned(level, data, anchor.offset(x, -1, z), bellyHull);
                }
            }
        }

        // Side walls stand at z = ±width and end in an inverted stair at the hull height. The roof
        // row sits one block higher across the interior width, and hulls at least 3 wide get a
        // second inverted stair just inside each wall to slope the ceiling.
        for (int x = -13; x <= 13; x++) {
            int width = hullHalfWidth(x);
            int height = hullHeight(x);
            for (int y = 1; y <= height; y++) {
                placeOwned(level, data, anchor.offset(x, y, -width), y == height ? hullTopSouth : hull);
                placeOwned(level, data, anchor.offset(x, y, width), y == height ? hullTopNorth : hull);
            }
            for (int z = -Math.max(0, width - 1); z <= Math.max(0, width - 1); z++) {
                placeOwned(level, data, anchor.offset(x, height + 1, z), reinforced);
            }
            if (width >= 3) {
                placeOwned(level, data, anchor.offset(x, height, -width + 1), hullTopSouth);
                placeOwned(level, data, anchor.offset(x, height, width - 1), hullTopNorth);
            }
        }

        // The nose uses its own taper (half-width 1, 2 or 3) and runs after the main hull, so at x
        // from -13 to -10 it replaces the lower three wall blocks with reinforced panels.
        for (int x = -16; x <= -10; x++) {
            int noseWidth = x <= -15 ? 1 : (x <= -13 ? 2 : 3);
            for (int z = -noseWidth; z <= noseWidth; z++) {
                placeOwned(level, data, anchor.offset(x, 0, z), floor);
            }
            for (int y = 1; y <= 3; y++) {
                placeOwned(level, data, anchor.offset(x, y, -noseWidth), reinforced);
                placeOwned(level, data, anchor.offset(x, y, noseWidth), reinforced);
            }
        }
        for (int x = -16; x <= -14; x++) {
            int noseWidth = x <= -15 ? 1 : 2;
            for (int z = -noseWidth; z <= noseWidth; z++) {
                placeOwned(level, data, anchor.offset(x, 4, z), reinforced);
            }
        }
        // Runs after the nose walls, so the glass rows here replace the panels at z = ±1 on x -16
        // and x -15, forming a stepped windscreen above an outer stair lip at x -17.
        placeOwned(level, data, anchor.offset(-16, 1, 0), reinforced);
        for (int z = -1; z <= 1; z++) {
            placeOwned(level, data, anchor.offset(-17, 1, z), hullStairWest);
            placeOwned(level, data, anchor.offset(-16, 2, z), glass);
            placeOwned(level, data, anchor.offset(-15, 3, z), glass);
        }

        placeOwned(level, data, anchor.offset(-12, 1, -1), console.setValue(ShipFacingBlock.FACING, Direction.WEST));
        placeOwned(level, data, anchor.offset(-12, 1, 0), console.setValue(ShipFacingBlock.FACING, Direction.WEST));
        placeOwned(level, data, anchor.offset(-12, 1, 1), console.setValue(ShipFacingBlock.FACING, Direction.WEST));
        placeOwned(level, data, anchor.offset(-13, 1, -1), seat);
        placeOwned(level, data, anchor.offset(-13, 1, 1), seat);
        placeCeilingLight(level, data, anchor, -11, 0, emergencyLight);
        // Bunks are paired at x -7, -5 and -3 on the negative-z side. Lockers face north from z 4
        // on the opposite side.
        for (int x = -7; x <= -2; x += 2) {
            placeOwned(level, data, anchor.offset(x, 1, -3), bunk);
            placeOwned(level, data, anchor.offset(x, 1, -2), bunk);
            placeOwned(level, data, anchor.offset(x, 1, 4), locker.setValue(ShipFacingBlock.FACING, Direction.NORTH));
        }
        for (int x = -4; x <= 2; x += 3) {
            placeCeilingLight(level, data, anchor, x, 0, emergencyLight);
        }

        // Windows at x -6, -4, -2 and 0 replace the wall block at eye height on both sides.
        for (int x = -6; x <= 1; x += 2) {
            int width = hullHalfWidth(x);
            placeOwned(level, data, anchor.offset(x, 2, -width), glass);
            placeOwned(level, data, anchor.offset(x, 2, width), glass);
        }

        addHullRib(level, data, anchor, -9, frame);
        buildEngineeringBulkhead(level, data, anchor, reinforced, frame);
        // The pressure door is built open and powered in both halves and set into the two-high gap
        // that buildEngineeringBulkhead leaves at z 0.
        BlockState pressureDoorLower = PlanetaryTerraforming.HABITAT_PRESSURE_DOOR.get().defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.EAST)
                .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT)
                .setValue(DoorBlock.OPEN, true)
                .setValue(DoorBlock.POWERED, true)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
        BlockState pressureDoorUpper = pressureDoorLower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);
        placeOwned(level, data, anchor.offset(4, 1, 0), pressureDoorLower);
        placeOwned(level, data, anchor.offset(4, 2, 0), pressureDoorUpper);
        // Runs after the main walls, so from x 5 to 12 the lower three wall blocks become
        // reinforced panels around the engineering bay.
        for (int x = 5; x <= 12; x++) {
            int width = hullHalfWidth(x);
            int height = Math.min(3, hullHeight(x));
            for (int y = 1; y <= height; y++) {
                placeOwned(level, data, anchor.offset(x, y, -width), reinforced);
                placeOwned(level, data, anchor.offset(x, y, width), reinforced);
            }
        }
        for (int z = -2; z <= 2; z++) {
            placeOwned(level, data, anchor.offset(8, 1, z), engineering);
        }
        placeOwned(level, data, anchor.offset(10, 1, 0), reactorCore);
        placeOwned(level, data, anchor.offset(10, 2, 0), reactorCasing);
        placeCeilingLight(level, data, anchor, 9, 0, emergencyLight);
        // The catwalk blocks sit just outside the hull walls, with a second row on the negative-z
        // side for x up to 3. A scorched block at z 7 on x 1 marks a broken section.
        for (int x = -1; x <= 6; x++) {
            int width = hullHalfWidth(x);
            placeOwned(level, data, anchor.offset(x, 1, -width - 1), catwalk);
            if (x <= 3) {
                placeOwned(level, data, anchor.offset(x, 1, -width - 2), catwalk);
            }
        }
        for (int x = -2; x <= 3; x++) {
            int width = hullHalfWidth(x);
            placeOwned(level, data, anchor.offset(x, 1, width + 1), catwalk);
        }
        int brokenWidth = hullHalfWidth(1);
        placeOwned(level, data, anchor.offset(1, 1, brokenWidth + 2), scorchedHull);

        for (int x = 7; x <= 9; x++) {
            int width = hullHalfWidth(x);
            // Only x 9 gets an east-facing nozzle; x 7 and 8 use plain casing, and the positive-z
            // block at x 8 is replaced with scorched hull.
            BlockState engineState = x == 9 ? PlanetaryTerraforming.SHIP_ENGINE_NOZZLE.get().defaultBlockState().setValue(ShipFacingBlock.FACING, Direction.EAST) : engineCasing;
            placeOwned(level, data, anchor.offset(x, 1, -width - 1), engineState);
            placeOwned(level, data, anchor.offset(x, 1, width + 1), x == 8 ? scorchedHull : engineState);
        }

        // These inner-wall blocks at z 4 stand next to the breach opened at z 5 in the next step.
        for (int x = -2; x <= 0; x++) {
            placeOwned(level, data, anchor.offset(x, 1, 4), reinforced);
            placeOwned(level, data, anchor.offset(x, 2, 4), greenGlass);
        }
        placeCeilingLight(level, data, anchor, -1, 4, emergencyLight);

        // The breach must come after the walls and fittings it cuts through. The floor stair and
        // the fill column below it then give a way down from the opening at z 6.
        carveBreach(level, data, anchor);
        placeOwned(level, data, anchor.offset(-3, 0, 6), PlanetaryTerraforming.HABITAT_FLOOR_PLATE_STAIRS.get().defaultBlockState()
                .setValue(StairBlock.FACING, Direction.SOUTH));
        fillColumnUpTo(level, data, anchor.offset(-3, -1, 7), anchor.getY() - 1);
        // Three vertical legs run down from under the belly until they reach a non-air block, at
        // most 12 blocks deep.
        supportToGround(level, data, anchor.offset(-2, -1, -4), frame, 12, 0, 0);
        supportToGround(level, data, anchor.offset(7, -1, -3), frame, 12, 0, 0);
        supportToGround(level, data, anchor.offset(8, -1, 3), frame, 12, 0, 0);
        // Vents at these x positions face outward from each side wall at y 2, replacing the wall
        // block there.
        for (int x : new int[] {-9, -4, 1, 6, 10}) {
            int width = hullHalfWidth(x);
            placeOwned(level, data, anchor.offset(x, 2, -width), vent.setValue(ShipFacingBlock.FACING, Direction.NORTH));
            placeOwned(level, data, anchor.offset(x, 2, width), vent.setValue(ShipFacingBlock.FACING, Direction.SOUTH));
        }
        blendCrashIntoTerrain(level, data, anchor);
        applyCrashScorch(level, data, anchor);
    }

    /**
     * The light goes at the hull height for that x, which is the highest interior level, directly
     * under the roof row.
     */
    private static void placeCeilingLight(ServerLevel level, CrashShipData data, BlockPos anchor, int x, int z, BlockState light) {
        int ceilingY = hullHeight(x);
        placeOwned(level, data, anchor.offset(x, ceilingY, z), light);
    }

    /**
     * The bulkhead fills the inside of the x 4 hull section, apart from a 1-wide, 2-high doorway
     * at z 0. Frame blocks outline the inner edges, the doorway posts at |z| = 1 and the lintel
     * row at y 3.
     */
    private static void buildEngineeringBulkhead(ServerLevel level, CrashShipData data, BlockPos anchor, BlockState reinforced, BlockState frame) {
        int x = 4;
        int width = hullHalfWidth(x);
        int height = hullHeight(x);
        for (int y = 1; y <= height; y++) {
            for (int z = -width + 1; z <= width - 1; z++) {
                if (z == 0 && (y == 1 || y == 2)) {
                    continue;
                }
                BlockState state = reinforced;
                if (Math.abs(z) == width - 1 || y <= 3 && Math.abs(z) == 1 || y == 3 && Math.abs(z) <= 1) {
                    state = frame;
                }
                placeOwned(level, data, anchor.offset(x, y, z), state);
            }
        }
    }

    /**
     * Frame replaces both wall columns from y 1 up to one below the hull height, and at least y 1
     * when the height is 1.
     */
    private static void addHullRib(ServerLevel level, CrashShipData data, BlockPos anchor, int x, BlockState frame) {
        int width = hullHalfWidth(x);
        int height = hullHeight(x);
        for (int y = 1; y <= Math.max(1, height - 1); y++) {
            placeOwned(level, data, anchor.offset(x, y, -width), frame);
            placeOwned(level, data, anchor.offset(x, y, width), frame);
        }
    }

    /**
     * The first loop banks terrain around the buried nose. The fill can rise up to 2 blocks above
     * the floor near the tip, giving a plowed-in look, while staying at floor level between the
     * nose walls. The second loop fills under the side walls and one column beyond them up to just
     * below the floor, so the mid-hull does not look like it is floating.
     */
    private static void blendCrashIntoTerrain(ServerLevel level, CrashShipData data, BlockPos anchor) {
        for (int x = -18; x <= -10; x++) {
            // For x at or below -14 the width is taken from x -14, which gives a fill band 3
            // blocks wide on each side.
            int width = Math.max(2, hullHalfWidth(Math.max(-14, x)) + 1);
            int extra = x <= -15 ? 2 : (x <= -12 ? 1 : 0);
            for (int z = -width; z <= width; z++) {
                if (x >= -5 && z >= 4) {
                    continue;
                }
                // Columns between the nose walls stop at floor level, so the cockpit stays clear.
                int fillTop = x >= -16 && Math.abs(z) < hullHalfWidth(x) ? anchor.getY() : anchor.getY() + extra;
                fillColumnUpTo(level, data, anchor.offset(x, 0, z), fillTop);
            }
        }
        // Only columns at or beyond the wall (|z| >= width) are filled, leaving the ground under
        // the belly untouched.
        for (int x = -9; x <= 5; x++) {
            int width = hullHalfWidth(x);
            for (int z = -width - 1; z <= width + 1; z++) {
                if (Math.abs(z) >= width) {
                    fillColumnUpTo(level, data, anchor.offset(x, 0, z), anchor.getY() - 1);
                }
            }
        }
    }

    /**
     * Uses Manhattan distance from two impact points: the nose at x -13 and the engine bay at x
     * 10. For example, at x -11, z 1 the distance is 1 + 2 = 3, which gives netherrack and fire.
     * At x -11, z 3 it is 5, which gives blackstone only.
     */
    private static void applyCrashScorch(ServerLevel level, CrashShipData data, BlockPos anchor) {
        for (int x = -17; x <= -9; x++) {
            for (int z = -4; z <= 5; z++) {
                int intensity = Math.abs(z) + Math.abs(x + 13);
                if (intensity <= 6) {
                    setSurfaceOwned(level, data, anchor.offset(x, 0, z), intensity <= 3 ? Blocks.NETHERRACK.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState());
                }
                if (intensity <= 2) {
                    setFireAboveSurface(level, data, anchor.offset(x, 0, z));
                }
            }
        }
        for (int x = 7; x <= 13; x++) {
            for (int z = -4; z <= 4; z++) {
                int intensity = Math.abs(z) + Math.abs(x - 10);
                if (intensity <= 4) {
                    setSurfaceOwned(level, data, anchor.offset(x, 0, z), intensity <= 2 ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.CRYING_OBSIDIAN.defaultBlockState());
                }
                // The reactor core's own column at x 10, z 0 is left without fire.
                if (intensity <= 1 && !(x == 10 && z == 0)) {
                    setFireAboveSurface(level, data, anchor.offset(x, 0, z));
                }
            }
        }
    }

    /**
     * Fills only air, using the natural surface block found below, and never more than 3 blocks
     * above that surface. For example, with natural ground at anchor Y - 5 and a target of anchor
     * Y - 1, the fill is capped at anchor Y - 2 and covers three blocks.
     */
    private static void fillColumnUpTo(ServerLevel level, CrashShipData data, BlockPos nearPos, int targetY) {
        BlockState terrain = sampleTerrainState(level, data, nearPos);
        int naturalTop = findNaturalSurfaceTop(level, data, nearPos);
        if (naturalTop <= level.getMinBuildHeight()) {
            return;
        }
        int cappedTargetY = Math.min(targetY, naturalTop + 3);
        int startY = Math.max(naturalTop + 1, level.getMinBuildHeight() + 1);
        for (int y = startY; y <= cappedTargetY; y++) {
            BlockPos pos = new BlockPos(nearPos.getX(), y, nearPos.getZ());
            if (level.getBlockState(pos).isAir()) {
                placeOwned(level, data, pos, terrain);
            }
        }
    }

    private static void setSurfaceOwned(ServerLevel level, CrashShipData data, BlockPos nearPos, BlockState state) {
        // The surface is found while skipping owned blocks, so the replaced block is natural
        // ground, not ship hull.
        int topY = findNaturalSurfaceTop(level, data, nearPos);
        if (topY <= level.getMinBuildHeight()) {
            return;
        }
        BlockPos pos = new BlockPos(nearPos.getX(), topY, nearPos.getZ());
        placeOwned(level, data, pos, state);
    }

    private static void setFireAboveSurface(ServerLevel level, CrashShipData data, BlockPos nearPos) {
        int topY = findNaturalSurfaceTop(level, data, nearPos);
        if (topY <= level.getMinBuildHeight()) {
            return;
        }
        BlockPos base = new BlockPos(nearPos.getX(), topY, nearPos.getZ());
        BlockPos firePos = base.above();
        // Fire is placed only where the space above the ground is already open. The block below
        // becomes netherrack first, and fire is added only if its placement rules accept that
        // spot.
        if (!level.getBlockState(firePos).isAir()) {
            return;
        }
        placeOwned(level, data, base, Blocks.NETHERRACK.defaultBlockState());
        if (Blocks.FIRE.defaultBlockState().canSurvive(level, firePos)) {
            placeOwned(level, data, firePos, Blocks.FIRE.defaultBlockState());
        }
    }

    /**
     * The scan starts at least 6 blocks above the given Y, so positions under or next to the hull
     * are looked at from above the ship. Owned positions are skipped, so the search passes through
     * ship blocks and stops at the first natural solid, fluid-free block.
     */
    private static int findNaturalSurfaceTop(ServerLevel level, CrashShipData data, BlockPos nearPos) {
        int start = Math.max(nearPos.getY() + 6, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, nearPos.getX(), nearPos.getZ()));
        for (int y = start; y >= level.getMinBuildHeight(); y--) {
            BlockPos sample = new BlockPos(nearPos.getX(), y, nearPos.getZ());
            BlockState state = level.getBlockState(sample);
            if (!state.isAir() && state.getFluidState().isEmpty() && !data.ownedBlocks.contains(sample.asLong())) {
                return y;
            }
        }
        return level.getMinBuildHeight();
    }

    /**
     * Returns the natural surface block so the fill matches the local ground, and falls back to
     * red terracotta when no surface is found.
     */
    private static BlockState sampleTerrainState(ServerLevel level, CrashShipData data, BlockPos nearPos) {
        int topY = findNaturalSurfaceTop(level, data, nearPos);
        if (topY > level.getMinBuildHeight()) {
            BlockState state = level.getBlockState(new BlockPos(nearPos.getX(), topY, nearPos.getZ()));
            if (!state.isAir() && state.getFluidState().isEmpty()) {
                return state;
            }
        }
        return Blocks.RED_TERRACOTTA.defaultBlockState();
    }

    /**
     * Blocks here are set to air directly and dropped from the owned set, so the opening counts as
     * terrain. Three pieces of damaged hull and frame are then placed back as jagged edges of the
     * hole.
     */
    private static void carveBreach(ServerLevel level, CrashShipData data, BlockPos anchor) {
        List<BlockPos> breach = new ArrayList<>();
        for (int x = -4; x <= 0; x++) {
            breach.add(anchor.offset(x, 1, 5));
            breach.add(anchor.offset(x, 2, 5));
        }
        breach.add(anchor.offset(-2, 3, 5));
        breach.add(anchor.offset(-1, 3, 5));
        breach.add(anchor.offset(-2, 3, 4));
        for (BlockPos pos : breach) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            data.ownedBlocks.remove(pos.asLong());
        }
        placeOwned(level, data, anchor.offset(-4, 1, 5), PlanetaryTerraforming.SHIP_DAMAGED_HULL.get().defaultBlockState());
        placeOwned(level, data, anchor.offset(-1, 2, 5), PlanetaryTerraforming.SHIP_DAMAGED_HULL.get().defaultBlockState());
        placeOwned(level, data, anchor.offset(-3, 1, 6), PlanetaryTerraforming.HABITAT_FRAME.get().defaultBlockState());
    }

    /**
     * The half-width profile is symmetric about the middle, widening from 1 at the tips to 5
     * between x -6 and 4. For example, x -13 and x 11 both give 2.
     */
    private static int hullHalfWidth(int x) {
        if (x <= -15 || x >= 13) {
            return 1;
        }
        if (x <= -13 || x >= 11) {
            return 2;
        }
        if (x <= -10 || x >= 8) {
            return 3;
        }
        if (x <= -7 || x >= 5) {
            return 4;
        }
        return 5;
    }

    /**
     * The height profile narrows faster at the tail: x 12 already gives 2, while the nose needs x
     * -15. The middle section from x -7 to 4 reaches 5.
     */
    private static int hullHeight(int x) {
        if (x <= -15 || x >= 12) {
            return 2;
        }
        if (x <= -12 || x >= 9) {
            return 3;
        }
        if (x <= -8 || x >= 5) {
            return 4;
        }
        return 5;
    }

    /**
     * The step offsets let a support run at an angle, though every call here passes 0, 0 for
     * straight vertical legs. The loop stops at the first non-air block, after maxDepth + 1
     * blocks, or one above the minimum build height.
     */
    private static void supportToGround(ServerLevel level, CrashShipData data, BlockPos start, BlockState state, int maxDepth, int dxPerStep, int dzPerStep) {
        BlockPos.MutableBlockPos cursor = start.mutable();
        int stopY = Math.max(level.getMinBuildHeight() + 1, start.getY() - maxDepth);
        while (cursor.getY() >= stopY && level.getBlockState(cursor).isAir()) {
            placeOwned(level, data, cursor.immutable(), state);
            cursor.move(dxPerStep, -1, dzPerStep);
        }
    }

    /**
     * Clears the hull interior one block in from the walls for each x, using the nose taper and a
     * fixed height of 3 for x at or below -14. Terrain inside the ship is removed before the floor
     * and walls go down.
     */
    private static void clearShipInteriorVolume(ServerLevel level, BlockPos anchor) {
        for (int x = -16; x <= 13; x++) {
            int width;
            int height;
            if (x <= -14) {
                width = x <= -15 ? 1 : 2;
                height = 3;
            } else {
                width = hullHalfWidth(x);
                height = hullHeight(x);
            }
            for (int z = -Math.max(0, width - 1); z <= Math.max(0, width - 1); z++) {
                for (int y = 1; y <= height; y++) {
                    BlockPos pos = anchor.offset(x, y, z);
                    if (!level.getBlockState(pos).isAir()) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }
    }

    /**
     * Every ship block goes through here so its position is recorded as wreck-owned. Flag 2 sends
     * the change to clients without triggering neighbour block updates.
     */
    private static void placeOwned(ServerLevel level, CrashShipData data, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, 2);
        data.ownedBlocks.add(pos.asLong());
    }

    /**
     * Each stage fires only when the stored stage is below it, so each message plays once, even
     * across restarts. If elapsed jumps past several thresholds at once, all the skipped stages
     * fire in order in the same call.
     */
    private static void advanceFailure(ServerLevel level, CrashShipData data, BlockPos anchor, long elapsed) {
        if (data.stage < 1 && elapsed >= FIRST_WARNING_TICKS) {
            data.stage = 1;
            data.setDirty();
            broadcastNearby(level, anchor, 128.0, Component.literal("CRASH SYSTEM: Reactor containment is degrading. Emergency life support has about 20 minutes remaining.").withStyle(ChatFormatting.YELLOW));
        }
        if (data.stage < 2 && elapsed >= FINAL_WARNING_TICKS) {
            data.stage = 2;
            data.setDirty();
            broadcastNearby(level, anchor, 128.0, Component.literal("CRASH SYSTEM: Critical reactor fault. Core rupture estimated in 5 minutes. Evacuate the engineering bay.").withStyle(ChatFormatting.RED));
        }
        if (data.stage < 3 && elapsed >= THIRTY_SECOND_WARNING_TICKS) {
            data.stage = 3;
            data.setDirty();
            broadcastNearby(level, anchor, 128.0, Component.literal("CRASH SYSTEM: CORE RUPTURE IN 30 SECONDS.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        }
        if (data.stage < 4 && elapsed >= FAILURE_TICKS) {
            data.stage = 4;
            data.setDirty();
            ruptureReactor(level, data, anchor);
            broadcastNearby(level, anchor, 160.0, Component.literal("CRASH SYSTEM: REACTOR CONTAINMENT LOST.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        }
    }

    private static void ruptureReactor(ServerLevel level, CrashShipData data, BlockPos anchor) {
        BlockPos center = anchor.offset(10, 1, 0);
        // The explosion uses the NONE interaction, so it deals damage and effects without breaking
        // blocks. The crater is carved by hand below instead.
        level.explode(null, center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5, 5.5F, Level.ExplosionInteraction.NONE);
        for (int x = 6; x <= 14; x++) {
            for (int y = 0; y <= 5; y++) {
                for (int z = -4; z <= 4; z++) {
                    // Removes every non-air block, owned or not, within Manhattan distance 6 of
                    // the point above the core, plus a 5-wide slab at x 11 and beyond that tears
                    // open the stern.
                    int dist = Math.abs(x - 10) + Math.abs(y - 2) + Math.abs(z);
                    if (dist <= 6 || x >= 11 && Math.abs(z) <= 2) {
                        BlockPos pos = anchor.offset(x, y, z);
                        if (!level.getBlockState(pos).isAir()) {
                            level.removeBlock(pos, false);
                            data.ownedBlocks.remove(pos.asLong());
                        }
                    }
                }
            }
        }
        // Fire is placed only in spots the crater left as air and where fire can survive.
        for (BlockPos firePos : List.of(anchor.offset(7, 1, 0), anchor.offset(8, 1, -1), anchor.offset(8, 1, 1), anchor.offset(9, 1, 0), anchor.offset(11, 0, 0), anchor.offset(12, 0, -1), anchor.offset(12, 0, 1))) {
            if (level.getBlockState(firePos).isAir() && Blocks.FIRE.defaultBlockState().canSurvive(level, firePos)) {
                level.setBlock(firePos, Blocks.FIRE.defaultBlockState(), 2);
            }
        }
        for (BlockPos scorchedHullPos : List.of(anchor.offset(5, 1, -3), anchor.offset(5, 1, 3), anchor.offset(6, 2, -2), anchor.offset(6, 2, 2))) {
            placeOwned(level, data, scorchedHullPos, PlanetaryTerraforming.SHIP_SCORCHED_HULL.get().defaultBlockState());
        }
    }

    /**
     * Distance is measured from the block center one above the anchor, and the radius is compared
     * squared, so for example 128 becomes 16384.
     */
    private static void broadcastNearby(ServerLevel level, BlockPos anchor, double radius, Component message) {
        double radiusSq = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(anchor.getX() + 0.5, anchor.getY() + 1.0, anchor.getZ() + 0.5) <= radiusSq) {
                player.sendSystemMessage(message);
            }
        }
    }

    /**
     * All crash state for one level. ownedBlocks holds packed BlockPos longs, and every change
     * here must be followed by setDirty to be written out.
     */
    private static final class CrashShipData extends SavedData {
        private static final String KEY = "planetaryterraforming_starter_crash_ship";
        /**
         * No data fixer type is given, so saved tags are read as they are.
         */
        private static final SavedData.Factory<CrashShipData> FACTORY = new SavedData.Factory<>(CrashShipData::new, CrashShipData::load, null);
        private boolean placed;
        private long anchor;
        private long activeTicks;
        private long lastCountedGameTime;
        private int stage;
        private final Set<Long> ownedBlocks = new HashSet<>();

        /**
         * Loads the saved record or creates an empty one under the fixed key. A new record has
         * placed false, so the next tick builds the ship.
         */
        private static CrashShipData get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(FACTORY, KEY);
        }

        private static CrashShipData load(CompoundTag tag, HolderLookup.Provider provider) {
            CrashShipData data = new CrashShipData();
            data.placed = tag.getBoolean("Placed");
            data.anchor = tag.getLong("Anchor");
            data.activeTicks = tag.getLong("ActiveTicks");
            data.lastCountedGameTime = tag.getLong("LastCountedGameTime");
            data.stage = tag.getInt("Stage");
            // The owned positions are kept as one long array, with each entry being a packed
            // BlockPos.
            for (long packed : tag.getLongArray("OwnedBlocks")) {
                data.ownedBlocks.add(packed);
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            tag.putBoolean("Placed", placed);
            tag.putLong("Anchor", anchor);
            tag.putLong("ActiveTicks", activeTicks);
            tag.putLong("LastCountedGameTime", lastCountedGameTime);
            tag.putInt("Stage", stage);
            // The set is copied into a fixed array because the tag stores primitive longs;
            // iteration order does not matter.
            long[] owned = new long[ownedBlocks.size()];
            int index = 0;
            for (Long packed : ownedBlocks) {
                owned[index++] = packed;
            }
            tag.putLongArray("OwnedBlocks", owned);
            return tag;
        }
    }
}
