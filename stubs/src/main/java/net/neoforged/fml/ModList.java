// Stand-in for NeoForge's ModList: the real one cannot be had here.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

/** The mods present: the game, NeoForge and the JEI and Curios stand-ins, plus each mod a ModContainer is made for. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> modIds = new LinkedHashSet<>(Set.of("minecraft", "neoforge", "jei", "curios"));

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return modIds.contains(modId); }

    void add(String modId) { modIds.add(modId); }
}
