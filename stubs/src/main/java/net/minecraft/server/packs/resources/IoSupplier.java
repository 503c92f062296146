// Stand-in for Minecraft 26.1 (net.minecraft.server.packs.resources.IoSupplier): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.server.packs.resources;

import java.io.IOException;

/** Opens something that may fail with an I/O error. */
@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
