// Stand-in for Minecraft 26.1 (net.minecraft.locale.Language): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

/** The loaded translations (key to text); empty until the host injects a language. */
public class Language {
    /**
     * Minecraft starts with its bundled en_us, not empty.
     */
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> translations;

    public Language(Map<String, String> translations) {
        this.translations = new HashMap<>(translations);
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key, String fallback) {
        return translations.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return translations.containsKey(key);
    }
}
