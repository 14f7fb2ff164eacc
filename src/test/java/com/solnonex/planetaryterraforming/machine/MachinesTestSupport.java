package com.solnonex.planetaryterraforming.machine;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.loading.StandInLauncher;

/**
 * The machines group's shared start: a fresh game from the launcher, one second run so the crash-ship
 * start has placed the player, then the player walked to the stone shore of the lava lake east of
 * spawn (lava from x 87 at z 0), where the machines are placed.
 */
final class MachinesTestSupport {
    private MachinesTestSupport() {
    }

    static StandInLauncher start() {
        StandInLauncher game = StandInLauncher.boot();
        game.run("tick 20\ntp 83 63 2");
        return game;
    }

    /** The free cell on top of the ground at x, z. */
    static BlockPos ground(StandInLauncher game, int x, int z) {
        return new BlockPos(x, game.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
    }

    /** The player places the block at pos (facing the way the player looks) and returns its block entity. */
    static <T> T place(StandInLauncher game, BlockPos pos, String block, Class<T> type) {
        String out = game.run("place " + xyz(pos) + " " + block);
        return assertInstanceOf(type, game.level().getBlockEntity(pos), out);
    }

    /**
     * A starter habitat deployed on the hilltop at x 38, z 0 as a player does (the deployer placed, game ticks); the player
     * then stands inside. Returns the controller's position; the interior floor is its level.
     */
    static BlockPos habitat(StandInLauncher game) {
        BlockPos pos = ground(game, 38, 0);
        String out = game.run("place " + xyz(pos) + " starter_habitat_deployer south\ntick 700\ntp 38.5 " + pos.getY() + " 2.5");
        assertInstanceOf(HabitatControllerBlockEntity.class, game.level().getBlockEntity(pos), out);
        return pos;
    }

    static String xyz(BlockPos pos) { return pos.getX() + " " + pos.getY() + " " + pos.getZ(); }

    /** Every stack of the item in the player's inventory, counted. */
    static int count(StandInLauncher game, String item) {
        return game.player().getInventory().items.stream()
                .filter(stack -> !stack.isEmpty() && stack.getItem().toString().endsWith(":" + item)).mapToInt(ItemStack::getCount).sum();
    }
}
