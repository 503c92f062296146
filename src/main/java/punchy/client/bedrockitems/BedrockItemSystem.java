/*
 * Picks and renders data-driven Bedrock-style models for held item stacks, using definitions
 * loaded on each resource reload. A reload clears the selector cache, reloads the definitions and
 * pre-parses each one's item list. Per-stack queries then match item ids or "#tag" selectors,
 * apply the custom-name rules and pick a render-state variant before handing off to
 * BedrockItemRenderer. The single instance owns the definition list and two physics state machines
 * that tick advances, while a static per-arm map lets render code publish and read a physics delta
 * matrix. The reload, tick, render and query methods return early when resource pack model parts
 * are disabled in config.
 */
package punchy.client.bedrockitems;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.mixin.client.accessor.PlayerFishingAccessor;

public final class BedrockItemSystem {
    // Identity-keyed: each definition's item list instance maps to its parsed selectors; cleared on resource reload.
    private static final Map<List<String>, List<ItemSelector>> ITEM_SELECTOR_CACHE = new IdentityHashMap<>();

    /**
     * Holds either an item id or an item tag; the two factories set exactly one of them, and
     * matchesItemList tests tagKey first and the id otherwise.
     */
    private static final class ItemSelector {
        private final Identifier itemId;
        private final TagKey<Item> tagKey;

        private ItemSelector(final Identifier itemId, final TagKey<Item> tagKey) {
            this.itemId = itemId;
            this.tagKey = tagKey;
        }

        private static ItemSelector forItem(final Identifier itemId) {
            return new ItemSelector(itemId, null);
        }

        private static ItemSelector forTag(final TagKey<Item> tagKey) {
            return new ItemSelector(null, tagKey);
        }
    }

    private static final BedrockItemSystem INSTANCE = new BedrockItemSystem();
    /** Per-HumanoidArm physics delta matrix. */
    private static final EnumMap<HumanoidArm, Matrix4f> CURRENT_PHYSICS_DELTA = new EnumMap<>(HumanoidArm.class);
    /**
     * Order matters: resolveDefinition returns the first matching definition without a custom
     * name, so earlier entries win among unnamed matches.
     */
    private final List<BedrockItemDefinition> definitions = new ArrayList<>();
    /**
     * Both physics machines are advanced once per tick and sampled at render time through the
     * package-private pose getters.
     */
    private final BedrockAxolPhysicsStateMachine axolPhysicsState = new BedrockAxolPhysicsStateMachine();
    private final BedrockPufferPhysicsStateMachine pufferPhysicsState = new BedrockPufferPhysicsStateMachine();

    private BedrockItemSystem() {
    }

    public static BedrockItemSystem get() {
        return INSTANCE;
    }

    /**
     * Publish (or clear, when delta is null) a copy of the physics-chained hand matrix for this arm.
     */
    public static void setCurrentPhysicsDelta(final HumanoidArm arm, final Matrix4f delta) {
        // A null arm is ignored rather than used as a map key.
        if (arm == null) return;
        if (delta == null) {
            CURRENT_PHYSICS_DELTA.remove(arm);
        } else {
            // Stores a copy, so later changes by the caller to its own matrix do not alter the
            // published value.
            CURRENT_PHYSICS_DELTA.put(arm, new Matrix4f(delta));
        }
    }

    public static Matrix4f getCurrentPhysicsDelta(final HumanoidArm arm) {
        if (arm == null) return null;
        final Matrix4f stored = CURRENT_PHYSICS_DELTA.get(arm);
        // Returns a fresh copy each time, so callers may mutate it freely; null means nothing is
        // published for this arm.
        return stored == null ? null : new Matrix4f(stored);
    }

    public static void clearCurrentPhysicsDelta(final HumanoidArm arm) {
        if (arm != null) CURRENT_PHYSICS_DELTA.remove(arm);
    }

    public void onResourceReload(final ResourceManager manager) {
        // The cache is cleared before the config check, so entries keyed on the old item lists are
        // dropped even when model parts are disabled.
        ITEM_SELECTOR_CACHE.clear();
        if (PunchyConfig.disableResourcePackModelParts()) return;
        this.definitions.clear();
        this.definitions.addAll(BedrockItemDefinition.loadAll(manager));
        for (final BedrockItemDefinition def : this.definitions) {
            // Warms the cache for this definition's item list, so matching during rendering does
            // not parse strings.
            selectorsFor(def.getItems());
            def.loadResources(manager);
        }
    }

    public void tick(final Minecraft client) {
        if (PunchyConfig.disableResourcePackModelParts()) return;
        // Update order: item animation overrides, then the Bedrock animation manager, then the
        // axol and puffer physics.
        PunchyAnimationManager.updateItemOverrides(client);
        BedrockItemAnimationManager.tick(client);
        this.axolPhysicsState.tick(client);
        this.pufferPhysicsState.tick(client);
    }


