// Stand-in for Minecraft's ResourceManager: the real game cannot be had here.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/** The data files under one root folder laid out as <root>/<namespace>/<path> (a data pack's "data" folder). */
public class ResourceManager {
    private final Path root;

    public ResourceManager(Path root) { this.root = root; }

    /** Every file under <namespace>/<directory>, keyed namespace:directory/relative/path, whose id passes the filter. */
    public Map<ResourceLocation, Path> listResources(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Path> found = new TreeMap<>();
        if (!Files.isDirectory(root)) return found;
        try (Stream<Path> namespaces = Files.list(root)) {
            for (Path namespace : namespaces.filter(Files::isDirectory).toList()) {
                Path dir = namespace.resolve(directory);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(Files::isRegularFile).forEach(file -> {
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString(),
                                directory + "/" + dir.relativize(file).toString().replace('\\', '/'));
                        if (filter.test(id)) found.put(id, file);
                    });
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }
}
