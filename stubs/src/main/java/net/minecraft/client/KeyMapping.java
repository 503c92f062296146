// Stand-in for Minecraft 26.1 (net.minecraft.client.KeyMapping): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** A named key binding: held state plus a count of presses not yet consumed. */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final int defaultKey;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = keyCode;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    /** The mapping with this translation key, or null. */
    public static KeyMapping get(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    public static Collection<KeyMapping> all() {
        synchronized (ALL) {
            return Collections.unmodifiableCollection(ALL.values());
        }
    }

    /** Releases every key (a screen opened). */
    public static void releaseAll() {
        synchronized (ALL) {
            ALL.values().forEach(mapping -> mapping.isDown = false);
        }
    }

    public int getDefaultKey() {
        return defaultKey;
    }

    public boolean isDown() {
        return isDown;
    }

    /** Presses a key: counts a click when it goes down. */
    public void setDown(boolean down) {
        if (down && !isDown) {
            clickCount++;
        }
        isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    @Override
    public int compareTo(KeyMapping other) {
        return name.compareTo(other.name);
    }

    /** A key binding category in the controls screen (the stand-in has none). */
    public record Category() {
        public static final Category MOVEMENT = new Category();
        public static final Category GAMEPLAY = new Category();
        public static final Category INVENTORY = new Category();

        public static Category register(Identifier id) {
            return new Category();
        }
    }
}
