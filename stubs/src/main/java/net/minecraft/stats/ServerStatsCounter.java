// Stand-in for Minecraft's ServerStatsCounter: the real game cannot be had here.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A player's statistics, counted per (type, stat). */
public class ServerStatsCounter {
    private final Map<List<Object>, Integer> values = new HashMap<>();

    public <T> int getValue(StatType<T> type, T stat) { return values.getOrDefault(List.of(type, stat), 0); }

    public <T> void increment(StatType<T> type, T stat, int amount) { values.merge(List.of(type, stat), amount, Integer::sum); }
}
