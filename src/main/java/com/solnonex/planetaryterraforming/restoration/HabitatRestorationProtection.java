/*
 * Per-level saved data that records block cuboids protected from restoration, keyed by the packed
 * position of the controller that owns them, plus a chunk-column index rebuilt after every change
 * so a point lookup only scans areas that overlap its chunk. register and unregister replace or
 * drop a controller's whole list, then reindex and mark the data dirty; load rebuilds both maps
 * from NBT, while save writes only the controller map. canRestoreBlock, setRestorationBlock and
 * setGeneratedCleanupBlock check isProtected first, and then allow a change only on a server
 * level, at a position with no block entity, and onto the accepted ground, fluid, leaf or snow
 * states.
 */
package com.solnonex.planetaryterraforming.restoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.saveddata.SavedData;

public final class HabitatRestorationProtection extends SavedData {
    private static final String DATA_NAME = "planetaryterraforming_habitat_restoration_protection";
    private static final Factory<HabitatRestorationProtection> FACTORY = new Factory<>(
            HabitatRestorationProtection::new,
            HabitatRestorationProtection::load,
            null
    );

    /**
     * Inclusive cuboid in block coordinates; equal min and max describe a single block. The
     * compact constructor throws on inverted bounds, so load also throws if a saved entry has a
     * min greater than its max.
     */
    public record Area(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public Area {
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException("Inverted bounds");
            }
        }

