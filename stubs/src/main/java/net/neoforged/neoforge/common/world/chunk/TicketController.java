// Stand-in for NeoForge's TicketController: the real one cannot be had here.
package net.neoforged.neoforge.common.world.chunk;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/** Chunk-loading tickets of one id, each owned by a block position; the forced chunks are recorded here. */
public class TicketController {
    private final ResourceLocation id;
    private final TicketType<Ticket> type;
    private final Set<Ticket> tickets = new LinkedHashSet<>();

    public record Ticket(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean ticking) {
    }

    public TicketController(ResourceLocation id) {
        this.id = id;
        this.type = TicketType.create(id.toString(), (a, b) -> 0, 0);
    }

    public ResourceLocation id() { return id; }

    /** Adds or removes the ticket, which keeps the chunk loaded through the level's chunk source; true when that changed anything. */
    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        Ticket ticket = new Ticket(level, owner.immutable(), chunkX, chunkZ, ticking);
        if (add ? !tickets.add(ticket) : !tickets.remove(ticket)) return false;
        if (add) level.getChunkSource().addRegionTicket(type, new ChunkPos(chunkX, chunkZ), 0, ticket, ticking);
        else level.getChunkSource().removeRegionTicket(type, new ChunkPos(chunkX, chunkZ), 0, ticket, ticking);
        return true;
    }

    public Set<Ticket> getTickets() { return tickets; }
}
