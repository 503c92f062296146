// Stand-in for Minecraft 26.1 (net.minecraft.server.packs.PathPackResources): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack read from a folder (or a jar's root) holding assets/&lt;namespace&gt;/...; a missing folder is an empty pack. */
public class PathPackResources implements PackResources {
    private final String packId;
    private final Path root;

    public PathPackResources(String packId, Path root) {
        this.packId = packId;
        this.root = root;
    }

    /** The pack at the root of the classpath entry (folder or jar) that holds the class. */
    public static PathPackResources forCodeSource(String packId, Class<?> anchor) {
        try {
            Path location = Path.of(anchor.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(location)) {
                return new PathPackResources(packId, location);
            }
            FileSystem jar = FileSystems.newFileSystem(location);
            return new PathPackResources(packId, jar.getPath("/"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String packId() {
        return packId;
    }

    private Path assets() {
        // Always the assets folder; Minecraft's pack methods take a PackType and read the assets
        // or data folder to match.
        return root.resolve("assets");
    }

    @Override
    public IoSupplier<InputStream> getResource(Identifier id) {
        Path file = assets().resolve(id.getNamespace()).resolve(id.getPath());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public Map<Identifier, IoSupplier<InputStream>> listResources(String namespace, String path) {
        Map<Identifier, IoSupplier<InputStream>> found = new TreeMap<>();
        Path nsRoot = assets().resolve(namespace);
        Path dir = nsRoot.resolve(path);
        if (!Files.isDirectory(dir)) {
            return found;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).forEach(file -> {
                String relative = nsRoot.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                Identifier id = Identifier.tryParse(namespace + ":" + relative);
                if (id != null) {
                    found.put(id, () -> Files.newInputStream(file));
                }
            });
        } catch (IOException e) {
            // A read error is thrown here; Minecraft logs it and keeps the files it already
            // listed.
            throw new UncheckedIOException(e);
        }
        return found;
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> namespaces = new TreeSet<>();
        if (Files.isDirectory(assets())) {
            try (Stream<Path> dirs = Files.list(assets())) {
                // Adds every folder name, valid or not; Minecraft skips names that are not valid
                // namespaces and logs a warning.
                dirs.filter(Files::isDirectory).forEach(d -> namespaces.add(d.getFileName().toString().replace("/", "")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return namespaces;
    }

    @Override
    public String toString() {
        return "PathPackResources[" + packId + " @ " + root + "]";
    }
}
