package com.solnonex.planetaryterraforming.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.restoration.RestorationTestPlanet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

/** J36 combustion, J37 weather and J38 spawn rules of the dead planet, each across its epoch gate. */
class DeadPlanetWorldRulesTest {
    private static final String NO_OXYGEN = "actionbar: There is not enough oxygen here for a flame to burn.";

    /** J36: below epoch 5 flames are refused (player items, flint on candles, dispensers, lava); at epoch 5 they work. */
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
        // A dispenser or an enderman (no player) setting a torch, and lava lighting a fire, are posted as the game does.
        assertTrue(post(new BlockEvent.EntityPlaceEvent(level, ground.above(), Blocks.TORCH.defaultBlockState(), null)).isCanceled());
        assertTrue(post(new BlockEvent.FluidPlaceBlockEvent(level, ground.above(), Blocks.FIRE.defaultBlockState())).isCanceled());
        assertFalse(post(new BlockEvent.FluidPlaceBlockEvent(level, ground.above(), Blocks.STONE.defaultBlockState())).isCanceled(), "only fire");

        RestorationTestPlanet.terraformer(game, -8, 24);
        RestorationTestPlanet.raiseEpoch(game, 4);
        assertTrue(game.run("give torch\nuse " + at).contains("use " + at + ": FAIL"), "epoch 4");
        RestorationTestPlanet.raiseEpoch(game, 5);
        game.run("chat");
        out = game.run("give torch\nuse " + at + "\ngive flint_and_steel\nuse " + candleAt + "\nchat");
        assertTrue(level.getBlockState(ground.above()).is(Blocks.TORCH), out);
        assertFalse(out.contains("use " + candleAt + ": FAIL") || out.contains(NO_OXYGEN), out);
        assertFalse(post(new BlockEvent.FluidPlaceBlockEvent(level, ground.above(), Blocks.FIRE.defaultBlockState())).isCanceled());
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

    /** J38: illagers and ravagers never spawn naturally; passive fauna only from epoch 6; other spawns untouched. */
    @Test
    void spawnsFollowTheEpoch() {
        StandInLauncher game = RestorationTestPlanet.boot();
        ServerLevel level = game.level();
        BlockPos at = RestorationTestPlanet.surface(game, 4, 4).above();
        EntityType<Mob> cow = new EntityType<>("cow", MobCategory.CREATURE);
        EntityType<Mob> squid = new EntityType<>("squid", MobCategory.WATER_CREATURE);
        EntityType<Mob> zombie = new EntityType<>("zombie", MobCategory.MONSTER);
        EntityType<Ravager> ravagerType = new EntityType<>("ravager", MobCategory.MONSTER);
        EntityType<AbstractIllager> pillagerType = new EntityType<>("pillager", MobCategory.MONSTER);
        Ravager ravager = new Ravager(ravagerType, level);
        AbstractIllager pillager = new AbstractIllager(pillagerType, level) { };

        assertTrue(finalized(level, ravager, at, MobSpawnType.NATURAL));
        assertTrue(finalized(level, pillager, at, MobSpawnType.PATROL));
        assertFalse(finalized(level, ravager, at, MobSpawnType.SPAWN_EGG));
        assertFalse(finalized(level, pillager, at, MobSpawnType.COMMAND));
        assertEquals(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL, placement(level, cow, at, MobSpawnType.NATURAL));
        assertEquals(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL, placement(level, squid, at, MobSpawnType.CHUNK_GENERATION));
        assertEquals(MobSpawnEvent.SpawnPlacementCheck.Result.DEFAULT, placement(level, zombie, at, MobSpawnType.NATURAL));
        assertEquals(MobSpawnEvent.SpawnPlacementCheck.Result.DEFAULT, placement(level, cow, at, MobSpawnType.SPAWN_EGG));
        assertTrue(finalized(level, mob(cow, level), at, MobSpawnType.CHUNK_GENERATION));
        assertFalse(finalized(level, mob(cow, level), at, MobSpawnType.BREEDING));

        RestorationTestPlanet.terraformer(game, -8, 24);
        RestorationTestPlanet.raiseEpoch(game, 5);
        assertTrue(finalized(level, mob(cow, level), at, MobSpawnType.NATURAL), "epoch 5");
        RestorationTestPlanet.raiseEpoch(game, 6);
        assertEquals(MobSpawnEvent.SpawnPlacementCheck.Result.DEFAULT, placement(level, cow, at, MobSpawnType.NATURAL));
        assertFalse(finalized(level, mob(cow, level), at, MobSpawnType.NATURAL));
        assertFalse(finalized(level, mob(squid, level), at, MobSpawnType.CHUNK_GENERATION));
        assertTrue(finalized(level, ravager, at, MobSpawnType.NATURAL), "illager rule has no epoch");
    }

    private static boolean rainsAfterForecast(StandInLauncher game) {
        game.level().setWeatherParameters(0, 6_000, true, false);
        game.run("tick 40");
        return game.level().isRaining();
    }

    private static Mob mob(EntityType<Mob> type, ServerLevel level) {
        return new Mob(type, level) { };
    }

    // The stand-in has no natural spawner: the events are posted as the game's spawner posts them.
    private static boolean finalized(ServerLevel level, Mob mob, BlockPos at, MobSpawnType type) {
        return post(new FinalizeSpawnEvent(mob, level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, type)).isSpawnCancelled();
    }

    private static MobSpawnEvent.SpawnPlacementCheck.Result placement(ServerLevel level, EntityType<?> type, BlockPos at, MobSpawnType spawn) {
        return post(new MobSpawnEvent.SpawnPlacementCheck(type, level, spawn, at)).getResult();
    }

    private static <E extends net.neoforged.bus.api.Event> E post(E event) {
        return NeoForge.EVENT_BUS.post(event);
    }
}
