/*
 * Keeps a per-level record of recently active terraformers and uses it to give nearby players
 * breathing support, oxygen tank refills and a one-step warmer thermal epoch. Terraformers call
 * heartbeat to stamp their position with the current game time. Each query first drops stamps
 * older than 40 ticks, skips positions whose chunk is not loaded or whose block entity is no live
 * terraformer, and tests the player's horizontal distance against that terraformer's radius.
 * trySupply charges breathing costs from the nearest terraformer that can pay, and only that one
 * then pays for refilling tanks, filling the equipped tank before the emptiest inventory tanks.
 */
package com.solnonex.planetaryterraforming.lifesupport;

import com.solnonex.planetaryterraforming.blockentity.TerraformerBlockEntity;
import com.solnonex.planetaryterraforming.item.CuriosLifeSupport;
import com.solnonex.planetaryterraforming.item.OxygenTankItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public final class TerraformerLifeSupportRuntime {
    /**
     * Charged from the terraformer on each successful trySupply, together with the water cost
     * below.
     */
    private static final int BREATHING_BASE_FE_PER_SECOND = 40;
    private static final int BREATHING_WATER_MB_PER_SECOND = 1;
    private static final int MAX_TANK_REFILL_OXYGEN_PER_SECOND = 40;
    /**
     * Refill cost scales per oxygen unit; for example, the 40-unit maximum costs 40 * 20 = 800 FE
     * and 40 mB of water.
     */
    private static final int TANK_REFILL_BASE_FE_PER_OXYGEN = 20;
    private static final int TANK_REFILL_WATER_MB_PER_OXYGEN = 1;
    /**
     * An entry is dropped only when it is more than 40 ticks old, so one stamped exactly 40 ticks
     * ago still counts.
     */
    private static final long HEARTBEAT_TIMEOUT_TICKS = 40L;
    /**
     * Weak keys let a level's inner map be released once nothing else holds that level. Inner keys
     * are BlockPos values packed into longs.
     */
    private static final Map<ServerLevel, Map<Long, Heartbeat>> HEARTBEATS = new WeakHashMap<>();

    private TerraformerLifeSupportRuntime() {
    }

    /**
     * Client levels and removed terraformers are ignored; stamping again replaces the time, so
     * each position keeps a single entry.
     */
    public static void heartbeat(Level level, BlockPos pos, TerraformerBlockEntity terraformer) {
        if (!(level instanceof ServerLevel serverLevel) || terraformer.isRemoved()) {
            return;
        }
        HEARTBEATS.computeIfAbsent(serverLevel, ignored -> new HashMap<>())
                .put(pos.asLong(), new Heartbeat(level.getGameTime()));
    }

    public static SupplyResult trySupply(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Map<Long, Heartbeat> levelHeartbeats = HEARTBEATS.get(level);
        if (levelHeartbeats == null || levelHeartbeats.isEmpty()) {
            return SupplyResult.NONE;
        }
        long gameTime = level.getGameTime();
        // Stale entries are pruned before scanning, and a level left with no entries is removed
        // from the outer map.
        cleanupStale(levelHeartbeats, gameTime);
        if (levelHeartbeats.isEmpty()) {
            HEARTBEATS.remove(level);
            return SupplyResult.NONE;
        }

        List<Candidate> candidates = new ArrayList<>();
        for (Map.Entry<Long, Heartbeat> entry : levelHeartbeats.entrySet()) {
            BlockPos pos = BlockPos.of(entry.getKey());
            TerraformerBlockEntity terraformer = getLoadedTerraformer(level, pos);
            if (terraformer == null) {
                continue;
            }
            int radius = terraformer.getTerraformingRadius();
            // A terraformer with a radius of zero or less never supplies anything.
            if (radius <= 0) {
                continue;
            }
            // Distance is horizontal only, measured from the block centre, so height is ignored.
            // With radius 16, a player offset by 10 and 10 gives 200 ≤ 256 and counts as inside.
            double dx = player.getX() - (pos.getX() + 0.5D);
            double dz = player.getZ() - (pos.getZ() + 0.5D);
            double distanceSquared = dx * dx + dz * dz;
            double radiusSquared = (double) radius * radius;
            if (distanceSquared > radiusSquared) {
                continue;
            }
            candidates.add(new Candidate(terraformer, radius, distanceSquared));
        }
        if (candidates.isEmpty()) {
            return SupplyResult.NONE;
        }

        // The nearest terraformer is tried first; if it cannot pay the breathing cost, the next
        // nearest is tried.
        candidates.sort(Comparator.comparingDouble(Candidate::distanceSquared));
        for (Candidate candidate : candidates) {
            TerraformerBlockEntity terraformer = candidate.terraformer();
            boolean breathingSupplied = terraformer.tryConsumeLifeSupportResources(
                    BREATHING_BASE_FE_PER_SECOND,
                    BREATHING_WATER_MB_PER_SECOND);
            if (!breathingSupplied) {
                continue;
            }

            // The terraformer that paid for breathing also pays for refills. The result reports
            // supplied even when no oxygen was refilled, and it carries that terraformer's radius.
            int refilled = tryRefillInventoryTanks(player, terraformer);
            return new SupplyResult(true, refilled, candidate.radius());
        }
        return SupplyResult.NONE;
    }

    /**
     * Returns the global epoch clamped to 0..7, raised by one while the player stands inside the
     * radius of a live terraformer.
     */
    public static int getLocalThermalEpoch(ServerPlayer player, int globalEpoch) {
        // Clamps to 0..7, so -3 becomes 0 and 9 becomes 7; an epoch of 7 is returned without
        // scanning, which keeps the result at most 7.
        int clampedGlobal = Math.max(0, Math.min(7, globalEpoch));
        if (clampedGlobal >= 7) {
            return 7;
        }
        ServerLevel level = player.serverLevel();
        Map<Long, Heartbeat> levelHeartbeats = HEARTBEATS.get(level);
        if (levelHeartbeats == null || levelHeartbeats.isEmpty()) {
            return clampedGlobal;
        }
        cleanupStale(levelHeartbeats, level.getGameTime());
        if (levelHeartbeats.isEmpty()) {
            HEARTBEATS.remove(level);
            return clampedGlobal;
        }

        for (Map.Entry<Long, Heartbeat> entry : levelHeartbeats.entrySet()) {
            BlockPos pos = BlockPos.of(entry.getKey());
            TerraformerBlockEntity terraformer = getLoadedTerraformer(level, pos);
            if (terraformer == null) {
                continue;
            }
            int radius = terraformer.getTerraformingRadius();
            if (radius <= 0) {
                continue;
            }
            double dx = player.getX() - (pos.getX() + 0.5D);
            double dz = player.getZ() - (pos.getZ() + 0.5D);
            // The first terraformer whose radius covers the player ends the scan. Overlapping
            // terraformers still add only one, and no resources are charged.
            if (dx * dx + dz * dz <= (double) radius * radius) {
                return clampedGlobal + 1;
            }
        }
        return clampedGlobal;
    }

    private static int tryRefillInventoryTanks(ServerPlayer player, TerraformerBlockEntity terraformer) {
        int missingOxygen = getMissingTankOxygen(player);
        // Caps a refill at 40 units per call; for example, 25 missing units asks for 25.
        int desired = Math.min(MAX_TANK_REFILL_OXYGEN_PER_SECOND, missingOxygen);
        if (desired <= 0) {
            return 0;
        }

        int affordable = 0;
        // Tries amounts from the desired one downward and stops at the first charge that succeeds.
        // If 25 units cannot be paid but 10 can, the attempts for 25 through 11 fail and the one
        // for 10 succeeds.
        for (int amount = desired; amount >= 1; amount--) {
            boolean paid = terraformer.tryConsumeLifeSupportResources(
                    amount * TANK_REFILL_BASE_FE_PER_OXYGEN,
                    amount * TANK_REFILL_WATER_MB_PER_OXYGEN);
            if (paid) {
                affordable = amount;
                break;
            }
        }
        if (affordable <= 0) {
            return 0;
        }

        // Returns the oxygen the tanks actually accepted, as counted by fillInventoryTanks.
        return fillInventoryTanks(player, affordable);
    }

    /**
     * Sums free capacity over every inventory slot plus the Curios-equipped tank, treating
     * overfilled tanks as zero.
     */
    private static int getMissingTankOxygen(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        int missing = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.getItem() instanceof OxygenTankItem tankItem) {
                missing += Math.max(0, tankItem.getOxygenCapacity() - tankItem.getOxygen(stack));
            }
        }
        ItemStack equipped = CuriosLifeSupport.getEquippedTank(player);
        if (equipped.getItem() instanceof OxygenTankItem equippedTank) {
            missing += Math.max(0, equippedTank.getOxygenCapacity() - equippedTank.getOxygen(equipped));
        }
        return missing;
    }

    /**
     * Repeatedly picks the currently most suitable tank and offers it all that remains. The loop
     * ends when no tank has room or a tank accepts nothing, which prevents an endless loop.
     */
    private static int fillInventoryTanks(ServerPlayer player, int requestedAmount) {
        int remaining = Math.max(0, requestedAmount);
        int filled = 0;
        while (remaining > 0) {
            TankSelection selection = findLowestNotFullTank(player);
            if (selection == null) {
                break;
            }
            int accepted = selection.tankItem().fillOxygen(selection.stack(), remaining);
            if (accepted <= 0) {
                break;
            }
            // The equipped tank is synced through CuriosLifeSupport after each change, so the new
            // amount is stored there; inventory stacks are modified in place.
            if (selection.equipped()) {
                CuriosLifeSupport.syncTank(player, selection.stack());
            }
            remaining -= accepted;
            filled += accepted;
        }
        return filled;
    }

    private static TankSelection findLowestNotFullTank(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        ItemStack equipped = CuriosLifeSupport.getEquippedTank(player);
        // An equipped tank that is not full always wins, even over emptier inventory tanks.
        if (equipped.getItem() instanceof OxygenTankItem equippedTank
                && equippedTank.getOxygen(equipped) < equippedTank.getOxygenCapacity()) {
            return new TankSelection(equipped, equippedTank, true);
        }

        TankSelection best = null;
        int bestStored = Integer.MAX_VALUE;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!(stack.getItem() instanceof OxygenTankItem tankItem)) {
                continue;
            }
            int stored = tankItem.getOxygen(stack);
            // The strict comparison keeps the earliest slot when several tanks hold the same
            // amount.
            if (stored >= tankItem.getOxygenCapacity() || stored >= bestStored) {
                continue;
            }
            bestStored = stored;
            best = new TankSelection(stack, tankItem, false);
        }
        return best;
    }

    private static TerraformerBlockEntity getLoadedTerraformer(ServerLevel level, BlockPos pos) {
        // getChunkNow returns only an already-loaded chunk and never loads one; shifting by 4
        // turns block coordinates into chunk coordinates.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) {
            return null;
        }
        BlockEntity blockEntity = chunk.getBlockEntity(pos);
        if (blockEntity instanceof TerraformerBlockEntity terraformer && !terraformer.isRemoved()) {
            return terraformer;
        }
        return null;
    }

    private static void cleanupStale(Map<Long, Heartbeat> levelHeartbeats, long gameTime) {
        Iterator<Map.Entry<Long, Heartbeat>> iterator = levelHeartbeats.entrySet().iterator();
        // Removing through the iterator avoids a ConcurrentModificationException while scanning
        // the map.
        while (iterator.hasNext()) {
            Map.Entry<Long, Heartbeat> entry = iterator.next();
            if (gameTime - entry.getValue().lastSeenGameTime() > HEARTBEAT_TIMEOUT_TICKS) {
                iterator.remove();
            }
        }
    }

    private record Heartbeat(long lastSeenGameTime) {
    }

    private record Candidate(TerraformerBlockEntity terraformer, int radius, double distanceSquared) {
    }

    private record TankSelection(ItemStack stack, OxygenTankItem tankItem, boolean equipped) {
    }

    public record SupplyResult(boolean supplied, int refilledOxygen, int radius) {
        /**
         * Shared result meaning nothing was supplied, with no refill and radius 0.
         */
        public static final SupplyResult NONE = new SupplyResult(false, 0, 0);
    }
}
