package com.solnonex.planetaryterraforming.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.restoration.PlanetRestorationChunkData;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationChunkData.GenerationProvenance;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationChunkData.HydrologyState;
import com.solnonex.planetaryterraforming.restoration.RestorationTestPlanet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * J39: the dead planet generator (dead profile cleanup, healthy profile shoreline collar) and the sanitizer's
 * delayed passes. The stand-in terrain under it: stone up to a rolling height (67 + 10 sin(x/24) cos(z/24)),
 * grass over dirt on land, water up to sea level 63 over gravel.
 */
class DeadPlanetGenerationTest {
    @Test
    void deadChunksAreBarrenAndTheSanitizerCatchesLateFeatures() {
        StandInLauncher game = RestorationTestPlanet.boot();
        ServerLevel level = game.level();
        PlanetRestorationChunkData chunks = PlanetRestorationChunkData.get(level);
        BlockPos land = RestorationTestPlanet.surface(game, 4, 4);
        for (int depth = 0; depth < 4; depth++) assertTrue(level.getBlockState(land.below(depth)).is(Blocks.STONE), "soil left at " + land.below(depth));
        assertTrue(biome(level, land.above()).startsWith("planetaryterraforming:dead_"), biome(level, land.above()));
        // Open sea at x=-38 (floor 56): the water below sea level is lava on a dead planet.
        for (int y = 57; y <= 62; y++) assertTrue(level.getBlockState(new BlockPos(-38, y, 0)).is(Blocks.LAVA), "y " + y);
        assertEquals(GenerationProvenance.DEAD, chunks.getGenerationProvenance(new ChunkPos(0, 0)));
        assertEquals(HydrologyState.DRY_CORE, chunks.getHydrologyState(new ChunkPos(0, 0)));

        // Features that appear in a new chunk after generation (an ore, soil, a leaf with no log) are left for
        // the sanitizer's delayed passes; player-placed (persistent) leaves stay.
        assertFalse(level.hasChunk(20, 20), "chunk 20 20 is made new below");
        game.run("tp 328 100 328\ntick 1");
        BlockPos top = RestorationTestPlanet.surface(game, 330, 330);
        BlockPos ore = new BlockPos(328, 40, 328), soil = top, leaf = top.above(3), placedLeaf = top.offset(2, 3, 0);
        game.run("setblock 328 40 328 minecraft:coal_ore\nsetblock " + xyz(soil) + " minecraft:dirt\nsetblock " + xyz(leaf) + " minecraft:oak_leaves\n"
            + "setblock " + xyz(placedLeaf) + " minecraft:oak_leaves[persistent=true]\ntick 300");
        assertTrue(level.getBlockState(ore).is(Blocks.STONE), "locked ore: " + level.getBlockState(ore));
        assertTrue(level.getBlockState(soil).is(Blocks.STONE), "premature soil: " + level.getBlockState(soil));
        assertTrue(level.getBlockState(leaf).isAir(), "leaf: " + level.getBlockState(leaf));
        assertTrue(level.getBlockState(placedLeaf).is(Blocks.OAK_LEAVES));
        // Chunks that are not new are not sanitized again.
        game.run("setblock 328 40 328 minecraft:coal_ore\ntick 100");
        assertTrue(level.getBlockState(ore).is(Blocks.COAL_ORE));
    }

    @Test
    void healthyChunksGetAShorelineCollar() {
        StandInLauncher game = RestorationTestPlanet.boot();
        ServerLevel level = game.level();
        PlanetRestorationChunkData chunks = PlanetRestorationChunkData.get(level);
        BlockPos terraformer = RestorationTestPlanet.terraformer(game, -8, 24);
        RestorationTestPlanet.raiseEpoch(game, 7);
        // The machine goes, so no restoration wave touches the chunks made below.
        game.run("break " + terraformer.getX() + " " + terraformer.getY() + " " + terraformer.getZ());

        // Chunks x 10..14 are made healthy: soil and vanilla biomes kept.
        game.run("tp 200 90 8\ntick 1");
        assertEquals(GenerationProvenance.HEALTHY, chunks.getGenerationProvenance(new ChunkPos(14, 0)));
        BlockPos coast = new BlockPos(239, 62, 12);
        assertTrue(level.getBlockState(coast).is(Blocks.GRASS_BLOCK), level.getBlockState(coast).toString());
        assertTrue(biome(level, coast).startsWith("minecraft:"), biome(level, coast));
        // A player digs the last land column dry at chunk 15's edge, where its sea begins (x 240, floor 61).
        game.run("break 239 62 12");
        game.run("tp 216 90 8\ntick 1");

        ChunkPos shore = new ChunkPos(15, 0);
        assertEquals(HydrologyState.SHORELINE_BUFFER, chunks.getHydrologyState(shore));
        assertEquals(1, chunks.getShorelineBoundaryMask(shore), "west edge");
        BlockState collarTop = level.getBlockState(new BlockPos(240, 63, 12));
        assertTrue(collarTop.is(Blocks.SAND) || collarTop.is(Blocks.RED_SAND), "collar at the edge: " + collarTop);
        assertTrue(level.getBlockState(new BlockPos(248, 62, 12)).is(Blocks.WATER), "sea beyond the 8-block collar");
    }

    private static String xyz(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    private static String biome(ServerLevel level, BlockPos pos) {
        return level.getBiome(pos).unwrapKey().orElseThrow().location().toString();
    }
}
