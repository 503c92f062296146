// Stand-in for Minecraft 26.1 (net.minecraft.server.packs.repository.PackRepository): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.List;

/** The selected pack ids, lowest priority first. */
public class PackRepository {
    private final List<String> selected;

    public PackRepository(Collection<String> selected) {
        this.selected = List.copyOf(selected);
    }

    public Collection<String> getSelectedIds() {
        return selected;
    }
}
