/*
 * Pushes energy from a block into the energy-capable blocks on its six sides. It either draws from
 * a source storage split into shares, or offers a fixed amount to each neighbour with no source at
 * all. Both push methods get their targets from adjacentReceivers, which rotates the first face
 * with the game time so the same face does not always come first. Only receivers that accept
 * something in a simulated receive are kept. On a null level or on the client side, both methods
 * do nothing and return 0.
 */
package com.solnonex.planetaryterraforming.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class EnergyOutputHelper {
    private EnergyOutputHelper() {
    }

    /**
     * Returns the energy actually inserted, capped by maxPerTick and by what the source holds. It
     * returns 0 without touching any storage when the source is null, can't extract or is empty,
     * when the cap is not positive, or when no neighbour accepts energy.
     */
    public static int pushStoredEnergy(Level level, BlockPos sourcePos, IEnergyStorage source, int maxPerTick) {
        if (level == null || level.isClientSide() || source == null || !source.canExtract() || source.getEnergyStored() <= 0 || maxPerTick <= 0) {
            return 0;
        }
        List<IEnergyStorage> receivers = adjacentReceivers(level, sourcePos);
        if (receivers.isEmpty()) {
            return 0;
        }
        int remaining = Math.min(maxPerTick, source.getEnergyStored());
        int sent = 0;

        // Use evenly sized shares for the whole tick.
        for (int index = 0; index < receivers.size() && remaining > 0; index++) {
            IEnergyStorage receiver = receivers.get(index);
            int receiversLeft = receivers.size() - index;
            // Ceiling division over the receivers not yet served, so whatever earlier receivers
            // leave is re-split. With 100 left and 3 receivers, the first share is 34; if it is
            // taken, the remaining 66 over 2 gives 33 each.
            int targetShare = Math.max(1, (remaining + receiversLeft - 1) / receiversLeft);
            int simulated = source.extractEnergy(Math.min(targetShare, remaining), true);
            // If the source releases nothing even in simulation, the loop ends, since no later
            // receiver could be fed either.
            if (simulated <= 0) {
                break;
            }

            // Some receivers also have finite receive rates, so simulate the destination
            // before mutating either buffer. The source must never lose unroutable energy.
            int accepted = receiver.receiveEnergy(simulated, true);
            if (accepted <= 0) {
                // A receiver that refuses its share is skipped before anything is extracted, so
                // remaining is unchanged and rolls over to the receivers after it.
                continue;
            }
            int extracted = source.extractEnergy(accepted, false);
            if (extracted <= 0) {
                break;
            }
            int inserted = receiver.receiveEnergy(extracted, false);
            sent += inserted;
            // remaining drops by what left the source, while sent counts what the receiver
            // reported taking in the real call.
            remaining -= extracted;
        }
        return sent;
    }

    /** Offers up to maxPerNeighbor to every adjacent receiver without draining any source. */
    public static int pushInfiniteEnergy(Level level, BlockPos sourcePos, int maxPerNeighbor) {
        // Each receiver is offered the full maxPerNeighbor on its own, so the total can reach six
        // times that amount.
        if (level == null || level.isClientSide() || maxPerNeighbor <= 0) {
            return 0;
        }
        int sent = 0;
        for (IEnergyStorage receiver : adjacentReceivers(level, sourcePos)) {
            sent += receiver.receiveEnergy(maxPerNeighbor, false);
        }
        return sent;
    }

    private static List<IEnergyStorage> adjacentReceivers(Level level, BlockPos sourcePos) {
        Direction[] directions = Direction.values();
        // The game time modulo 6 picks the first face, and floorMod keeps it in 0..5 even for a
        // negative time; at tick 14 the scan starts at index 2 of Direction.values().
        int start = Math.floorMod((int) (level.getGameTime() % directions.length), directions.length);
        List<IEnergyStorage> receivers = new ArrayList<>(directions.length);
        for (int offset = 0; offset < directions.length; offset++) {
            Direction outputFace = directions[(start + offset) % directions.length];
            BlockPos targetPos = sourcePos.relative(outputFace);
            // The neighbour is asked on the face pointing back at the source. If that side gives
            // nothing that can receive, the sideless null query is tried.
            IEnergyStorage receiver = level.getCapability(Capabilities.EnergyStorage.BLOCK, targetPos, outputFace.getOpposite());
            if (receiver == null || !receiver.canReceive()) {
                receiver = level.getCapability(Capabilities.EnergyStorage.BLOCK, targetPos, null);
            }
            // A simulated receive of Integer.MAX_VALUE drops receivers that are currently full, so
            // pushStoredEnergy never assigns them a share.
            if (receiver != null && receiver.canReceive() && receiver.receiveEnergy(Integer.MAX_VALUE, true) > 0) {
                receivers.add(receiver);
            }
        }
        return receivers;
    }
}
