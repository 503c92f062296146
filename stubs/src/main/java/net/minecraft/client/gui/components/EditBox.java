// Stand-in for Minecraft 26.1 (net.minecraft.client.gui.components.EditBox): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** A one-line text field; typing appends at the end, Backspace deletes the last character. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    /**
     * Unlike Minecraft's EditBox, which calls the responder on every setValue, this stub calls it
     * only when the value changes; it has no cursor to move either.
     */
    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (!next.equals(value)) {
            value = next;
            if (responder != null) {
                responder.accept(value);
            }
        }
    }

    public void insertText(String text) {
        setValue(value + text);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    @Override
    public boolean charTyped(String text) {
        if (!active || !visible || !isFocused()) {
            return false;
        }
        // Typed text is appended unfiltered, whereas Minecraft's EditBox drops characters that
        // chat does not allow.
        insertText(text);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible || !isFocused() || event.key() != 259 || value.isEmpty()) {
            return false;
        }
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.text(null, value.isEmpty() && hint != null ? hint.getString() : value, getX(), getY(), -1, false);
    }
}
