// Stand-in for Minecraft 26.1 (net.minecraft.server.packs.resources.MultiPackResourceManager): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

/** Resources across packs given lowest priority first (e.g. vanilla, the mod, then folder packs). */
public class MultiPackResourceManager implements ResourceManager {
    private final List<PackResources> packs;

    public MultiPackResourceManager(List<PackResources> packs) {
        // Takes the packs alone; Minecraft's also takes a PackType and honours each pack's
        // metadata filter, which hides matching files of lower packs, so here nothing is hidden.
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<InputStream> stream = packs.get(i).getResource(id);
            if (stream != null) {
                return Optional.of(new Resource(packs.get(i), stream));
            }
        }
        return Optional.empty();
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> stack = new ArrayList<>();
        for (PackResources pack : packs) {
            IoSupplier<InputStream> stream = pack.getResource(id);
            if (stream != null) {
                stack.add(new Resource(pack, stream));
            }
        }
        return stack;
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> result = new TreeMap<>();
        listResourceStacks(path, filter).forEach((id, stack) -> result.put(id, stack.get(stack.size() - 1)));
        return result;
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> result = new TreeMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces()) {
                pack.listResources(namespace, path).forEach((id, stream) -> {
                    if (filter.test(id)) {
                        result.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(pack, stream));
                    }
                });
            }
        }
        return result;
    }
}
