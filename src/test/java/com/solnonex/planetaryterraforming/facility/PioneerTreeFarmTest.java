package com.solnonex.planetaryterraforming.facility;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * J14: the pioneer tree farm builds its 29-piece frame on a clear 9x9 site; on the dead planet a sapling grows
 * only on the farm's central 5x5 while the frame is whole. Growth is the sapling's random tick, given here
 * directly (the chance per block per game tick is too small to wait for).
 */
class PioneerTreeFarmTest {
    private static final BlockPos INSIDE = new BlockPos(0, 67, 35), BESIDE = new BlockPos(3, 67, 35);

    private static boolean grows(FacilityGame g, BlockPos sapling) {
        for (int i = 0; i < 100 && g.level.getBlockState(sapling).is(Blocks.OAK_SAPLING); i++) {
            g.level.getBlockState(sapling).randomTick(g.level, sapling, g.level.getRandom());
        }
        return g.level.getBlockState(sapling).is(Blocks.OAK_LOG);
    }

    @Test
    void saplingsGrowOnlyInsideAWorkingFarm() {
        FacilityGame g = new FacilityGame();
        g.run("tp 0 67 29\nbreak 0 66 35\nplace 0 66 35 dirt\nplace 0 67 35 oak_sapling\nbreak 3 66 35\nplace 3 66 35 dirt");
        assertTrue(g.state(0, 67, 35).is(Blocks.OAK_SAPLING), g.run("block 0 67 35"));
        assertFalse(grows(g, INSIDE), "no farm yet: the dead planet stops the tree");
        g.run("break 0 67 35");

        // Facing north, the farm lies behind the controller: frame at x +-4 and z 31 / 39, planting area x -2..2, z 33..37.
        String blocked = g.run("place 0 67 39 stone\nplace 0 67 31 pioneer_tree_farm south\ntick 25\nuse 0 67 31\nchat");
        assertTrue(blocked.contains("Clear the 9x9 perimeter at 0, 67, 39"), blocked);
        String ready = g.run("break 0 67 39\ntick 60\nuse 0 67 31\nchat");
        assertTrue(ready.contains("Pioneer Tree Farm: active."), ready);
        assertTrue(g.state(0, 67, 39).is(PlanetaryTerraforming.PIONEER_TREE_FARM_FRAME.get()));
        g.run("place 0 67 35 oak_sapling\nplace 3 67 35 oak_sapling");

        g.run("break 4 67 35");
        assertFalse(grows(g, INSIDE), "a broken frame stops the farm");
        String repaired = g.run("use 0 67 31\nchat");
        assertTrue(repaired.contains("Repaired 1 perimeter pieces"), repaired);
        assertTrue(grows(g, INSIDE), "inside the working farm the sapling becomes a tree");
        assertTrue(g.state(0, 68, 35).is(Blocks.OAK_LOG));
        assertFalse(grows(g, BESIDE), "inside the frame but outside the central 5x5");
    }
}
