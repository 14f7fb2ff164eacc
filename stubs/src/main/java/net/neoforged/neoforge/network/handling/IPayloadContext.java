// Stand-in for NeoForge's IPayloadContext: the real one cannot be had here.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** What a payload handler is told: the player the payload came from or goes to; work runs at once (one thread here). */
public interface IPayloadContext {
    Player player();

    default void enqueueWork(Runnable work) { work.run(); }
}
