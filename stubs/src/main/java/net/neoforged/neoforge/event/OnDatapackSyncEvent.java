// Stand-in for NeoForge's OnDatapackSyncEvent: the real one cannot be had here.
package net.neoforged.neoforge.event;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** Posted after data packs are sent to players: to one joining player, or to all after a reload. */
public class OnDatapackSyncEvent extends Event {
    private final List<ServerPlayer> players;

    public OnDatapackSyncEvent(List<ServerPlayer> players) { this.players = players; }

    public Stream<ServerPlayer> getRelevantPlayers() { return players.stream(); }
}
