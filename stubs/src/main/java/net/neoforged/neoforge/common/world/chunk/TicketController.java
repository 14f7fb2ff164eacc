// Stand-in for NeoForge's TicketController: the real one cannot be had here.
package net.neoforged.neoforge.common.world.chunk;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/** Chunk-loading tickets of one id, each owned by a block position; the forced chunks are recorded here. */
public class TicketController {
    private final ResourceLocation id;
    private final Set<Ticket> tickets = new LinkedHashSet<>();

    public record Ticket(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean ticking) {
    }

    public TicketController(ResourceLocation id) { this.id = id; }

    public ResourceLocation id() { return id; }

    /** Adds or removes the ticket; true when that changed anything. */
    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        Ticket ticket = new Ticket(level, owner.immutable(), chunkX, chunkZ, ticking);
        return add ? tickets.add(ticket) : tickets.remove(ticket);
    }

    public Set<Ticket> getTickets() { return tickets; }
}
