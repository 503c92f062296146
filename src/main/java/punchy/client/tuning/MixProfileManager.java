package punchy.client.tuning;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import punchy.config.PunchyConfig;

/**
 * The active mix profile: the Mix Packs choices kept in the settings ({@link PunchyConfig.Data#animationPackSelections},
 * {@link PunchyConfig.Data#animationPackTypeSelections}, {@link PunchyConfig.Data#mixSpecificForceOverride}).
 */
public final class MixProfileManager {
    private MixProfileManager() {
    }

    /**
     * Runs after each settings load, before the animations load: makes sure the three choice maps exist and
     * hold trimmed, lower-case option ids (blank ones dropped). The settings file is rewritten only on a change.
     */
    public static void restoreActiveProfileForStartup() {
        PunchyConfig.Data data = PunchyConfig.snapshot();
        Map<String, String> clips = normalized(data.animationPackSelections);
        Map<String, String> types = normalized(data.animationPackTypeSelections);
        Map<String, String> items = normalized(data.mixSpecificForceOverride);
        if (clips.equals(data.animationPackSelections) && types.equals(data.animationPackTypeSelections)
                && items.equals(data.mixSpecificForceOverride)) {
            return;
        }
        data.animationPackSelections = clips;
        data.animationPackTypeSelections = types;
        data.mixSpecificForceOverride = items;
        PunchyConfig.applyAndSave(data);
    }

    private static Map<String, String> normalized(Map<String, String> selections) {
        Map<String, String> out = new LinkedHashMap<>();
        if (selections != null) {
            selections.forEach((key, option) -> {
                if (key != null && option != null && !option.isBlank()) {
                    out.put(key, option.trim().toLowerCase(Locale.ROOT));
                }
            });
        }
        return out;
    }
}
