package com.solnonex.planetaryterraforming.habitat;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.loading.StandInLauncher;

/**
 * The habitat group's shared start: a fresh game from the launcher and a starter habitat deployed
 * as a player does it (the deployer placed on the ground, game ticks), front north, controller at
 * {@link #pos}. The spot is the highest ground of the footprint near x 38, z 0.
 */
final class HabitatGame {
    final StandInLauncher game;
    final BlockPos pos;
    final HabitatControllerBlockEntity controller;

    private HabitatGame(StandInLauncher game, BlockPos pos) {
        this.game = game;
        this.pos = pos;
        this.controller = assertInstanceOf(HabitatControllerBlockEntity.class, game.level().getBlockEntity(pos), game.run("block " + xyz(pos)));
    }

    static HabitatGame of(StandInLauncher game, BlockPos pos) { return new HabitatGame(game, pos); }

    /** Boots and deploys; the player stands inside, two blocks behind the controller. */
    static HabitatGame deploy() {
        StandInLauncher game = StandInLauncher.boot();
        BlockPos pos = site(game, 38, 0);
        game.run("place " + xyz(pos) + " starter_habitat_deployer south\ntick 700\ntp " + pos.getX() + ".5 " + pos.getY() + " " + (pos.getZ() + 2) + ".5\nchat");
        return new HabitatGame(game, pos);
    }

    /** The top of the ground over the footprint (x +-6, z -10..+6 for a north front), so nothing obstructs it. */
    static BlockPos site(StandInLauncher game, int x, int z) {
        int y = 0;
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -10; dz <= 6; dz++) y = Math.max(y, game.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x + dx, z + dz));
        }
        return new BlockPos(x, y, z);
    }

    /** A cell in the habitat's frame: lx right (east), dy up, lz toward the front (north). */
    BlockPos local(int lx, int dy, int lz) { return pos.offset(lx, dy, -lz); }

    String run(String commands) { return game.run(commands); }

    /** Places a module deployer at a habitat-frame cell and ticks until the room stands. */
    void attach(String deployer, int lx, int lz) { run("place " + xyz(local(lx, 0, lz)) + " " + deployer + "\ntick 700"); }

    void tp(BlockPos to) { run("tp " + to.getX() + ".5 " + to.getY() + " " + to.getZ() + ".5"); }

    String chat() { return game.run("chat"); }

    static String xyz(BlockPos p) { return p.getX() + " " + p.getY() + " " + p.getZ(); }
}
