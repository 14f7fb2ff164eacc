/*
 * Describes the gateway structure as data: a fixed material bill and an ordered list of 126 block
 * placements. It also provides checks against a live level and an item inventory. Every position
 * comes from local, which turns across, up and depth offsets from the anchor into world
 * coordinates for the given facing. placements lists floor, ring, buttresses and crown in that
 * order. checkSite can resume from an index into that list, frameIntact compares built blocks with
 * it, and aperture gives the 37 opening cells inside the ring.
 */
package com.solnonex.planetaryterraforming.gateway;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

/**
  Staged End Gateway blueprint. Everything is relative to the deployer's
  anchor and to the given horizontal facing: a 9x9 floor behind the
  deployer, a ringed portal frame with its opening at depth 7, side
  buttresses and a crown on top.
*/
public final class EndGatewayBlueprint {
    public static final int PLATFORM_WIDTH = 9;
    public static final int PLATFORM_DEPTH = 9;
    public static final int PORTAL_DEPTH = 7;
    public static final int PORTAL_CENTER_UP = 5;
    /**
     * Matches placements: 81 floor entries, 32 ring entries, 10 buttress entries and 3 crown
     * entries.
     */
    public static final int PLACEMENT_COUNT = 126;

    private EndGatewayBlueprint() {
    }

