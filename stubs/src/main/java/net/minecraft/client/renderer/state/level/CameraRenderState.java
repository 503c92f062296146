// Stand-in for Minecraft 26.1 (net.minecraft.client.renderer.state.level.CameraRenderState): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.renderer.state.level;

/** The camera as extracted for one frame. */
public class CameraRenderState {
}
