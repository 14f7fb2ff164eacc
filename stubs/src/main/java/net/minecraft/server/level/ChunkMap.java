// Stand-in for Minecraft's ChunkMap: the real one cannot be had here.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkMap {
    public void resendBiomesForChunks(List<ChunkAccess> chunks) {
        // The client shares the server's world here, so there is nothing to resend.
    }
}
