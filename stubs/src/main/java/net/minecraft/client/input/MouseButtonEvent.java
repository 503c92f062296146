// Stand-in for Minecraft 26.1 (net.minecraft.client.input.MouseButtonEvent): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.input;

/** A mouse button event at a GUI position (button 0 = left, 1 = right; modifier bit 1 = Shift). */
public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }
}
