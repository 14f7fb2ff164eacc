// Stand-in for Minecraft's StatType: the real game cannot be had here.
package net.minecraft.stats;

/** A kind of statistic whose individual stats are values of T. */
public final class StatType<T> {
}
