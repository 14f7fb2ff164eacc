// Stand-in for Minecraft's Packet: the real game cannot be had here.
package net.minecraft.network.protocol;

/** A packet for listener type T; the stand-in delivers packets in-process. */
public interface Packet<T> {
}
