// Stand-in for Minecraft 26.1 (net.minecraft.util.FormattedCharSink): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives the code points of a FormattedCharSequence. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
