/*
 * Moves the creature part of a creature bucket's item model into its own render layer so
 * AxolotlBucketRenderer draws it, not the plain quads. apply first checks two things: the stack
 * must be one of six creature buckets, and its item definition must come from a non-vanilla
 * resource pack. That pack answer is cached per item id and dropped on resource reload or when the
 * client's ResourceManager instance changes. apply then scans the render state's active layers,
 * pulls out quads whose sprite path passes a texture test, and takes a snapshot of each source
 * layer's settings. Only after every layer is scanned does it add one new special-model layer per
 * source layer that gave up creature quads.
 */
package punchy.client.render;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Vector3fc;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;

public final class CreatureBucketAnimator {

    /**
     * Maps an item id to whether any non-vanilla pack supplies that item's definition. False
     * answers are stored too, so each id queries the ResourceManager once per manager. Every read
     * and write of this map and of cachedResourceManager happens while holding this map's monitor.
     */
    private static final Map<Identifier, Boolean> RESOURCE_PACK_ITEM_DEFINITION_CACHE = new HashMap<>();
    /**
     * The ResourceManager the current cache entries were computed against; a different instance
     * clears the cache on the next lookup.
     */
    private static ResourceManager cachedResourceManager;

    private CreatureBucketAnimator() {
    }

    /**
     * Clears every cached answer and records the new manager under the same lock, so lookups after
     * a reload query the packs again instead of reusing results from the old pack list.
     */
    public static void onResourceReload(ResourceManager resourceManager) {
        synchronized (RESOURCE_PACK_ITEM_DEFINITION_CACHE) {
            RESOURCE_PACK_ITEM_DEFINITION_CACHE.clear();
            cachedResourceManager = resourceManager;
        }
    }

    /**
     * Called with a render state already filled for the stack; it does nothing unless
     * shouldAnimate passes and the state has at least one active layer. hand and displayContext
     * pass unchanged into each new layer's renderer data, and hand also selects the off-hand
     * tuning profile.
     */
    public static void apply(ItemStack stack, ItemStackRenderState renderState, InteractionHand hand,
                             ItemDisplayContext displayContext) {
        if (!shouldAnimate(stack) || renderState == null) {
            return;
        }
        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) (Object) renderState;
        int layerCount = accessor.punchy$getActiveLayerCount();
        if (layerCount <= 0) {
            return;
        }

        ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
        if (layers == null) {
            return;
        }

        List<ExtractedLayer> extracted = new ArrayList<>();
        // Bounded by both the active count and the array length, so a backing array shorter than
        // the count is never overrun; null layers and layers with no quads are skipped.
        for (int i = 0; i < layerCount && i < layers.length; i++) {
            ItemStackRenderState.LayerRenderState layer = layers[i];
            if (layer == null) {
                continue;
            }
            List<BakedQuad> quads = layer.prepareQuadList();
            if (quads.isEmpty()) {
                continue;
            }

            List<BakedQuad> creatureQuads = new ArrayList<>();
            // An explicit iterator lets a matching quad be removed from the list prepareQuadList
            // returned during the scan; each removed quad is kept in creatureQuads, so it is
            // moved, not dropped.
            for (Iterator<BakedQuad> iterator = quads.iterator(); iterator.hasNext(); ) {
                BakedQuad quad = iterator.next();
                if (quad == null) {
                    continue;
                }
                // Quads with no material info or no sprite cannot be classified and stay in the
                // original layer.
                TextureAtlasSprite sprite = quad.materialInfo() == null ? null : quad.materialInfo().sprite();
                if (sprite == null) {
                    continue;
                }
                if (isCreatureTexture(stack, sprite.contents().name())) {
                    creatureQuads.add(quad);
                    iterator.remove();
                }
            }

            // A layer with no creature quads adds nothing, and its settings are never read.
            if (creatureQuads.isEmpty()) {
                continue;
            }

            ItemStackRenderStateLayerAccessor layerAccessor = (ItemStackRenderStateLayerAccessor) (Object) layer;
            ItemStackRenderState.FoilType foilType = layerAccessor.punchy$getFoilType();
            ItemTransform transform = layerAccessor.punchy$getItemTransform();
            IntList tintLayers = layerAccessor.punchy$getTintLayers();
            // The tint list becomes a plain array, and an empty one when the list is null or
            // empty, so later code can test its length without null checks; fastutil's toIntArray
            // returns a new array.
            int[] tintCopy = tintLayers == null || tintLayers.isEmpty()
                    ? new int[0]
                    : tintLayers.toIntArray();
            Material.Baked particleMaterial = layerAccessor.punchy$getParticleMaterial();
            Supplier<Vector3fc[]> extents = layerAccessor.punchy$getExtents();
            boolean usesBlockLight = layerAccessor.punchy$usesBlockLight();

            // Physics defaults to on. It is turned off only when the resolved tuning profile has
            // physics settings with an explicit enableCreaturePhysics value.
            boolean enablePhysics = true;
            VanillaFirstPersonItemLayer.ToolKind kind =
                    ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.CREATURE_BUCKET);
            ToolTuning.Profile profile = ToolTuning.resolveProfile(stack, kind, hand == InteractionHand.OFF_HAND);
            ToolTuning.PhysicsSettings settings = profile != null ? profile.physicsSettings : null;
            if (settings != null && settings.enableCreaturePhysics != null) {
                enablePhysics = settings.enableCreaturePhysics;
            }

