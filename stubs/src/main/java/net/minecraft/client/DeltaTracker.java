// Stand-in for Minecraft's DeltaTracker: the real game cannot be had here.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
    };
}
