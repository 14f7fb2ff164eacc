// Stand-in for Minecraft's DoorHingeSide: the real game cannot be had here.
package net.minecraft.world.level.block.state.properties;

public enum DoorHingeSide {
    LEFT,RIGHT
}