    BedrockAxolPhysicsStateMachine.FeedbackPose getAxolPhysicsPose(final HumanoidArm arm, final float partialTicks) {
        return this.axolPhysicsState.getPose(arm, partialTicks);
    }


    BedrockPufferPhysicsStateMachine.FeedbackPose getPufferPhysicsPose(final HumanoidArm arm, final float partialTicks) {
        return this.pufferPhysicsState.getPose(arm, partialTicks);
    }

    /**
     * Returns false when nothing was handled here: feature disabled, empty stack, missing player
     * or arm, a name-blocked stack or no matching definition; otherwise it returns the renderer's
     * result.
     */
    public boolean tryRenderItem(final ItemStack stack, final LocalPlayer player, final HumanoidArm arm, final PoseStack poseStack, final SubmitNodeCollector buffer, final int packedLight, final float partialTicks, final boolean applyDisplay) {
        if (PunchyConfig.disableResourcePackModelParts()) return false;
        if (stack != null && !stack.isEmpty() && player != null && arm != null) {
            if (isBlockedByCustomName(stack)) return false;
            BedrockItemDefinition def = resolveDefinition(stack);
            if (def == null) return false;
            // The state is "fishing_rod_cast", "using" or null, and the definition picks the
            // matching variant for it.
            def = def.resolveStateVariant(resolveRenderState(stack, player, arm));
            return BedrockItemRenderer.render(def, stack, player, arm, poseStack, buffer, packedLight, partialTicks, applyDisplay);
        } else {
            return false;
        }
    }

