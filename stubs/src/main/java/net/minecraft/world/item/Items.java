// Stand-in for Minecraft 26.1 (net.minecraft.world.item.Items): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item.Properties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/** The items the stand-in knows, registered by id, with their vanilla item tags. */
public final class Items {
    private static final String[] TIERS = {"wooden", "stone", "copper", "iron", "golden", "diamond", "netherite"};
    private static final int[] TIER_DURABILITY = {59, 131, 190, 250, 32, 1561, 2031};
    private static final float[] TIER_SPEED = {2.0F, 4.0F, 5.0F, 6.0F, 12.0F, 8.0F, 9.0F};
    private static final double[] AXE_SPEED = {0.8, 0.8, 0.8, 0.9, 1.0, 1.0, 1.0};
    private static final double[] HOE_SPEED = {1.0, 2.0, 2.0, 3.0, 1.0, 4.0, 4.0};

    public static final Item AIR = register("air", Item::new, new Properties());
    public static final Item STONE = block(Blocks.STONE);

    public static final Item APPLE = register("apple", Item::new, new Properties().food(4));
    public static final Item BREAD = register("bread", Item::new, new Properties().food(5));
    public static final Item GLASS_BOTTLE = register("glass_bottle", Item::new, new Properties());
    public static final Item BUCKET = register("bucket", p -> new BucketItem(Fluids.EMPTY, p), new Properties().stacksTo(16));
    public static final Item WATER_BUCKET = register("water_bucket", p -> new BucketItem(Fluids.WATER, p), new Properties().stacksTo(1));
    public static final Item LAVA_BUCKET = register("lava_bucket", p -> new BucketItem(Fluids.LAVA, p), new Properties().stacksTo(1));
    public static final Item POTION = register("potion", Item::new,
            new Properties().stacksTo(1).use(ItemUseAnimation.DRINK, 32).usingConvertsTo(GLASS_BOTTLE));
    public static final Item AXOLOTL_BUCKET = mobBucket("axolotl_bucket");
    public static final Item COD_BUCKET = mobBucket("cod_bucket");
    public static final Item SALMON_BUCKET = mobBucket("salmon_bucket");
    public static final Item PUFFERFISH_BUCKET = mobBucket("pufferfish_bucket");
    public static final Item TROPICAL_FISH_BUCKET = mobBucket("tropical_fish_bucket");
    public static final Item TADPOLE_BUCKET = mobBucket("tadpole_bucket");

    public static final Item ARROW = register("arrow", Item::new, new Properties());
    public static final Item FIREWORK_ROCKET = register("firework_rocket", Item::new, new Properties());
    public static final Item BOW = register("bow", BowItem::new, new Properties().durability(384));
    public static final Item CROSSBOW = register("crossbow", CrossbowItem::new, new Properties().durability(465));
    public static final Item TRIDENT = register("trident", TridentItem::new, new Properties().durability(250).attackSpeed(1.1));
    public static final Item MACE = register("mace", MaceItem::new, new Properties().durability(500).attackSpeed(0.6));
    public static final Item SHIELD = register("shield", ShieldItem::new, new Properties().durability(336));
    public static final Item FISHING_ROD = register("fishing_rod", FishingRodItem::new, new Properties().durability(64));
    /**
     * Use time and cooldown are fixed at 140 ticks here, while the game takes both from the horn's
     * instrument.
     */
    public static final Item GOAT_HORN = register("goat_horn", Item::new,
            new Properties().stacksTo(1).use(ItemUseAnimation.TOOT_HORN, 140).useCooldown(140));
    public static final Item BONE_MEAL = register("bone_meal", BoneMealItem::new, new Properties());

    public static final Item SNOWBALL = throwable("snowball", 16, 0);
    public static final Item EGG = throwable("egg", 16, 0);
    public static final Item ENDER_PEARL = throwable("ender_pearl", 16, 20);
    public static final Item ENDER_EYE = throwable("ender_eye", 64, 0);
    public static final Item SPLASH_POTION = throwable("splash_potion", 1, 0);
    public static final Item LINGERING_POTION = throwable("lingering_potion", 1, 0);
    public static final Item EXPERIENCE_BOTTLE = throwable("experience_bottle", 64, 0);

    /**
     * Swords get no mining rule, so they mine every block at speed 1, while the game's swords
     * break cobwebs and some plants faster.
     */
    private static final List<Item> SWORDS = tiered("sword", Item::new, i -> 1.6, null);
    private static final List<Item> PICKAXES = tiered("pickaxe", Item::new, i -> 1.2, "mineable/pickaxe");
    private static final List<Item> AXES = tiered("axe", Item::new, i -> AXE_SPEED[i], "mineable/axe");
    private static final List<Item> SHOVELS = tiered("shovel", Item::new, i -> 1.0, "mineable/shovel");
    private static final List<Item> HOES = tiered("hoe", Item::new, i -> HOE_SPEED[i], "mineable/hoe");
    private static final List<Item> SPEARS = tiered("spear", p -> new Item(p.use(ItemUseAnimation.SPEAR, 72000)), i -> 1.0, null);

    static {
        tag("swords", SWORDS);
        tag("pickaxes", PICKAXES);
        tag("axes", AXES);
        tag("shovels", SHOVELS);
        tag("hoes", HOES);
        tag("spears", SPEARS);
        // The game's arrows tag also holds spectral and tipped arrows; here it holds plain arrows
        // only.
        tag("arrows", List.of(ARROW));
    }

    private static Item register(String name, Function<Properties, Item> factory, Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), factory.apply(properties));
    }

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), p -> new BlockItem(block, p), new Properties());
    }

    private static Item mobBucket(String name) {
        return register(name, MobBucketItem::new, new Properties().stacksTo(1));
    }

    private static Item throwable(String name, int stackSize, int cooldown) {
        return register(name, p -> new ThrowableItem(p, cooldown), new Properties().stacksTo(stackSize));
    }

    private static List<Item> tiered(String kind, Function<Properties, Item> factory,
                                     java.util.function.IntToDoubleFunction attackSpeed, String mineable) {
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < TIERS.length; i++) {
            Properties properties = new Properties().durability(TIER_DURABILITY[i]).attackSpeed(attackSpeed.applyAsDouble(i));
            if (mineable != null) {
                // Only the mineable tag is set, not the blocks that the tier is too weak for, so
                // here a wooden pickaxe counts as the correct tool for every pickaxe block, while
                // in the game it cannot harvest iron ore.
                properties.tool(TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(mineable)), TIER_SPEED[i]);
            }
            items.add(register(TIERS[i] + "_" + kind, factory, properties));
        }
        return List.copyOf(items);
    }

    private static void tag(String name, List<Item> items) {
        BuiltInRegistries.ITEM.bindTag(TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)), items);
    }
}