    /**
     * Resolves an item in this mod's namespace by registry path, with a fresh lookup on each call.
     */
    private static Item material(final String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("planetaryterraforming", path));
    }

    /**
     * Built anew on each call. Floor plate, panel and frame counts equal the blocks placements
     * uses (81, 20, 25); the other entries are consumed but never placed.
     */
    public static List<Material> materials() {
        return List.of(
                new Material(PlanetaryTerraforming.HABITAT_FLOOR_PLATE_ITEM.get(), 81),
                new Material(PlanetaryTerraforming.HABITAT_REINFORCED_PANEL_ITEM.get(), 20),
                new Material(PlanetaryTerraforming.HABITAT_FRAME_ITEM.get(), 25),
                new Material(material("hardened_alloy_plate"), 8),
                new Material(material("ceramic_composite"), 4),
                new Material(material("graphite_plate"), 4),
                new Material(Items.ENDER_EYE, 4),
                new Material(PlanetaryTerraforming.ENERGY_PIPE_ITEM.get(), 1)
        );
    }

    public static boolean isMaterial(final ItemStack stack) {
        // Matches a stack against every material item, rebuilding the list on each call.
        return !stack.isEmpty() && materials().stream().anyMatch(m -> stack.is(m.item()));
    }

    /**
     * Sums counts across every slot, so a need of 81 can be met by two stacks of 64 and 17.
     */
    public static int available(final IItemHandler inventory, final Item item) {
        int total = 0;
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            final ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Lists each short material as name have/need, joined by a comma and space. An empty string
     * means everything is present.
     */
    public static String missing(final IItemHandler inventory) {
        final List<String> missing = new ArrayList<>();
        for (final Material need : materials()) {
            final int have = available(inventory, need.item());
            if (have < need.count()) {
                missing.add(need.item().getDescription().getString() + " " + have + "/" + need.count());
            }
        }
        return String.join(", ", missing);
    }

    /**
     * Extracts materials in list order, walking slots until each need is met. If a material is
     * still short after the last slot, IllegalStateException is thrown, and the entries before it
     * have already been extracted by then.
     */
    public static void consume(final IItemHandler inventory) {
        for (final Material need : materials()) {
            int remaining = need.count();
            for (int slot = 0; slot < inventory.getSlots() && remaining > 0; slot++) {
                if (inventory.getStackInSlot(slot).is(need.item())) {
                    final int taken = inventory.extractItem(slot, remaining, false).getCount();
                    remaining -= taken;
                }
            }
            if (remaining != 0) {
                throw new IllegalStateException("Gateway materials changed during deployment");
            }
        }
    }

    /**
     * across runs clockwise from facing and depth runs opposite to facing, so the structure goes
     * behind the deployer. For example, facing north with anchor (0,64,0), across 2, up 5 and
     * depth 7 gives (2,69,7).
     */
    public static BlockPos local(final BlockPos anchor, final Direction facing, final int across, final int up, final int depth) {
        final Direction side = facing.getClockWise();
        final Direction buildDirection = facing.getOpposite();
        return anchor.relative(side, across).relative(buildDirection, depth).above(up);
    }

    /**
     * Half-width of the ring per row; row 1 gets 2, giving five blocks from -2 to 2. Outside rows
     * 1 to 9 it returns -1, which makes the across loop run zero times.
     */
    private static int outerHalfWidth(final int up) {
        return switch (up) {
            case 1, 9 -> 2;
            case 2, 8 -> 3;
            case 3, 4, 5, 6, 7 -> 4;
            default -> -1;
        };
    }

    /**
     * Half-width of the opening per row. The -1 result keeps rows 1 and 9 solid, because
     * placements only skips cells when this value is 0 or more.
     */
    private static int apertureHalfWidth(final int up) {
        return switch (up) {
            case 2, 8 -> 1;
            case 3, 7 -> 2;
            case 4, 5, 6 -> 3;
            default -> -1;
        };
    }

    /**
     * && binds tighter than ||, so rows 1 and 9 are frame throughout, while rows 3, 5 and 7 are
     * frame only at their outermost cells; all other ring cells are panel.
     */
    private static boolean isFrameJoint(final int up, final int across, final int outer) {
        return up == 1 || up == 9 || Math.abs(across) == outer && (up == 3 || up == 5 || up == 7);
    }

    public static List<Placement> placements(final BlockPos anchor, final Direction facing) {
        final List<Placement> places = new ArrayList<>(PLACEMENT_COUNT);
        // The floor layer sits at up 0, depths 1 to 9 and across -4 to 4. These are the only
        // entries at the anchor's height, which is how checkSite picks them out for its support
        // test.
        for (int depth = 1; depth <= PLATFORM_DEPTH; depth++) {
            for (int across = -4; across <= 4; across++) {
                places.add(new Placement(local(anchor, facing, across, 0, depth), PlanetaryTerraforming.HABITAT_FLOOR_PLATE.get().defaultBlockState()));
            }
        }
        for (int up = 1; up <= 9; up++) {
            final int outer = outerHalfWidth(up);
            final int aperture = apertureHalfWidth(up);
            for (int across = -outer; across <= outer; across++) {
                // Cells inside the opening are skipped; row 5 has outer 4 and aperture 3, so only
                // across -4 and 4 are placed.
                if (aperture >= 0 && Math.abs(across) <= aperture) {
                    continue;
                }
                final BlockState state = isFrameJoint(up, across, outer)
                        ? PlanetaryTerraforming.HABITAT_FRAME.get().defaultBlockState()
                        : PlanetaryTerraforming.HABITAT_REINFORCED_PANEL.get().defaultBlockState();
                places.add(new Placement(local(anchor, facing, across, up, PORTAL_DEPTH), state));
            }
        }
        // Each side gets three frame blocks at across ±5, rows 1 to 3, beside the ring. It also
        // gets panels at across ±4, row 4, one block in front of and one behind the ring at depths
        // 6 and 8.
        for (final int side : new int[]{-1, 1}) {
            for (int up = 1; up <= 3; up++) {
                places.add(new Placement(local(anchor, facing, side * 5, up, PORTAL_DEPTH), PlanetaryTerraforming.HABITAT_FRAME.get().defaultBlockState()));
            }
            places.add(new Placement(local(anchor, facing, side * 4, 4, 6), PlanetaryTerraforming.HABITAT_REINFORCED_PANEL.get().defaultBlockState()));
            places.add(new Placement(local(anchor, facing, side * 4, 4, 8), PlanetaryTerraforming.HABITAT_REINFORCED_PANEL.get().defaultBlockState()));
        }
        // A three-block frame crown at up 10, directly above the ring's top row.
        for (int across = -1; across <= 1; across++) {
            places.add(new Placement(local(anchor, facing, across, 10, PORTAL_DEPTH), PlanetaryTerraforming.HABITAT_FRAME.get().defaultBlockState()));
        }
        return places;
    }

    /**
     * Covers rows 2 to 8, the same cells placements skipped: 3, 5, 7, 7, 7, 5 and 3 positions, 37
     * in all.
     */
    public static List<BlockPos> aperture(final BlockPos anchor, final Direction facing) {
        final List<BlockPos> positions = new ArrayList<>(37);
        for (int up = 2; up <= 8; up++) {
            final int half = apertureHalfWidth(up);
            for (int across = -half; across <= half; across++) {
                positions.add(local(anchor, facing, across, up, PORTAL_DEPTH));
            }
        }
        return positions;
    }

    public static BlockPos portalCenter(final BlockPos anchor, final Direction facing) {
        // Row 5 is the middle of the opening, which spans rows 2 to 8, and across 0 is its
        // midline.
        return local(anchor, facing, 0, PORTAL_CENTER_UP, PORTAL_DEPTH);
    }

    /** Empty when stage work may begin; otherwise the player-facing blocker. */
    public static String checkSite(final ServerLevel level, final BlockPos anchor, final Direction facing, final int fromIndex) {
        final List<Placement> steps = placements(anchor, facing);
        // Entries before fromIndex are not checked, so stages that were already placed are not
        // reported as obstructions.
        for (int i = fromIndex; i < steps.size(); i++) {
            final Placement step = steps.get(i);
            // Each position must be within build height, in a loaded chunk and inside the world
            // border before its state is read.
            if (!level.isInWorldBounds(step.pos()) || !level.hasChunkAt(step.pos()) || !level.getWorldBorder().isWithinBounds(step.pos())) {
                return "Load the entire gateway deployment area";
            }
            final BlockState current = level.getBlockState(step.pos());
            // Replaceable states count as clear, but a replaceable cell holding fluid is still
            // rejected by the next test.
            if (!current.isAir() && !current.canBeReplaced()) {
                return "Obstructed at " + step.pos().toShortString();
            }
            if (!current.getFluidState().isEmpty()) {
                return "Drain fluid at " + step.pos().toShortString();
            }
            // Only floor entries sit at the anchor's height, so only they need a solid block
            // beneath them.
            if (step.pos().getY() == anchor.getY()) {
                final BlockPos below = step.pos().below();
                if (!level.isInWorldBounds(below) || !level.getBlockState(below).isSolid()) {
                    return "Build on a flat supported 9x9 area behind the deployer";
                }
            }
        }
        // The opening is always checked in full, whatever fromIndex is.
        for (final BlockPos air : aperture(anchor, facing)) {
            if (!level.isInWorldBounds(air) || !level.hasChunkAt(air) || !level.getWorldBorder().isWithinBounds(air)) {
                return "Load the portal opening";
            }
            final BlockState existing = level.getBlockState(air);
            if (!existing.isAir() && !existing.canBeReplaced()) {
                return "Clear the portal opening";
            }
            if (!existing.getFluidState().isEmpty()) {
                return "Drain the portal opening";
            }
        }
        return "";
    }

    public static boolean frameIntact(final ServerLevel level, final BlockPos anchor, final Direction facing) {
        for (final Placement step : placements(anchor, facing)) {
            // Compares exact states, so a state differing from the placed default, or an unloaded
            // chunk, reports the frame as not intact. The opening cells are not examined.
            if (!level.hasChunkAt(step.pos()) || !level.getBlockState(step.pos()).equals(step.state())) {
                return false;
            }
        }
        return true;
    }

    public record Material(Item item, int count) {
    }

    /**
     * One block to set: its world position and the default state to place there.
     */
    public record Placement(BlockPos pos, BlockState state) {
    }
}