    /**
     * True only when the resolved definition has a model-parts animation entry of an eat or drink
     * type.
     */
    public boolean hasConsumeModelPartsAnimation(final ItemStack stack) {
        if (PunchyConfig.disableResourcePackModelParts()) return false;
        if (stack != null && !stack.isEmpty()) {
            if (isBlockedByCustomName(stack)) return false;
            BedrockItemDefinition def = this.resolveDefinition(stack);
            if (def == null) return false;
            List<PunchyTuningConfig.CustomAnimationEntry> entries = def.getModelPartsAnimation();
            if (entries != null && !entries.isEmpty()) {
                for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
                    if (entry != null && entry.type != null && !entry.type.isBlank()) {
                        // Normalizing lets "use_drink", "Use-Drink" and "USE DRINK" all compare
                        // equal to "usedrink".
                        String type = normalizeAnimationType(entry.type);
                        if ("usedrink".equals(type) || "useeat".equals(type)) return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same scan as the consume check, but it accepts the item-use, bow, crossbow, spear-charge and
     * shield animation types.
     */
    public boolean hasUseModelPartsAnimation(final ItemStack stack) {
        if (PunchyConfig.disableResourcePackModelParts()) return false;
        if (stack != null && !stack.isEmpty()) {
            if (isBlockedByCustomName(stack)) return false;
            BedrockItemDefinition def = this.resolveDefinition(stack);
            if (def == null) return false;
            List<PunchyTuningConfig.CustomAnimationEntry> entries = def.getModelPartsAnimation();
            if (entries != null && !entries.isEmpty()) {
                for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
                    if (entry != null && entry.type != null && !entry.type.isBlank()) {
                        String type = normalizeAnimationType(entry.type);
                        if ("useitem".equals(type) || "usebow".equals(type) || "usebowshot".equals(type) || "usecrossbow".equals(type) || "usecrossbowshot".equals(type) || "spearcharge".equals(type) || "useshield".equals(type)) return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Checks the definition's own flag first, then parses per-stack bone physics from ToolTuning;
     * this second path runs even when no definition matched.
     */
    public boolean hasSlimeBonePhysics(final ItemStack stack) {
        if (PunchyConfig.disableResourcePackModelParts()) return false;
        if (stack != null && !stack.isEmpty() && !isBlockedByCustomName(stack)) {
            BedrockItemDefinition def = resolveDefinition(stack);
            if (def != null && def.hasSlimeBonePhysics()) return true;
            Map<String, BedrockItemDefinition.BonePhysicsSpec> specific = BedrockItemDefinition.parseBonePhysics(ToolTuning.getSpecificBonePhysics(stack));
            if (specific.isEmpty()) return false;
            for (BedrockItemDefinition.BonePhysicsSpec spec : specific.values()) {
                if (spec != null && spec.enableSlimePhysics()) return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Example: A is unnamed and B is named, and both list the same sword. A stack named to match B
     * returns B; an unnamed sword returns null, not A, because a named definition matched the
     * item. A alone would be returned.
     */
    BedrockItemDefinition resolveDefinition(final ItemStack stack) {
        if (stack != null && !stack.isEmpty()) {
            BedrockItemDefinition fallback = null;
            boolean hasNamedMatch = false;
            for (BedrockItemDefinition def : this.definitions) {
                if (def == null || !matchesItemList(stack, def.getItems())) continue;

                if (def.hasCustomName()) {
                    hasNamedMatch = true;
                    if (def.matchesCustomName(stack)) {
                        return def;
                    }
                    continue;
                }

                if (fallback == null) {
                    fallback = def;
                }
            }
            if (hasNamedMatch) {
                return null;
            }
            return fallback;
        } else {
            return null;
        }
    }

    public boolean hasUseStateModel(final ItemStack stack) {
        // Resolves the definition only to see whether it has a "using" state model.
        if (PunchyConfig.disableResourcePackModelParts() || stack == null || stack.isEmpty() || isBlockedByCustomName(stack)) return false;
        BedrockItemDefinition def = resolveDefinition(stack);
        return def != null && def.hasStateModel("using");
    }

    /**
     * Fishing wins over item use: if a hook is out and this arm holds an equal stack, the cast
     * state is returned even while an item is in use.
     */
    private static String resolveRenderState(final ItemStack stack, final LocalPlayer player, final HumanoidArm arm) {
        if (player == null || arm == null || stack == null || stack.isEmpty()) return null;

        if (((PlayerFishingAccessor)player).punchy$getFishing() != null) {
            ItemStack held = player.getItemHeldByArm(arm);
            // Equal item and components are required, so a fishing rod in the other hand does not
            // switch this arm's stack to the cast state.
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) return "fishing_rod_cast";
        }

        if (player.isUsingItem()
                && armMatchesHand(player, arm, player.getUsedItemHand())
                && ItemStack.isSameItemSameComponents(player.getUseItem(), stack)) {
            return "using";
        }
        return null;
    }

    /**
     * Maps a hand to an arm through the player's main arm: for a left-handed player MAIN_HAND is
     * LEFT, and OFF_HAND is whichever arm is not main.
     */
    private static boolean armMatchesHand(final LocalPlayer player, final HumanoidArm arm, final InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND) {
            return arm == player.getMainArm();
        }
        if (hand == InteractionHand.OFF_HAND) {
            return arm != player.getMainArm();
        }
        // Reached only for a null hand.
        return false;
    }

    /**
     * False for empty stacks or empty lists; otherwise true as soon as one selector matches, by
     * tag membership or by an equal registry key.
     */
    static boolean matchesItemList(final ItemStack stack, final List<String> items) {
        if (stack == null || stack.isEmpty() || items == null || items.isEmpty()) return false;
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (key == null) return false;
        for (ItemSelector selector : selectorsFor(items)) {
            if (selector.tagKey != null) {
                if (stack.is(selector.tagKey)) {
                    return true;
                }
                continue;
            }
            if (key.equals(selector.itemId)) {
                return true;
            }
        }
        return false;
    }

    // Parses item ids and "#tag" entries once per list instance; the result is cached until the next reload.
    private static List<ItemSelector> selectorsFor(final List<String> items) {
        // The cache is keyed by list identity, so two equal but distinct lists each get their own
        // entry.
        List<ItemSelector> cached = ITEM_SELECTOR_CACHE.get(items);
        if (cached != null) {
            return cached;
        }

        List<ItemSelector> selectors = new ArrayList<>();
        for (String entry : items) {
            if (entry == null || entry.isBlank()) {
                continue;
            }

            String trimmed = entry.trim();
            // "#minecraft:logs" becomes a tag selector for minecraft:logs; entries that fail to
            // parse as ids, tag or not, are dropped without error.
            if (trimmed.startsWith("#")) {
                Identifier tagId = Identifier.tryParse(trimmed.substring(1));
                if (tagId != null) {
                    selectors.add(ItemSelector.forTag(TagKey.create(Registries.ITEM, tagId)));
                }
                continue;
            }

            Identifier parsed = Identifier.tryParse(trimmed);
            if (parsed != null) {
                selectors.add(ItemSelector.forItem(parsed));
            }
        }

        // The unmodifiable copy is shared by all later callers for this list.
        List<ItemSelector> immutable = List.copyOf(selectors);
        ITEM_SELECTOR_CACHE.put(items, immutable);
        return immutable;
    }

    /**
     * True when at least one named definition matches the stack's item but none matches its name;
     * this is the case where resolveDefinition returns null, so callers stop before rendering.
     */
    boolean isBlockedByCustomName(final ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;

        boolean namedExists = false;
        for (BedrockItemDefinition def : this.definitions) {
            if (def == null || !matchesItemList(stack, def.getItems()) || !def.hasCustomName()) continue;

            namedExists = true;
            // A single name match clears the block at once, even if other named definitions for
            // the item do not match.
            if (def.matchesCustomName(stack)) return false;
        }

        return namedExists;
    }

    /**
     * Example: " Use_Drink " becomes "usedrink"; null becomes an empty string, which matches no
     * known type.
     */
    public static String normalizeAnimationType(final String type) {
        if (type == null) return "";
        return type.trim().toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
    }
}
