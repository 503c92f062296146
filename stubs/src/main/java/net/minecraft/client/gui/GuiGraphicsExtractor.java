// Stand-in for Minecraft 26.1 (net.minecraft.client.gui.GuiGraphicsExtractor): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Collects one GUI frame. Shapes are dropped; drawn text, items and the tooltip are recorded in draw order. */
public class GuiGraphicsExtractor {
    private final List<String> drawn = new ArrayList<>();
    private String tooltip;

    /**
     * Draws nothing, unlike the real fill.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null && !text.isBlank()) {
            drawn.add(text);
        }
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text == null ? null : text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, Font.plain(text), x, y, color, shadow);
    }

    public void item(ItemStack stack, int x, int y) {
        if (stack != null && !stack.isEmpty()) {
            drawn.add("[" + stack.getHoverName().getString() + (stack.getCount() > 1 ? " x" + stack.getCount() : "") + "]");
        }
    }

    /**
     * Clipping is ignored, so text outside the area is still recorded.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        tooltip = text == null ? null : text.getString();
    }

    /** Stand-in side: the text drawn this frame, then the tooltip if any. */
    public List<String> drawnText() {
        List<String> all = new ArrayList<>(drawn);
        if (tooltip != null) {
            all.add("tooltip: " + tooltip);
        }
        return all;
    }
}