            extracted.add(new ExtractedLayer(creatureQuads, foilType, transform, tintCopy, particleMaterial, extents,
                    usesBlockLight, enablePhysics));
        }

        // Nothing matched in any layer, so no quads were removed and the render state is left as
        // it was.
        if (extracted.isEmpty()) {
            return;
        }

        // New layers are added only after the scan, so layerCount still counts only the original
        // layers and the loop above never visits layers made here. Each new layer copies the
        // source layer's foil, transform, block-light flag and tints; particle material and
        // extents are copied only when non-null.
        for (ExtractedLayer entry : extracted) {
            ItemStackRenderState.LayerRenderState target = renderState.newLayer();
            target.setFoilType(entry.foilType());
            target.setItemTransform(entry.transform());
            target.setUsesBlockLight(entry.usesBlockLight());
            if (entry.particleMaterial() != null) {
                target.setParticleMaterial(entry.particleMaterial());
            }
            if (entry.extents() != null) {
                target.setExtents(entry.extents());
            }
            int[] tint = entry.tintLayers();
            if (tint.length > 0) {
                IntList dst = target.tintLayers();
                for (int value : tint) {
                    dst.add(value);
                }
            }
            // The extracted quads, tint array, foil and physics flag go to AxolotlBucketRenderer
            // as LayerData, so this layer is drawn through the special model path.
            target.setupSpecialModel(
                    AxolotlBucketRenderer.INSTANCE,
                    new AxolotlBucketRenderer.LayerData(hand, displayContext, entry.foilType(), tint, entry.quads(),
                            entry.enablePhysics()));
        }
    }

    /**
     * Checks run cheapest first: empty stacks and items that are not creature buckets return
     * before the synchronized resource-pack lookup.
     */
    private static boolean shouldAnimate(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (!isCreatureBucket(stack)) {
            return false;
        }
        return isResourcePackItemDefinition(stack);
    }

    private static boolean isResourcePackItemDefinition(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getResourceManager() == null || stack == null || stack.isEmpty()) {
            return false;
        }
        ResourceManager resourceManager = mc.getResourceManager();
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) {
            return false;
        }

        synchronized (RESOURCE_PACK_ITEM_DEFINITION_CACHE) {
            // The manager comparison sits inside the lock, so the clear and the new manager
            // assignment are never seen apart by another thread.
            if (cachedResourceManager != resourceManager) {
                RESOURCE_PACK_ITEM_DEFINITION_CACHE.clear();
                cachedResourceManager = resourceManager;
            }
            Boolean cached = RESOURCE_PACK_ITEM_DEFINITION_CACHE.get(itemId);
            if (cached != null) {
                return cached;
            }

            // Builds the item definition path in the item's own namespace; for
            // minecraft:axolotl_bucket it looks up minecraft:items/axolotl_bucket.json.
            Identifier defId = Identifier.fromNamespaceAndPath(
                    itemId.getNamespace(),
                    "items/" + itemId.getPath() + ".json");
            // The answer is true as soon as one entry in the resource stack has a non-null source
            // pack id other than "vanilla". A definition supplied only by the vanilla pack
            // therefore means no animation.
            var resources = resourceManager.getResourceStack(defId);
            boolean hasNonVanillaDefinition = false;
            if (resources != null) {
                for (Resource resource : resources) {
                    if (resource == null) {
                        continue;
                    }
                    String packId = resource.sourcePackId();
                    if (packId != null && !"vanilla".equals(packId)) {
                        hasNonVanillaDefinition = true;
                        break;
                    }
                }
            }
            RESOURCE_PACK_ITEM_DEFINITION_CACHE.put(itemId, hasNonVanillaDefinition);
            return hasNonVanillaDefinition;
        }
    }

    /**
     * Sorts a sprite by its lowercase path. Paths outside item/ or that contain water are
     * rejected, and a path naming a bucket also needs a creature token. Any other item/ path
     * passes if it has a token or the stack is a creature bucket. Example: item/axolotl_bucket
     * passes via axolotl, item/bucket fails for lack of a token, item/water_overlay fails on
     * water.
     */
    private static boolean isCreatureTexture(ItemStack stack, Identifier name) {
        if (name == null) {
            return false;
        }
        String path = name.getPath();
        if (path == null) {
            return false;
        }
        String normalized = path.toLowerCase(Locale.ROOT);
        if (!normalized.startsWith("item/")) {
            return false;
        }
        if (normalized.contains("_water") || normalized.contains("water")) {
            return false;
        }
        boolean hasCreatureToken = normalized.contains("axolotl")
                || normalized.contains("axo")
                || normalized.contains("tropical_fish")
                || normalized.contains("tropical")
                || normalized.contains("pufferfish")
                || normalized.contains("puffer")
                || normalized.contains("cod")
                || normalized.contains("salmon")
                || normalized.contains("tadpole");
        if (normalized.contains("bucket")) {
            return hasCreatureToken;
        }
        // "balde" follows the same rule as "bucket": found without a creature token, it rejects
        // the sprite.
        if (normalized.contains("balde") || normalized.contains("baldes")) {
            return hasCreatureToken;
        }
        if (hasCreatureToken) {
            return true;
        }
        // Reached only for item/ paths with no water, bucket, balde or creature token. When called
        // from apply, the stack has already passed isCreatureBucket, so such sprites count as
        // creature quads.
        return stack != null && isCreatureBucket(stack);
    }

    /**
     * True only for the six creature bucket items listed; any other item returns false.
     */
    private static boolean isCreatureBucket(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        return stack.is(Items.AXOLOTL_BUCKET)
                || stack.is(Items.TROPICAL_FISH_BUCKET)
                || stack.is(Items.PUFFERFISH_BUCKET)
                || stack.is(Items.COD_BUCKET)
                || stack.is(Items.SALMON_BUCKET)
                || stack.is(Items.TADPOLE_BUCKET);
    }

    /**
     * A snapshot of one source layer's settings plus the quads taken from it, held until all
     * layers are scanned; tintLayers is never null.
     */
    private record ExtractedLayer(List<BakedQuad> quads,
                                  ItemStackRenderState.FoilType foilType,
                                  ItemTransform transform,
                                  int[] tintLayers,
                                  Material.Baked particleMaterial,
                                  Supplier<Vector3fc[]> extents,
                                  boolean usesBlockLight,
                                  boolean enablePhysics) {
    }
}
