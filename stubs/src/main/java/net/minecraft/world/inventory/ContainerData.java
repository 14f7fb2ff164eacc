// Stand-in for Minecraft's ContainerData: the real game cannot be had here.
package net.minecraft.world.inventory;

/** Int values a menu shows (progress, energy...). Client and server share one process, so the screen reads the server's object. */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
