// Stand-in for the Fabric API (net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents): plain state for the Punchy stand-in host.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/** Client tick events; the stand-in Minecraft.tick fires END_CLIENT_TICK last. */
public final class ClientTickEvents {
    /**
     * Unlike the Fabric API, there is no START_CLIENT_TICK event.
     */
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(listeners -> client -> {
        for (EndTick listener : listeners) {
            listener.onEndTick(client);
        }
    });

    /** Called at the end of every client tick. */
    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
