/*
 * Loads model-parts item definitions from JSON files under punchy/models in every resource
 * namespace and answers which definition a held stack uses. A file's id is its path with the
 * folder and ".json" removed, kept in the file's namespace. resolveItemModelId prefers an
 * "item/<name>_using" model while the player is using that exact stack, and otherwise falls back
 * to "item/<name>". Turning off resource-pack model parts in config empties the map on the next
 * tick or reload.
 */
package punchy.client.modelparts;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

import punchy.client.model.ItemModelDefinition;
import punchy.config.PunchyConfig;

/**
 * Registry of resource-pack model-parts item models from punchy/models/item, with a _using variant while in use.
 */
public final class ModelPartsSystem {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FOLDER = "punchy/models";
    private static final ModelPartsSystem INSTANCE = new ModelPartsSystem();
    /**
     * Parsed definitions by model id, rebuilt from scratch on each resource reload.
     */
    private final Map<Identifier, ItemModelDefinition> models = new HashMap<>();

    private ModelPartsSystem() {
    }

    public static ModelPartsSystem get() {
        return INSTANCE;
    }

    public void tick(Minecraft client) {
        // Drops already loaded models as soon as the config turns them off; turning them back on
        // needs a resource reload to fill the map again.
        if (PunchyConfig.disableResourcePackModelParts() && !models.isEmpty()) {
            models.clear();
        }
    }

    public void onResourceReload(ResourceManager manager) {
        models.clear();
        if (PunchyConfig.disableResourcePackModelParts()) return;
        for (Map.Entry<Identifier, Resource> entry : manager.listResources(FOLDER, id -> id.getPath().endsWith(".json")).entrySet()) {
            Identifier file = entry.getKey();
            String path = file.getPath();
            Identifier modelId = Identifier.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(FOLDER.length() + 1, path.length() - ".json".length()));
            try (InputStreamReader reader = new InputStreamReader(entry.getValue().open(), StandardCharsets.UTF_8)) {
                models.put(modelId, ItemModelDefinition.parse(file.getNamespace(), JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (Exception e) {
                // A file that fails to open, parse or convert is logged and skipped; the rest
                // still load.
                LOGGER.warn("[Punchy] Skipping model-parts model {}", file, e);
            }
        }
    }

    public Identifier resolveItemModelId(ItemStack stack, LocalPlayer player) {
        if (models.isEmpty()) return null;
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        Identifier id = Identifier.fromNamespaceAndPath(itemId.getNamespace(), "item/" + itemId.getPath());
        // Component-aware comparison means only the stack actually being used switches to its
        // "_using" model, and a missing "_using" model falls back to the base one.
        if (player.isUsingItem() && ItemStack.isSameItemSameComponents(player.getUseItem(), stack)) {
            Identifier using = Identifier.fromNamespaceAndPath(id.getNamespace(), id.getPath() + "_using");
            if (models.containsKey(using)) return using;
        }
        // Null means the item has no model-parts model.
        return models.containsKey(id) ? id : null;
    }

    public ItemModelDefinition getItemModel(Identifier id) {
        return models.get(id);
    }
}
