// Stand-in for Minecraft 26.1 (net.minecraft.util.FormattedCharSequence): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** A styled sequence of code points, fed to a sink in order. */
@FunctionalInterface
public interface FormattedCharSequence {
    /** Feeds each code point; stops and returns false when the sink does. */
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}
