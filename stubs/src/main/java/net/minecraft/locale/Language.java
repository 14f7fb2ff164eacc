// Stand-in for Minecraft's Language: the real game cannot be had here.
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded translations (the launcher fills it from assets/<mod>/lang/en_us.json); translatable components resolve here. */
public final class Language {
    private static final Map<String, String> ENTRIES = new ConcurrentHashMap<>();

    private Language() {
    }

    public static void put(String key, String value) { ENTRIES.put(key, value); }
    public static String getOrDefault(String key, String fallback) { return ENTRIES.getOrDefault(key, fallback); }
}
