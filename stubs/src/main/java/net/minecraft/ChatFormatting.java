// Stand-in for Minecraft's ChatFormatting: the real game cannot be had here.
package net.minecraft;

/** Text colours and styles; only kept on a component, nothing is drawn. */
public enum ChatFormatting {
    DARK_RED, GOLD, GRAY, DARK_GRAY, GREEN, AQUA, RED, YELLOW, BOLD
}
