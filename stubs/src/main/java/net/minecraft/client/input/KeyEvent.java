// Stand-in for Minecraft 26.1 (net.minecraft.client.input.KeyEvent): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.input;

/** A key press: GLFW key code. */
public record KeyEvent(int key) {
}
