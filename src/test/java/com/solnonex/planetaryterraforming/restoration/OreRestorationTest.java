/*
 * Checks that natural ore regrowth stays off until restoration.enableNaturalOreRestoration is set,
 * then brings back only the epoch-5 ores. The planet is raised to epoch 4 with a Terraformer at
 * (-8, 24). Once the config is on, the chunks around the machine get ores first, while a far chunk
 * gets none. The player then moves away so the far chunk unloads, and the planet is raised to
 * epoch 5. The far chunk must still reach ore epoch 5 without staying loaded, and gain only the
 * epoch-5 ores.
 */
package com.solnonex.planetaryterraforming.restoration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.PTConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * J41: with restoration.enableNaturalOreRestoration on, the ores of epoch 5 (coal, iron, copper) grow back: in the
 * chunk the Terraformer works in one epoch ahead of the planet, elsewhere in the planet's ore wave.
 */
class OreRestorationTest {
    /**
     * The epoch-5 ores, in both their stone and deepslate forms.
     */
    private static final Block[] EPOCH_5 = {Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE,
        Blocks.DEEPSLATE_COAL_ORE, Blocks.DEEPSLATE_IRON_ORE, Blocks.DEEPSLATE_COPPER_ORE};
    /**
     * Ores that must not appear yet in the far chunk.
     */
    private static final Block[] LATER = {Blocks.GOLD_ORE, Blocks.REDSTONE_ORE, Blocks.LAPIS_ORE, Blocks.DIAMOND_ORE,
        Blocks.DEEPSLATE_GOLD_ORE, Blocks.DEEPSLATE_REDSTONE_ORE, Blocks.DEEPSLATE_LAPIS_ORE, Blocks.DEEPSLATE_DIAMOND_ORE};

    @Test
    void oresGrowBackInWavesWhenEnabled() {
        StandInLauncher game = RestorationTestPlanet.boot();
        ServerLevel level = game.level();
        PlanetRestorationChunkData chunks = PlanetRestorationChunkData.get(level);
        // The machine at x -8, z 24 is in chunk (-8 >> 4, 24 >> 4) = (-1, 1).
        BlockPos terraformer = RestorationTestPlanet.terraformer(game, -8, 24);
        // Chunk (-4, 0) lies outside the 3x3 chunks x -2..0, z 0..2 that oresAround checks around
        // the machine.
        ChunkPos far = new ChunkPos(-4, 0);
        RestorationTestPlanet.raiseEpoch(game, 4);
        game.run("tick 100");
        assertEquals(0, oresAround(level, terraformer, EPOCH_5), "the config is off by default");

        PTConfig.ENABLE_NATURAL_ORE_RESTORATION.set(true);
        game.run("tick 100");
        // With the planet at epoch 4, the working chunk runs one epoch ahead, at 4 + 1 = 5.
        assertTrue(oresAround(level, terraformer, EPOCH_5) > 0, "the working chunk is one epoch ahead");
        assertEquals(0, count(level, far, EPOCH_5), "the planet's wave waits for epoch 5");

        // The player walks east, out of the far chunk's range: it unloads, and the waves load it back behind a ticket.
        game.run("tp 88 80 8\ntick 1");
        assertFalse(level.hasChunk(far.x, far.z));
        RestorationTestPlanet.raiseEpoch(game, 5);
        // The loop gives up after 5,000 ticks, and the assert below it fails if the epoch never
        // arrived.
        for (int tick = 0; tick < 5_000 && chunks.getOreEpoch(far) < 5; tick++) game.tick();
        assertEquals(5, chunks.getOreEpoch(far));
        // The chunk was carried to ore epoch 5 but is not left loaded afterwards.
        assertFalse(level.hasChunk(far.x, far.z));
        assertTrue(count(level, far, EPOCH_5) > 0);
        assertEquals(0, count(level, far, LATER), "gold, redstone, lapis and diamond wait for later waves");
    }

    /** Ores in the 3x3 chunks around the machine (its scan radius is 16 blocks). */
    private static int oresAround(ServerLevel level, BlockPos center, Block[] ores) {
        int found = 0;
        for (int dx = -1; dx <= 1; dx++) {
            // Arithmetic shift floors negative coordinates, so x -8 gives chunk -1, not 0.
            for (int dz = -1; dz <= 1; dz++) found += count(level, new ChunkPos((center.getX() >> 4) + dx, (center.getZ() >> 4) + dz), ores);
        }
        return found;
    }

    /**
     * Counts matching blocks in every column of the chunk, from the minimum build height up to y
     * 127.
     */
    private static int count(ServerLevel level, ChunkPos chunk, Block[] ores) {
        int found = 0;
        // One mutable position is reused for every block read in the scan.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++) {
            for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
                for (int y = level.getMinBuildHeight(); y < 128; y++) {
                    for (Block ore : ores) if (level.getBlockState(pos.set(x, y, z)).is(ore)) found++;
                }
            }
        }
        return found;
    }
}
