package com.solnonex.planetaryterraforming.restoration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.loading.StandInLauncher;

/** Shared test start for jobs J36-J41: a fresh game, a running Terraformer and the planet's epoch raised. */
public final class RestorationTestPlanet {
    private RestorationTestPlanet() {
    }

    /** A fresh world; the first ticks let the crash-ship start settle (wreck built, player moved to its berth). */
    public static StandInLauncher boot() {
        StandInLauncher game = StandInLauncher.boot();
        game.run("tick 20");
        return game;
    }

    /** The top solid block of the column. */
    public static BlockPos surface(StandInLauncher game, int x, int z) {
        return new BlockPos(x, game.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1, z);
    }

    /**
     * Sets up a Terraformer on the surface as a player does: coal through the menu, the five modules and a
     * netherite speed upgrade through the menu's install buttons, a water bucket, and a creative power source
     * beside it for the energy a sped-up machine burns. Returns its position.
     */
    public static BlockPos terraformer(StandInLauncher game, int x, int z) {
        BlockPos pos = surface(game, x, z).above();
        String at = pos.getX() + " " + pos.getY() + " " + pos.getZ();
        StringBuilder script = new StringBuilder("place " + at + " terraformer\ngive coal 64\nuse " + at + "\nslot 36 shift\n");
        for (String item : new String[] {"hydration_module", "growth_module", "thermal_restoration_module",
            "atmospheric_stabilization_module", "planetary_genesis_module", "netherite_speed_upgrade"}) {
            script.append("give ").append(item).append("\nbutton 136\n");
        }
        script.append("close\ngive water_bucket\nuse ").append(at).append('\n')
            .append("place ").append(pos.getX() + 1).append(' ').append(pos.getY()).append(' ').append(pos.getZ()).append(" creative_power_source\n");
        String out = game.run(script.toString());
        assertTrue(out.split("button 136: done").length == 7 && out.contains("block: Block{planetaryterraforming:creative_power_source}"), out);
        return pos;
    }

    /**
     * Raises the planet to the epoch and runs the game until every known chunk has been restored to it.
     * A Terraformer earns about 30 points a work attempt, while epoch 1 alone needs 300,000 points and the
     * epoch's materials, so the points, materials, water and atmosphere it would deliver over hours are handed
     * in through the same PlanetRestorationData methods it calls. The chunks are left to the game: the running
     * Terraformer (see terraformer) funds the restoration waves that carry each known chunk to the epoch.
     */
    public static void raiseEpoch(StandInLauncher game, int epoch) {
        raisePlanetEpoch(game, epoch);
        PlanetRestorationChunkData chunks = PlanetRestorationChunkData.get(game.level());
        for (int tick = 0; tick < 20_000 && chunks.getPendingChunkCount() > 0; tick++) game.tick();
        assertEquals(0, chunks.getPendingChunkCount(), "chunks still pending");
    }

    /** raiseEpoch's first part: the game runs only until the planet's active epoch reaches the epoch, so the known chunks
     * are still behind it, their restoration waves to come. */
    public static void raisePlanetEpoch(StandInLauncher game, int epoch) {
        ServerLevel level = game.level();
        PlanetRestorationData planet = PlanetRestorationData.get(level);
        PlanetRestorationChunkData chunks = PlanetRestorationChunkData.get(level);
        for (int e = planet.getRestorationEpoch() + 1; e <= epoch; e++) {
            for (int lane = 0; lane < 4; lane++) {
                int target = TerraformerEpochMaterials.target(e, lane);
                if (target > 0) planet.supplyMaterial(e, lane, target);
            }
            planet.supplyWater(e, TerraformerEpochMaterials.waterTarget(e));
            for (int i = 0; i < 1_000 && planet.getRestorationEpoch() < e; i++) PlanetRestorationData.awardPlanetaryOperation(level, 10_000);
            long atmosphere = PlanetRestorationData.getAtmosphereRequirementForEpoch(e) - planet.getAtmospherePoints();
            if (atmosphere > 0) PlanetRestorationData.awardAtmosphereFeedstock(level, (int) atmosphere);
        }
        assertEquals(epoch, planet.getRestorationEpoch(), "planet epoch from points");
        for (int tick = 0; tick < 20_000 && chunks.getActivePlanetEpoch() < epoch; tick++) game.tick();
        assertEquals(epoch, chunks.getActivePlanetEpoch(), "active epoch after the restoration waves");
    }
}
