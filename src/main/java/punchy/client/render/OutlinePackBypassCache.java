/*
 * Answers whether any selected resource pack's id contains "enchantment" together with "outline"
 * or "glow". The first isActive call runs detection and caches the result. After that, only
 * refresh re-runs it, so isActive keeps returning the cached value until refresh is called. Both
 * flags are volatile, so threads see the latest written values.
 */
package punchy.client.render;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Caches whether an enchantment outline or glow resource pack is selected.
 */
public final class OutlinePackBypassCache {
    private static volatile boolean active;
    private static volatile boolean initialized;

    private OutlinePackBypassCache() {
    }

    public static boolean isActive() {
        if (!initialized) {
            refresh();
        }
        return active;
    }

    public static void refresh() {
        active = detect();
        // The flag is written after the result. A thread that sees initialized as true therefore
        // also sees the matching active value.
        initialized = true;
    }

    private static boolean detect() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return false;
        }

        try {
            PackRepository repository = client.getResourcePackRepository();
            if (repository == null) {
                return false;
            }

            for (String packId : repository.getSelectedIds()) {
                if (packId == null || packId.isBlank()) {
                    continue;
                }

                // Locale.ROOT keeps lowercasing independent of the user's locale, so
                // "Enchantment_Glow" becomes "enchantment_glow" and matches.
                String normalized = packId.toLowerCase(Locale.ROOT);
                boolean isOutlines = normalized.contains("enchantment") && normalized.contains("outline");
                boolean isGlows = normalized.contains("enchantment") && normalized.contains("glow");

                if (isOutlines || isGlows) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            // Any failure while reading the pack list is treated as no matching pack.
            return false;
        }

        return false;
    }
}
