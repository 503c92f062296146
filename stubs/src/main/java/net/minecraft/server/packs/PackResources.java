// Stand-in for Minecraft 26.1 (net.minecraft.server.packs.PackResources): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

/** One resource pack's files. */
public interface PackResources {
    String packId();

    /** The file for an id, or null when the pack does not have it. */
    IoSupplier<InputStream> getResource(Identifier id);

    /** Every file under assets/&lt;namespace&gt;/&lt;path&gt;/ of the namespace. */
    Map<Identifier, IoSupplier<InputStream>> listResources(String namespace, String path);

    Set<String> getNamespaces();
}
