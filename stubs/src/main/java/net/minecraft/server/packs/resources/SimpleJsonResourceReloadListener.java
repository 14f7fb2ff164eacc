// Stand-in for Minecraft's SimpleJsonResourceReloadListener: the real game cannot be had here.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

/** Reads every <namespace>/<directory>/**.json file, keyed namespace:relative/path without ".json", and hands them to apply. */
public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    @Override
    public void reload(ResourceManager resourceManager) {
        Map<ResourceLocation, JsonElement> objects = new LinkedHashMap<>();
        resourceManager.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((id, file) -> {
            String path = id.getPath();
            objects.put(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path.substring(directory.length() + 1, path.length() - 5)), read(file));
        });
        apply(objects, resourceManager, ProfilerFiller.INACTIVE);
    }

    private JsonElement read(Path file) {
        try (Reader reader = Files.newBufferedReader(file)) {
            // A malformed or unreadable file throws out of the whole reload here, whereas the game
            // logs that file and skips it.
            return gson.fromJson(reader, JsonElement.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> objects, ResourceManager resourceManager, ProfilerFiller profiler);
}
