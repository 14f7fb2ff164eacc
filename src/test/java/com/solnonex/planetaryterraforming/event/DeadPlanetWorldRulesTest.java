package com.solnonex.planetaryterraforming.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.restoration.RestorationTestPlanet;

import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

/** J36 combustion, J37 weather and J38 spawn rules of the dead planet, each across its epoch gate. */
class DeadPlanetWorldRulesTest {
    private static final String NO_OXYGEN = "actionbar: There is not enough oxygen here for a flame to burn.";

    /** J36: below epoch 5 flames are refused (player items, flint on candles, dispensers, lava); at epoch 5 they work (lava too). */
    @Test
    void fireNeedsEpochFive() {
        StandInLauncher game = RestorationTestPlanet.boot();
        ServerLevel level = game.level();
        BlockPos ground = RestorationTestPlanet.surface(game, 4, 4);
        BlockPos candle = ground.offset(2, 1, 0);
        String at = ground.getX() + " " + ground.getY() + " " + ground.getZ();
        String candleAt = candle.getX() + " " + candle.getY() + " " + candle.getZ();
        String out = game.run("give torch\nuse " + at + "\nplace " + candleAt + " candle\ngive flint_and_steel\nuse " + candleAt + "\nchat");
        assertTrue(out.contains("use " + at + ": FAIL"), out);
        assertTrue(level.getBlockState(ground.above()).isAir(), "torch refused");
        assertTrue(out.contains("block: Block{minecraft:candle}[lit=false]"), "an unlit candle is no flame: " + out);
        assertTrue(out.contains("use " + candleAt + ": FAIL"), out);
        assertEquals(2, out.lines().filter(NO_OXYGEN::equals).count(), "both refusals explained: " + out);
        // A dispenser or an enderman (no player) setting a torch is posted as the game does.
        assertTrue(post(new BlockEvent.EntityPlaceEvent(level, ground.above(), Blocks.TORCH.defaultBlockState(), null)).isCanceled());
        // Logs laid on the lava lake west of the spawn: its random ticks would set fire beside them.
        StringBuilder logs = new StringBuilder("give oak_log 10\n");
        for (int x = -42; x < -32; x++) logs.append("place ").append(x).append(" 63 0 oak_log\n");
        game.run(logs + "tick 600");
        assertTrue(IntStream.range(-42, -32).allMatch(x -> level.getBlockState(new BlockPos(x, 63, 0)).is(Blocks.OAK_LOG)), "logs laid");
        assertEquals(0, fires(level), "lava sets no fire");

        RestorationTestPlanet.terraformer(game, -8, 24);
        RestorationTestPlanet.raiseEpoch(game, 4);
        assertTrue(game.run("give torch\nuse " + at).contains("use " + at + ": FAIL"), "epoch 4");
        RestorationTestPlanet.raiseEpoch(game, 5);
        game.run("chat");
        out = game.run("give torch\nuse " + at + "\ngive flint_and_steel\nuse " + candleAt + "\nchat");
        assertTrue(level.getBlockState(ground.above()).is(Blocks.TORCH), out);
        assertFalse(out.contains("use " + candleAt + ": FAIL") || out.contains(NO_OXYGEN), out);
        // The lake under the logs has turned to basalt: lava laid there again sets fire beside them.
        StringBuilder lava = new StringBuilder();
        for (int x = -41; x < -33; x++) lava.append("setblock ").append(x).append(" 62 0 lava\n");
        game.run(lava.toString());
        for (int i = 0; i < 30 && fires(level) == 0; i++) game.run("tick 100");
        assertTrue(fires(level) > 0, "lava sets fire at epoch 5");
    }

    /** J37: rain (as the weather command sets it) is cleared until epoch 6; from epoch 6 it stays. */
    @Test
    void weatherStaysClearUntilEpochSix() {
        StandInLauncher game = RestorationTestPlanet.boot();
        assertFalse(rainsAfterForecast(game), "epoch 0");
        RestorationTestPlanet.terraformer(game, -8, 24);
        RestorationTestPlanet.raiseEpoch(game, 5);
        assertFalse(rainsAfterForecast(game), "epoch 5");
        RestorationTestPlanet.raiseEpoch(game, 6);
        assertTrue(rainsAfterForecast(game), "epoch 6");
    }

    /**
     * J38: illagers and ravagers never spawn naturally; passive fauna only from epoch 6, naturally only once its own chunk
     * is restored to 6; spawn eggs and commands untouched.
     */
    @Test
    void spawnsFollowTheEpoch() {
        StandInLauncher game = RestorationTestPlanet.boot();
        BlockPos ground = RestorationTestPlanet.surface(game, 4, 4);
        String at = " " + ground.getX() + " " + (ground.getY() + 1) + " " + ground.getZ();
        String out = game.run("spawn pillager" + at + "\nspawn ravager" + at + " patrol\nspawn pillager" + at + " spawn_egg\nspawn ravager"
            + at + " command\nspawn cow" + at + "\nspawn cow" + at + " chunk_generation\nspawn cow" + at + " spawn_egg");
        for (String seen : new String[] {"pillager" + at + " natural: refused by FinalizeSpawnEvent", "ravager" + at + " patrol: refused by FinalizeSpawnEvent",
            "pillager" + at + " spawn_egg: added", "ravager" + at + " command: added", "cow" + at + " natural: refused by the placement check (FAIL)",
            "cow" + at + " chunk_generation: refused by the placement check (FAIL)", "cow" + at + " spawn_egg: added"}) {
            assertTrue(out.contains("spawn minecraft:" + seen), out);
        }

        RestorationTestPlanet.terraformer(game, -8, 24);
        RestorationTestPlanet.raiseEpoch(game, 5);
        assertTrue(game.run("spawn cow" + at).contains("natural: refused"), "epoch 5");
        // The planet reaches epoch 6 before its chunks do: a natural spawn waits for its own chunk.
        RestorationTestPlanet.raisePlanetEpoch(game, 6);
        out = game.run("spawn cow" + at + "\nspawn cow" + at + " chunk_generation");
        assertTrue(out.contains("natural: refused by the placement check (FAIL)"), out);
        assertTrue(out.contains("chunk_generation: added"), out);
        RestorationTestPlanet.raiseEpoch(game, 6);
        out = game.run("spawn cow" + at + "\nspawn ravager" + at);
        assertTrue(out.contains("minecraft:cow" + at + " natural: added"), out);
        assertTrue(out.contains("minecraft:ravager" + at + " natural: refused by FinalizeSpawnEvent"), "illager rule has no epoch: " + out);
    }

    private static boolean rainsAfterForecast(StandInLauncher game) {
        game.level().setWeatherParameters(0, 6_000, true, false);
        return game.run("tick 40\nplayer").contains("weather: rain true");
    }

    /** Fire beside the logs of fireNeedsEpochFive. */
    private static int fires(ServerLevel level) {
        int fires = 0;
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-43, 63, -1), new BlockPos(-32, 63, 1))) if (level.getBlockState(pos).is(Blocks.FIRE)) fires++;
        return fires;
    }

    private static <E extends net.neoforged.bus.api.Event> E post(E event) {
        return NeoForge.EVENT_BUS.post(event);
    }
}
