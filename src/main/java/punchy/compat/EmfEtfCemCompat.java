/*
 * On each resource reload, logs a note when any of three model mods is loaded and the resource
 * manager holds a player CEM model file; which mods are loaded is checked only once.
 */
package punchy.compat;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

import punchy.platform.Services;

/**
 * Entity Model Features, Entity Texture Features and CEM: after each reload, logs when packs replace the player model.
 */
public final class EmfEtfCemCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String[] MOD_IDS = {"entity_model_features", "entity_texture_features", "cem"};
    private static final Identifier PLAYER_MODEL = Identifier.fromNamespaceAndPath("minecraft", "optifine/cem/player.jem");

    /**
     * Null until the first reload, then holds the result of the mod check for every later reload.
     */
    private static Boolean available;

    private EmfEtfCemCompat() {
    }

    public static void onResourceReload(ResourceManager resourceManager) {
        if (available == null) {
            available = false;
            for (String modId : MOD_IDS) {
                // Combined with OR, so any one of the listed mods is enough.
                available |= Services.PLATFORM.isModLoaded(modId);
            }
        }
        if (available && resourceManager.getResource(PLAYER_MODEL).isPresent()) {
            LOGGER.info("[Punchy] A resource pack replaces the player model; Punchy's arm poses apply to its arms");
        }
    }
}