        /**
         * Both ends are inclusive: an area with minX 0 and maxX 15 contains x = 15 but not x = 16.
         */
        boolean contains(BlockPos pos) {
            return pos.getX() >= minX && pos.getX() <= maxX
                    && pos.getY() >= minY && pos.getY() <= maxY
                    && pos.getZ() >= minZ && pos.getZ() <= maxZ;
        }
    }

    /**
     * byController is the saved source of truth, holding immutable lists from List.copyOf. byChunk
     * is derived and never saved, and the same Area object sits in every chunk bucket it spans.
     */
    private final Map<Long, List<Area>> byController = new HashMap<>();
    private final Map<Long, List<Area>> byChunk = new HashMap<>();

    /**
     * Chunk x goes in the high 32 bits and z in the low 32; masking z stops a negative z from
     * sign-extending over x, so (1, -1) gives 0x00000001_FFFFFFFF. These keys are only used inside
     * this class.
     */
    private static long chunkKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }

    /**
     * computeIfAbsent returns the instance already held by the level's storage, loading it from
     * disk or creating an empty one on first use.
     */
    private static HabitatRestorationProtection get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * Full rebuild whose cost grows with the chunk columns covered by all areas; Y is ignored
     * here. The shift by 4 is floor division by 16, so minX -1 maps to chunk -1 rather than 0.
     */
    private void reindex() {
        byChunk.clear();
        for (List<Area> areas : byController.values()) {
            for (Area area : areas) {
                for (int cx = area.minX() >> 4; cx <= area.maxX() >> 4; cx++) {
                    for (int cz = area.minZ() >> 4; cz <= area.maxZ() >> 4; cz++) {
                        byChunk.computeIfAbsent(chunkKey(cx, cz), ignored -> new ArrayList<>()).add(area);
                    }
                }
            }
        }
    }

    /**
     * An empty list returns with no change, so it cannot clear a controller; unregister does that.
     * The snapshot is compared with the stored list so that repeating the same areas skips the
     * rebuild and the dirty mark. List.copyOf rejects null elements.
     */
    public static void register(ServerLevel level, BlockPos controller, List<Area> areas) {
        if (areas.isEmpty()) {
            return;
        }
        HabitatRestorationProtection data = get(level);
        List<Area> snapshot = List.copyOf(areas);
        if (snapshot.equals(data.byController.get(controller.asLong()))) {
            return;
        }
        data.byController.put(controller.asLong(), snapshot);
        data.reindex();
        data.setDirty();
    }

    /**
     * Reindexes and marks dirty only when the controller actually had an entry.
     */
    public static void unregister(ServerLevel level, BlockPos controller) {
        HabitatRestorationProtection data = get(level);
        if (data.byController.remove(controller.asLong()) != null) {
            data.reindex();
            data.setDirty();
        }
    }

    /**
     * The chunk bucket narrows the candidates, and contains still tests the full bounds, including
     * Y, because a bucket holds every area that touches that column.
     */
    public static boolean isProtected(ServerLevel level, BlockPos pos) {
        List<Area> areas = get(level).byChunk.get(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
        if (areas == null) {
            return false;
        }
        for (Area area : areas) {
            if (area.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Natural ground and ice or snow blocks that restoration may overwrite, plus whatever
     * PlanetRestorationPhysicalRules.isTerracottaLike accepts.
     */
    public static boolean isRestorationTerrain(BlockState state) {
        return state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE) || state.is(Blocks.TUFF)
                || state.is(Blocks.GRANITE) || state.is(Blocks.DIORITE) || state.is(Blocks.ANDESITE)
                || state.is(Blocks.CALCITE) || state.is(Blocks.DRIPSTONE_BLOCK)
                || state.is(Blocks.SANDSTONE) || state.is(Blocks.RED_SANDSTONE)
                || state.is(Blocks.SAND) || state.is(Blocks.RED_SAND)
                || state.is(Blocks.GRAVEL) || state.is(Blocks.CLAY)
                || state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.ROOTED_DIRT) || state.is(Blocks.GRASS_BLOCK)
                || state.is(Blocks.PODZOL) || state.is(Blocks.MYCELIUM)
                || state.is(Blocks.MUD) || state.is(Blocks.BASALT)
                || state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE)
                || state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK)
                || PlanetRestorationPhysicalRules.isTerracottaLike(state);
    }

    private static boolean isFreeFluid(BlockState state) {
        return state.is(Blocks.WATER) || state.is(Blocks.LAVA);
    }

    /**
     * Checks run in order: a client level or a protected position is refused, a no-op replacement
     * is refused, and the current state must be water, lava or restoration terrain with no block
     * entity. Lava may only be placed over water or lava, so turning basalt into lava returns
     * false. Any other replacement, such as stone over sand, is allowed.
     */
    public static boolean canRestoreBlock(Level level, BlockPos pos, BlockState replacement) {
        if (!(level instanceof ServerLevel server) || isProtected(server, pos)) {
            return false;
        }
        BlockState current = level.getBlockState(pos);
        if (current.equals(replacement)) {
            return false;
        }
        if (!isFreeFluid(current) && !isRestorationTerrain(current)) {
            return false;
        }
        if (level.getBlockEntity(pos) != null) {
            return false;
        }
        if (replacement.is(Blocks.WATER)) {
            // Water may only replace lava, basalt or existing water.
            return current.is(Blocks.LAVA) || current.is(Blocks.BASALT) || current.is(Blocks.WATER);
        }
        if (replacement.is(Blocks.LAVA)) {
            return current.is(Blocks.WATER) || current.is(Blocks.LAVA);
        }
        return true;
    }

    /**
     * Returns false without touching the level when the guard refuses; otherwise it returns
     * setBlock's own result.
     */
    public static boolean setRestorationBlock(Level level, BlockPos pos, BlockState state, int flags) {
        if (!canRestoreBlock(level, pos, state)) {
            return false;
        }
        return level.setBlock(pos, state, flags);
    }

    /**
     * Only removal is allowed: the new state must be air, and the current block must be leaves
     * that are not persistent, or the layered SNOW block. SNOW_BLOCK is not included here.
     */
    public static boolean setGeneratedCleanupBlock(Level level, BlockPos pos, BlockState state, int flags) {
        if (!(level instanceof ServerLevel server) || isProtected(server, pos)) {
            return false;
        }
        BlockState current = level.getBlockState(pos);
        if (!state.isAir() || level.getBlockEntity(pos) != null) {
            return false;
        }
        // Leaves with no PERSISTENT property count as natural, as do leaves whose PERSISTENT value
        // is false.
        boolean naturalLeaves = current.is(BlockTags.LEAVES)
                && (!current.hasProperty(BlockStateProperties.PERSISTENT)
                || !current.getValue(BlockStateProperties.PERSISTENT));
        if (!naturalLeaves && !current.is(Blocks.SNOW)) {
            return false;
        }
        return level.setBlock(pos, state, flags);
    }

    /**
     * Missing keys read as empty lists or zero, so a tag without "Controllers" loads as empty
     * data. reindex runs once at the end because byChunk is not saved.
     */
    private static HabitatRestorationProtection load(CompoundTag tag, HolderLookup.Provider provider) {
        HabitatRestorationProtection data = new HabitatRestorationProtection();
        ListTag controllers = tag.getList("Controllers", Tag.TAG_COMPOUND);
        for (int i = 0; i < controllers.size(); i++) {
            CompoundTag owner = controllers.getCompound(i);
            ListTag bounds = owner.getList("Areas", Tag.TAG_COMPOUND);
            List<Area> areas = new ArrayList<>();
            for (int n = 0; n < bounds.size(); n++) {
                CompoundTag b = bounds.getCompound(n);
                areas.add(new Area(b.getInt("x0"), b.getInt("y0"), b.getInt("z0"),
                        b.getInt("x1"), b.getInt("y1"), b.getInt("z1")));
            }
            data.byController.put(owner.getLong("Controller"), List.copyOf(areas));
        }
        data.reindex();
        return data;
    }

    /**
     * The key names must match those read in load.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag controllers = new ListTag();
        for (Map.Entry<Long, List<Area>> entry : byController.entrySet()) {
            CompoundTag owner = new CompoundTag();
            owner.putLong("Controller", entry.getKey());
            ListTag areas = new ListTag();
            for (Area area : entry.getValue()) {
                CompoundTag b = new CompoundTag();
                b.putInt("x0", area.minX()); b.putInt("y0", area.minY()); b.putInt("z0", area.minZ());
                b.putInt("x1", area.maxX()); b.putInt("y1", area.maxY()); b.putInt("z1", area.maxZ());
                areas.add(b);
            }
            owner.put("Areas", areas);
            controllers.add(owner);
        }
        tag.put("Controllers", controllers);
        return tag;
    }
}
