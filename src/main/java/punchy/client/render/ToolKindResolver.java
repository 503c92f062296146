/*
 * Sorts a held stack into a tool kind. It checks vanilla item tags in a fixed order, then mace and
 * trident classes, then six creature buckets; the first match wins, so an item tagged both as an
 * axe and as a sword resolves to AXE. resolveArmKind maps that result onto the arm layer's enum by
 * constant name.
 */
package punchy.client.render;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.TridentItem;

import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

/**
 * Sorts a held stack into a tool kind (vanilla item tags, mace, trident, creature buckets).
 */
public final class ToolKindResolver {
    /**
     * Tags live in the minecraft namespace, so membership comes from the loaded data packs, not
     * from this code.
     */
    private static final TagKey<Item> AXES = tag("axes");
    private static final TagKey<Item> PICKAXES = tag("pickaxes");
    private static final TagKey<Item> HOES = tag("hoes");
    private static final TagKey<Item> SHOVELS = tag("shovels");
    private static final TagKey<Item> SWORDS = tag("swords");
    private static final TagKey<Item> SPEARS = tag("spears");

    private ToolKindResolver() {
    }

    private static TagKey<Item> tag(String path) {
        return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", path));
    }

    public static VanillaFirstPersonItemLayer.ToolKind resolveItemKind(ItemStack stack,
                                                                       VanillaFirstPersonItemLayer.ToolKind fallback) {
        // Null and empty stacks go straight to the fallback.
        if (stack == null || stack.isEmpty()) return fallback;
        if (stack.is(AXES)) return VanillaFirstPersonItemLayer.ToolKind.AXE;
        if (stack.is(PICKAXES)) return VanillaFirstPersonItemLayer.ToolKind.PICKAXE;
        if (stack.is(HOES)) return VanillaFirstPersonItemLayer.ToolKind.HOE;
        if (stack.is(SHOVELS)) return VanillaFirstPersonItemLayer.ToolKind.SHOVEL;
        if (stack.is(SWORDS)) return VanillaFirstPersonItemLayer.ToolKind.SWORD;
        if (stack.is(SPEARS)) return VanillaFirstPersonItemLayer.ToolKind.SPEAR;
        if (stack.getItem() instanceof MaceItem) return VanillaFirstPersonItemLayer.ToolKind.MACE;
        if (stack.getItem() instanceof TridentItem) return VanillaFirstPersonItemLayer.ToolKind.TRIDENT;
        // Each of the six fish, axolotl and tadpole buckets counts as a creature bucket.
        if (stack.is(Items.AXOLOTL_BUCKET) || stack.is(Items.TROPICAL_FISH_BUCKET) || stack.is(Items.PUFFERFISH_BUCKET)
                || stack.is(Items.COD_BUCKET) || stack.is(Items.SALMON_BUCKET) || stack.is(Items.TADPOLE_BUCKET)) {
            return VanillaFirstPersonItemLayer.ToolKind.CREATURE_BUCKET;
        }
        return fallback;
    }

    public static PlayerArmModelLayer.ToolKind resolveArmKind(ItemStack stack, PlayerArmModelLayer.ToolKind fallback) {
        // Passing null as the fallback makes "no match" detectable here.
        VanillaFirstPersonItemLayer.ToolKind kind = resolveItemKind(stack, null);
        if (kind == null) return fallback;
        try {
            // Conversion is by constant name; a kind with no same-named constant in the arm enum
            // throws IllegalArgumentException and gets the caller's fallback.
            return PlayerArmModelLayer.ToolKind.valueOf(kind.name());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
