// Stand-in for Minecraft 26.1 (net.minecraft.client.resources.language.I18n): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

/** Translations of the loaded language (see LanguageManager). */
public final class I18n {
    public static String get(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key, key);
        try {
            return args.length == 0 ? pattern : String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
