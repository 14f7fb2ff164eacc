/*
 * Integer square-overlap tests for placing habitat modules. One compares two equal module squares
 * and the other compares a module with the starter habitat's main square plus its airlock strip.
 * All extents are inclusive, so squares that only share an edge row count as overlapping.
 */
package com.solnonex.planetaryterraforming.habitat;

public final class HabitatFootprintRules {
    private HabitatFootprintRules() {
    }

    public static boolean moduleSquaresOverlap(int firstX, int firstZ, int secondX, int secondZ,
            int moduleHalfSize) {
        // Two module squares overlap when their centers are within both half sizes on each axis.
        int combinedHalfSize = moduleHalfSize * 2;
        // With half size 3, centers 6 apart overlap because they share the column at offset 3,
        // while centers 7 apart do not.
        return Math.abs(firstX - secondX) <= combinedHalfSize
                && Math.abs(firstZ - secondZ) <= combinedHalfSize;
    }

    public static boolean moduleOverlapsStarter(int localCenterX, int localCenterZ, int moduleHalfSize,
            int starterHalfSize, int airlockHalfWidth, int airlockInnerZ, int airlockOuterZ) {
        boolean overlapsMain = Math.abs(localCenterX) <= starterHalfSize + moduleHalfSize
                && Math.abs(localCenterZ) <= starterHalfSize + moduleHalfSize;
        // The airlock strip covers local z from airlockInnerZ + 1 through airlockOuterZ, and the
        // module's z range [z - half, z + half] only has to touch it.
        boolean overlapsAirlock = Math.abs(localCenterX) <= airlockHalfWidth + moduleHalfSize
                && localCenterZ + moduleHalfSize >= airlockInnerZ + 1
                && localCenterZ - moduleHalfSize <= airlockOuterZ;
        return overlapsMain || overlapsAirlock;
    }
}
