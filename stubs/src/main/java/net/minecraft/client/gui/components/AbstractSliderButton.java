// Stand-in for Minecraft 26.1 (net.minecraft.client.gui.components.AbstractSliderButton): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A horizontal slider with a value in [0, 1]; clicking or dragging moves the value to the mouse. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    public double getValue() {
        return value;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event);
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        setValueFromMouse(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The arrow keys here change the value by one pixel's worth straight away. Vanilla first
        // needs Enter or Space to put the slider into its value-changing state.
        if (event.key() == 263 || event.key() == 262) {
            setValue(value + (event.key() == 263 ? -1.0 : 1.0) / (width - 8));
            return true;
        }
        return false;
    }

    private void setValueFromMouse(MouseButtonEvent event) {
        setValue((event.x() - (getX() + 4)) / (width - 8));
    }

    private void setValue(double newValue) {
        double old = value;
        value = Math.clamp(newValue, 0.0, 1.0);
        if (old != value) {
            applyValue();
        }
        updateMessage();
    }
}
