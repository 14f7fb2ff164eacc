// Stand-in for Minecraft's ClientGamePacketListener: the real game cannot be had here.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
