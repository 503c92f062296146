// Stand-in for Minecraft 26.1 (net.minecraft.world.InteractionResult): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world;

/** Outcome of a use or interaction; the success kinds consume the action (swing, stop further handling). */
public enum InteractionResult {
    SUCCESS(true), CONSUME(true), FAIL(false), PASS(false);

    private final boolean consumesAction;

    InteractionResult(boolean consumesAction) {
        this.consumesAction = consumesAction;
    }

    public boolean consumesAction() {
        return consumesAction;
    }
}
