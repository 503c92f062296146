// Stand-in for Minecraft 26.1 (net.minecraft.server.packs.resources.ResourceManager): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/** Resources by id across the loaded packs; later packs win. */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    default Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    /** Every pack's copy of the resource, lowest priority first. */
    List<Resource> getResourceStack(Identifier id);

    /** The winning resource of each id under the folder {@code path} (any namespace) that passes the filter. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);

    /** Like listResources, with every pack's copy, lowest priority first. */
    Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter);
}
