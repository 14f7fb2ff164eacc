package com.solnonex.planetaryterraforming.restoration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.restoration.PlanetRestorationChunkData.GenerationProvenance;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationChunkData.HydrologyState;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * J40: chunks register as they load, the epochs advance only as the Terraformer-funded waves carry every chunk,
 * the waves rewrite surfaces and cool lava epoch by epoch, hydrology refills the seas, and the biomes go from the
 * dead through the recovering variants to the healthy target.
 */
class PlanetRestorationTest {
    @Test
    void terraformerWavesRestoreThePlanet() {
        StandInLauncher game = RestorationTestPlanet.boot();
        ServerLevel level = game.level();
        PlanetRestorationChunkData chunks = PlanetRestorationChunkData.get(level);
        ChunkPos sea = new ChunkPos(-3, 0);
        // A player's sand on the barren plain at (8, 8), outside the machine's own 16-block radius.
        BlockPos sand = RestorationTestPlanet.surface(game, 8, 8).above();
        game.run("place " + sand.getX() + " " + sand.getY() + " " + sand.getZ() + " sand");
        assertTrue(chunks.isKnown(sea) && chunks.getAppliedEpoch(sea) == 0);
        assertEquals(GenerationProvenance.DEAD, chunks.getGenerationProvenance(sea));
        assertSea(level, Blocks.LAVA);
        assertEquals("planetaryterraforming:dead_rocky", biome(level, new BlockPos(-38, 62, 0)));

        BlockPos terraformer = RestorationTestPlanet.terraformer(game, -8, 24);
        PlanetRestorationData.awardPlanetaryOperation(level, 300_000);
        game.run("tick 100");
        assertEquals(0, chunks.getActivePlanetEpoch(), "epoch 1 needs its materials first");

        RestorationTestPlanet.raiseEpoch(game, 3);
        assertEquals(3, chunks.getAppliedEpoch(sea));
        assertSea(level, Blocks.BASALT);
        assertTrue(level.getBlockState(sand).is(Blocks.COARSE_DIRT), level.getBlockState(sand).toString());
        assertEquals("planetaryterraforming:recovering_rocky", biome(level, new BlockPos(-38, 62, 0)));
        assertEquals("planetaryterraforming:recovering_grassland", biome(level, sand));

        // The player walks east: the chunk at the west end, now more than 8 chunks away, unloads (the machine's stays).
        // The waves load it back behind a ticket to carry it on, and it unloads again.
        ChunkPos west = new ChunkPos(-4, 0);
        game.run("tp 88 80 8\ntick 1");
        assertFalse(level.hasChunk(west.x, west.z));
        RestorationTestPlanet.raiseEpoch(game, 4);
        assertEquals(4, chunks.getAppliedEpoch(west));
        assertFalse(level.hasChunk(west.x, west.z));
        game.run("tp 8 80 8"); // back in range of every chunk

        RestorationTestPlanet.raiseEpoch(game, 5);
        assertTrue(level.getBlockState(sand).is(Blocks.GRASS_BLOCK), level.getBlockState(sand).toString());

        RestorationTestPlanet.raiseEpoch(game, 7);
        for (int tick = 0; tick < 10_000 && chunks.getHydrologyRestoredChunkCount() < chunks.getKnownChunkCount(); tick++) game.tick();
        assertTrue(chunks.areAllKnownChunksHydrologyRestored(), chunks.getHydrologyRestoredChunkCount() + "/" + chunks.getKnownChunkCount());
        assertEquals(HydrologyState.RESTORED, chunks.getHydrologyState(sea));
        assertSea(level, Blocks.WATER);
        assertEquals("minecraft:stony_peaks", biome(level, new BlockPos(-38, 62, 0)));
        assertEquals("minecraft:plains", biome(level, sand));
        assertEquals("minecraft:stony_peaks", biome(level, terraformer));
    }

    /** The open sea at x = -38 from its floor (56) to sea level. */
    private static void assertSea(ServerLevel level, Block expected) {
        for (int y = 57; y <= 62; y++) {
            assertTrue(level.getBlockState(new BlockPos(-38, y, 0)).is(expected), "y " + y + ": " + level.getBlockState(new BlockPos(-38, y, 0)));
        }
    }

    private static String biome(ServerLevel level, BlockPos pos) {
        return level.getBiome(pos).unwrapKey().orElseThrow().location().toString();
    }
}
