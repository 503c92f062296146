// Stand-in for Minecraft 26.1 (net.minecraft.server.packs.repository.PackRepository): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The known pack ids and the selected ones, lowest priority first. */
public class PackRepository {
    private final List<String> available;
    private List<String> selected;

    public PackRepository(Collection<String> available) {
        this.available = List.copyOf(available);
        this.selected = List.copyOf(available);
    }

    public Collection<String> getAvailableIds() {
        return available;
    }

    public Collection<String> getSelectedIds() {
        return selected;
    }

    /** Selects the given known ids, in the given order. */
    public void setSelected(Collection<String> ids) {
        List<String> next = new ArrayList<>();
        for (String id : ids) {
            if (available.contains(id) && !next.contains(id)) {
                next.add(id);
            }
        }
        selected = List.copyOf(next);
    }
}
