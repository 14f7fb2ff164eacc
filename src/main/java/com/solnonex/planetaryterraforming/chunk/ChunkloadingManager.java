package com.solnonex.planetaryterraforming.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/**
 * Holds the mod's chunkloading {@link TicketController}.
 */
public final class ChunkloadingManager {
    /**
     * This controller must be registered through registerTicketController before force is called.
     * Tickets are keyed by this id and by the owning block position.
     */
    private static final TicketController TICKETS = new TicketController(
            ResourceLocation.fromNamespaceAndPath("planetaryterraforming", "chunkloading_upgrade"));

    private ChunkloadingManager() {
    }

    public static void registerTicketController(RegisterTicketControllersEvent event) {
        event.register(TICKETS);
    }

    /**
     * Adds or removes a ticking force-load ticket for the chunk, owned by the given block position.
     *
     * @return the result of {@link TicketController#forceChunk}
     */
    public static boolean force(ServerLevel level, BlockPos blockPos, int chunkX, int chunkZ, boolean adding) {
        // The final true requests a ticking ticket, so the forced chunk keeps ticking instead of
        // only staying loaded.
        return TICKETS.forceChunk(level, blockPos, chunkX, chunkZ, adding, true);
    }
}
