/*
 * Static painters that draw a flat, beveled widget look out of filled rectangles on a
 * GuiGraphicsExtractor, with no state of their own. Rectangles are passed as left, top, right and
 * bottom edges, and each painter fills back to front so later fills cover earlier ones. The
 * composite painters (window, button, slider, toggle row, scrollbar, raw button) are built from
 * the shared primitives raised, raisedDisabled, raisedDestructive and outline. Labels are
 * shortened with plainSubstrByWidth to fit their space before they are drawn, and the colors are
 * the public opaque ARGB constants plus some literal shades.
 */
package punchy.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public final class BedrockUiStyle {
    /**
     * Every constant has alpha 0xFF, so these colors draw fully opaque.
     */
    public static final int GREEN = 0xFF3C8527;
    public static final int GREEN_LIGHT = 0xFF6BC349;
    public static final int GREEN_DARK = 0xFF1D4D13;

    public static final int WHITE = 0xFFFFFFFF;
    public static final int INK = 0xFF202020;
    public static final int MUTED = 0xFFC6C6C6;
    public static final int WINDOW = 0xFF101010;
    public static final int SIDEBAR = 0xFF48494A;
    public static final int CONTENT = 0xFF313233;
    public static final int DIVIDER = 0xFF5D5E60;

    private BedrockUiStyle() {}

    /**
     * The alpha of 0x85 leaves whatever was drawn earlier partly visible under the dimming.
     */
    public static void drawBackdrop(GuiGraphicsExtractor graphics, int width, int height) {
        graphics.fill(0, 0, width, height, 0x85000000);
    }

    /**
     * The drop shadow is drawn first, offset 3px down and right, so the window body covers all of
     * it except an L-shaped strip. The title bar is a raised gray bar from top+1 to top+32, and
     * the content panel starts at top+33. For example, with left 100 and right 300 the title may
     * use up to 176px; a 60px title is drawn at x = 100 + (200 - 60) / 2 = 170.
     */
    public static void drawWindow(GuiGraphicsExtractor graphics, Font font, String title, int left, int top, int right, int bottom) {
        graphics.fill(left + 3, top + 3, right + 3, bottom + 3, 0x99000000);
        graphics.fill(left, top, right, bottom, WINDOW);
        graphics.fill(left + 2, top + 33, right - 2, bottom - 2, CONTENT);
        raised(graphics, left + 1, top + 1, right - 1, top + 32, false, false);
        // Math.max(8, ...) keeps the clip width positive when the window is very narrow.
        String clipped = font.plainSubstrByWidth(title == null ? "" : title, Math.max(8, right - left - 24));
        graphics.text(font, clipped, left + (right - left - font.width(clipped)) / 2, top + 11, INK, false);
    }

    /**
     * An empty or inverted rectangle draws nothing.
     */
    public static void drawSection(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, boolean sidebar) {
        if (right <= left || bottom <= top) {
            return;
        }
        graphics.fill(left, top, right, bottom, sidebar ? SIDEBAR : CONTENT);
    }

    /**
     * The outline is drawn inside the bounds, over the dark fill's outermost pixels.
     */
    public static void drawListWell(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom) {
        graphics.fill(left, top, right, bottom, 0xFF151515);
        outline(graphics, left, top, right, bottom, 0xFF656565);
    }

    /**
     * The face is chosen in priority order: selected first, so a selected inactive button still
     * gets the green face, then inactive, then destructive, then normal. Normal is green when
     * positive and gray otherwise.
     */
    public static void drawButton(GuiGraphicsExtractor graphics, Font font, Button button, int mouseX, int mouseY, boolean selected, boolean positive, boolean destructive, boolean alignLeft) {
        if (button == null || !button.visible) {
            return;
        }
        int x = button.getX();
        int y = button.getY();
        int right = x + button.getWidth();
        int bottom = y + button.getHeight();
        // Keyboard focus counts as hover, but only on active buttons, so inactive buttons never
        // get the hover outline or the lighter face.
        boolean hovered = button.active && (button.isMouseOver(mouseX, mouseY) || button.isFocused());
        if (selected) {
            raised(graphics, x, y, right, bottom, true, hovered);
        } else if (!button.active) {
            raisedDisabled(graphics, x, y, right, bottom);
        } else if (destructive) {
            raisedDestructive(graphics, x, y, right, bottom, hovered);
        } else {
            // selected is always false on this branch, so the green face depends on positive
            // alone.
            raised(graphics, x, y, right, bottom, selected || positive, hovered);
        }

        String label = button.getMessage() == null ? "" : button.getMessage().getString();
        label = font.plainSubstrByWidth(label, Math.max(8, button.getWidth() - 16));
        // White text sits on green or red faces and on hovered buttons, and INK sits on the plain
        // gray face. The check below then turns the text MUTED for any inactive button that is not
        // selected.
        int textColor = selected || (button.active && (positive || destructive || hovered)) ? WHITE : INK;
        if (!button.active && !selected) {
            textColor = MUTED;
        }
        int textX = alignLeft ? x + 8 : x + (button.getWidth() - font.width(label)) / 2;
        // A 9px text line is centered and then raised by 1px so it sits above the raised face's
        // bottom shadow band. For example, a height of 20 gives (20 - 9) / 2 - 1 = 4, so the text
        // is drawn at y + 4.
        graphics.text(font, label, textX, y + (button.getHeight() - 9) / 2 - 1, textColor, false);
    }

    /**
     * A controlHeight below 28 draws one row with the label, track and value side by side. Taller
     * controls put the label and value on the top line and the track below them. The background
     * fill reaches 3px past the left, right and top edges and 1px below.
     */
    public static void drawSlider(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int controlHeight, String label, String value, double percent, boolean hovered, boolean active) {
        int right = x + width;
        int contentLeft = x + 8;
        int contentRight = right - 8;
        graphics.fill(x - 3, y - 3, right + 3, y + controlHeight + 1, CONTENT);
        int labelColor = active ? WHITE : 0xFF777777;
        // The label is first clipped to leave room for the value text plus a 2px gap.
        String clipped = font.plainSubstrByWidth(label == null ? "" : label, Math.max(8, contentRight - contentLeft - font.width(value) - 2));
        if (controlHeight < 28) {
            int labelLeft = x + 8;
            int valueX = right - 8 - font.width(value);
            // The compact row clips the label further so that at least 30px stays free for the
            // track before the value.
            clipped = font.plainSubstrByWidth(clipped, Math.max(8, valueX - labelLeft - 30));
            int trackLeft = labelLeft + font.width(clipped) + 8;
            int trackRight = valueX - 8;
            // If the track would be 10px or narrower, it is placed on a fixed span from the middle
            // of the control to 28px before its right edge.
            if (trackRight <= trackLeft + 10) {
                trackLeft = x + width / 2;
                trackRight = right - 28;
            }
            int compactTrackTop = y + controlHeight / 2 - 2;
            int compactTrackBottom = compactTrackTop + 4;
            graphics.fill(trackLeft, compactTrackTop, trackRight, compactTrackBottom, 0xFF111111);
            graphics.fill(trackLeft + 1, compactTrackTop + 1, trackRight - 1, compactTrackBottom - 1, 0xFF666666);
            int knobWidth = 8;
            // percent is clamped to 0..1, and travel is the track width minus the knob width, so
            // the knob stays on the track. For example, a 100px track at 0.5 gives round(0.5 * 92)
            // = 46, so the knob starts 46px into the track.
            int thumbX = trackLeft + (int) Math.round(Math.max(0.0, Math.min(1.0, percent)) * Math.max(0, trackRight - trackLeft - knobWidth));
            // The green fill stops at the knob's center.
            graphics.fill(trackLeft + 1, compactTrackTop + 1, thumbX + knobWidth / 2, compactTrackBottom - 1, active ? GREEN : 0xFF555555);
            raised(graphics, thumbX, y + 2, thumbX + knobWidth, y + controlHeight - 2, false, false);
            if (hovered && active) {
                outline(graphics, thumbX - 1, y + 1, thumbX + knobWidth + 1, y + controlHeight - 1, WHITE);
            }
            // The text is centered vertically on an 8px glyph height.
            int textY = y + (controlHeight - 8) / 2;
            graphics.text(font, clipped, labelLeft, textY, labelColor, false);
            graphics.text(font, value, valueX, textY, labelColor, false);
            return;
        }
        graphics.text(font, clipped, contentLeft, y + 1, labelColor, false);
        graphics.text(font, value, contentRight - font.width(value), y + 1, labelColor, false);
        // The track sits 18px above the bottom but never closer than 16px to the top, so it clears
        // the text line. For example, controlHeight 32 puts the track at y+16..y+26 and the thumb
        // at y+15..y+31.
        int trackTop = y + Math.max(16, controlHeight - 18);
        int trackBottom = y + controlHeight - 6;
        int thumbTop = y + Math.min(15, controlHeight - 13);
        int thumbBottom = y + controlHeight - 1;
        graphics.fill(contentLeft, trackTop, contentRight, trackBottom, 0xFF111111);
        graphics.fill(contentLeft + 1, trackTop + 1, contentRight - 1, trackBottom - 1, 0xFF666666);
        // The thumb is 16px wide, so its travel is the content width minus 16, and the fill below
        // runs to its center at thumbX + 8.
        int thumbX = contentLeft + (int) Math.round(Math.max(0.0, Math.min(1.0, percent)) * Math.max(0, contentRight - contentLeft - 16));
        graphics.fill(contentLeft + 1, trackTop + 1, thumbX + 8, trackBottom - 1, active ? GREEN : 0xFF555555);
        if (active) {
            // A 1px light-green line along the top of the filled part gives the bevel highlight.
            graphics.fill(contentLeft + 1, trackTop + 1, thumbX + 8, trackTop + 2, GREEN_LIGHT);
        }
        raised(graphics, thumbX, thumbTop, thumbX + 16, thumbBottom, false, false);
        if (hovered && active) {
            outline(graphics, thumbX - 1, thumbTop - 1, thumbX + 17, thumbBottom + 1, WHITE);
        }
        // The divider is the control's bottom pixel row, drawn across the full width.
        graphics.fill(x, y + controlHeight - 1, right, y + controlHeight, DIVIDER);
    }

    /**
     * Children are checked in iteration order, and the method returns at the first visible
     * AbstractWidget under the mouse, even when it shows no tooltip. The tooltip appears only when
     * the full message is wider than the widget width minus 16, the same margin drawButton clips
     * labels to, so it shows for truncated labels.
     */
    public static void drawTooltips(GuiGraphicsExtractor graphics, Font font, Iterable<? extends GuiEventListener> children, int mouseX, int mouseY) {
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget && widget.visible && widget.isMouseOver(mouseX, mouseY)) {
                if (font.width(widget.getMessage()) > widget.getWidth() - 16) {
                    drawTooltip(graphics, font, widget.getMessage(), mouseX, mouseY);
                }
                return;
            }
        }
    }

    public static void drawTooltip(GuiGraphicsExtractor graphics, Font font, Component text, int mouseX, int mouseY) {
        // The tooltip is queued for the next frame rather than drawn straight away, so it renders
        // above the rest of the screen.
        graphics.setTooltipForNextFrame(font, text, mouseX, mouseY);
    }

    /**
     * The thumb is clamped to stay inside the track's 1px border. A thumbTop above the track, for
     * example, starts at top + 1.
     */
    public static void drawScrollbar(GuiGraphicsExtractor graphics, int x, int top, int bottom, int width, int thumbTop, int thumbBottom, boolean hovered) {
        int right = x + width;
        graphics.fill(x, top, right, bottom, 0xFF151515);
        outline(graphics, x, top, right, bottom, 0xFF656565);
        raised(graphics, x + 1, Math.max(top + 1, thumbTop), right - 1, Math.min(bottom - 1, thumbBottom), false, false);
    }

    /**
     * The face follows the same precedence as drawButton, but from an explicit rectangle and
     * flags, and the label margin is 12px instead of 16. The text color checks disabled first,
     * while the face checks selected first.
     */
    public static void drawRawButton(GuiGraphicsExtractor graphics, Font font, String label, int left, int top, int right, int bottom, boolean hovered, boolean selected, boolean destructive, boolean disabled) {
        if (selected) {
            raised(graphics, left, top, right, bottom, true, hovered);
        } else if (disabled) {
            raisedDisabled(graphics, left, top, right, bottom);
        } else if (destructive) {
            raisedDestructive(graphics, left, top, right, bottom, hovered);
        } else {
            raised(graphics, left, top, right, bottom, false, hovered);
        }
        String text = font.plainSubstrByWidth(label == null ? "" : label, Math.max(8, right - left - 12));
        int color = disabled ? 0xFF777777 : (selected || destructive || hovered) ? WHITE : INK;
        graphics.text(font, text, left + (right - left - font.width(text)) / 2, top + (bottom - top - 9) / 2 - 1, color, false);
    }

    /**
     * A row at least 38px tall stacks the title at top+3, the description at top+14, and a
     * left-aligned switch at top+24 with the status text beside it. A shorter row shows only the
     * title, with the switch right-aligned. The hover outline is drawn 1px outside the row.
     */
    public static void drawToggleRow(GuiGraphicsExtractor graphics, Font font, String title, String description, String status, int left, int top, int right, int bottom, int statusWidth, boolean selected, boolean hovered) {
        graphics.fill(left, top, right, bottom, CONTENT);
        if (hovered) {
            outline(graphics, left - 1, top - 1, right + 1, bottom + 1, WHITE);
        }
        graphics.fill(left, bottom - 1, right, bottom, 0xFF555658);
        int rowHeight = bottom - top;
        if (rowHeight >= 38) {
            // The title and description both leave statusWidth plus 16px free on the right.
            String titleText = font.plainSubstrByWidth(title == null ? "" : title, Math.max(8, right - left - 16 - statusWidth));
            String descriptionText = font.plainSubstrByWidth(description == null ? "" : description, Math.max(8, right - left - 16 - statusWidth));
            graphics.text(font, titleText, left + 8, top + 3, WHITE, false);
            graphics.text(font, descriptionText, left + 8, top + 14, MUTED, false);
            int switchLeft = left + 8;
            int switchTop = top + 24;
            graphics.fill(switchLeft, switchTop, switchLeft + 44, switchTop + 14, 0xFF151515);
            graphics.fill(switchLeft + 2, switchTop + 2, switchLeft + 42, switchTop + 12, selected ? GREEN : 0xFF666666);
            // In the 44px track, the 18px knob sits at offset 2 when off and offset 24 when on, so
            // 24 + 18 = 42 leaves a 2px inset on the right.
            int knobLeft = selected ? switchLeft + 24 : switchLeft + 2;
            raised(graphics, knobLeft, switchTop - 2, knobLeft + 18, switchTop + 16, false, hovered);
            graphics.text(font, status == null ? "" : status, switchLeft + 54, switchTop + 3, MUTED, false);
            return;
        }

        int switchWidth = 44;
        // The switch height is the row height minus 4, clamped to 10..14. For example, a 20px row
        // gives 14 and an 11px row gives 10.
        int switchHeight = Math.min(14, Math.max(10, bottom - top - 4));
        int switchLeft = right - switchWidth - 4;
        int switchTop = top + (bottom - top - switchHeight) / 2;
        graphics.fill(switchLeft, switchTop, switchLeft + switchWidth, switchTop + switchHeight, 0xFF151515);
        graphics.fill(switchLeft + 2, switchTop + 2, switchLeft + switchWidth - 2, switchTop + switchHeight - 2, selected ? GREEN : 0xFF666666);
        int knobWidth = 18;
        // Same as the tall layout when on: 44 - 18 - 2 = 24.
        int knobLeft = selected ? switchLeft + switchWidth - knobWidth - 2 : switchLeft + 2;
        // The knob reaches 2px above and below the track so it stands out as a raised piece.
        raised(graphics, knobLeft, switchTop - 2, knobLeft + knobWidth, switchTop + switchHeight + 2, false, hovered);
        // The title is clipped to end 12px before the switch.
        String titleText = font.plainSubstrByWidth(title == null ? "" : title, Math.max(8, switchLeft - left - 12));
        graphics.text(font, titleText, left + 6, top + (bottom - top - 9) / 2 - 1, WHITE, false);
    }

    /**
     * The face is green when positive or hovered, a lighter green when hovered, and gray
     * otherwise. The layers are a dark border, a shadow fill, a face that leaves the bottom 3
     * inner rows as a shadow band, and a 1px highlight on the top and left edges. For example,
     * with top 0 and bottom 20 the face covers rows 1..15 and the shadow covers rows 16..18. The
     * Math.max(top + 2, ...) keeps at least one face row on very short rectangles.
     */
    public static void raised(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, boolean positive, boolean hovered) {
        boolean fill = positive || hovered;
        int face = fill ? hovered ? 0xFF459A2C : GREEN : MUTED;
        int highlight = fill ? GREEN_LIGHT : 0xFFF4F4F4;
        int shadow = fill ? GREEN_DARK : 0xFF656565;
        graphics.fill(left, top, right, bottom, 0xFF161616);
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1, shadow);
        graphics.fill(left + 1, top + 1, right - 1, Math.max(top + 2, bottom - 4), face);
        graphics.fill(left + 1, top + 1, right - 1, top + 2, highlight);
        graphics.fill(left + 1, top + 1, left + 2, Math.max(top + 2, bottom - 4), highlight);
        // The hover outline lies 1px outside the rectangle, so it covers neighboring pixels.
        if (hovered) {
            outline(graphics, left - 1, top - 1, right + 1, bottom + 1, WHITE);
        }
    }

    /**
     * Same layering as raised, but in fixed grays with no highlight and no hover outline.
     */
    private static void raisedDisabled(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom) {
        graphics.fill(left, top, right, bottom, 0xFF161616);
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1, 0xFF343434);
        graphics.fill(left + 1, top + 1, right - 1, Math.max(top + 2, bottom - 4), 0xFF777777);
    }

    /**
     * A red variant of raised, with a highlight along the top edge only and no left edge.
     */
    private static void raisedDestructive(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, boolean hovered) {
        graphics.fill(left, top, right, bottom, 0xFF161616);
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1, 0xFF5A1818);
        graphics.fill(left + 1, top + 1, right - 1, Math.max(top + 2, bottom - 4), hovered ? 0xFFB43C3C : 0xFF8E2E2E);
        graphics.fill(left + 1, top + 1, right - 1, top + 2, 0xFFD17D7D);
        if (hovered) {
            outline(graphics, left - 1, top - 1, right + 1, bottom + 1, WHITE);
        }
    }

    /**
     * Four 1px strips drawn inside the bounds, where the corner pixels are painted twice.
     */
    public static void outline(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, int color) {
        graphics.fill(left, top, right, top + 1, color);
        graphics.fill(left, bottom - 1, right, bottom, color);
        graphics.fill(left, top, left + 1, bottom, color);
        graphics.fill(right - 1, top, right, bottom, color);
    }
}
