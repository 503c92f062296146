// Stand-in for Minecraft 26.1 (net.minecraft.world.level.biome.Biomes): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Biome keys, and the entries and tags a level's biome registry starts with. */
public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> FOREST = key("forest");
    public static final ResourceKey<Biome> DESERT = key("desert");
    public static final ResourceKey<Biome> SNOWY_PLAINS = key("snowy_plains");
    public static final ResourceKey<Biome> SWAMP = key("swamp");
    public static final ResourceKey<Biome> MANGROVE_SWAMP = key("mangrove_swamp");
    public static final ResourceKey<Biome> JUNGLE = key("jungle");
    public static final ResourceKey<Biome> BEACH = key("beach");
    public static final ResourceKey<Biome> RIVER = key("river");
    public static final ResourceKey<Biome> OCEAN = key("ocean");
    public static final ResourceKey<Biome> DEEP_OCEAN = key("deep_ocean");
    public static final ResourceKey<Biome> NETHER_WASTES = key("nether_wastes");

    private Biomes() {
    }

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
    }

    public static void bootstrap(Registry<Biome> registry) {
        Biome plains = add(registry, PLAINS, 0.8F, true);
        Biome forest = add(registry, FOREST, 0.7F, true);
        Biome desert = add(registry, DESERT, 2.0F, false);
        Biome snowy = add(registry, SNOWY_PLAINS, 0.0F, true);
        Biome swamp = add(registry, SWAMP, 0.8F, true);
        Biome mangrove = add(registry, MANGROVE_SWAMP, 0.8F, true);
        Biome jungle = add(registry, JUNGLE, 0.95F, true);
        Biome beach = add(registry, BEACH, 0.8F, true);
        Biome river = add(registry, RIVER, 0.5F, true);
        Biome ocean = add(registry, OCEAN, 0.5F, true);
        Biome deepOcean = add(registry, DEEP_OCEAN, 0.5F, true);
        Biome nether = add(registry, NETHER_WASTES, 2.0F, false);
        tag(registry, "is_overworld", plains, forest, desert, snowy, swamp, mangrove, jungle, beach, river, ocean, deepOcean);
        tag(registry, "is_nether", nether);
        tag(registry, "is_ocean", ocean, deepOcean);
        tag(registry, "is_deep_ocean", deepOcean);
        tag(registry, "is_river", river);
        tag(registry, "is_beach", beach);
        tag(registry, "is_forest", forest);
        tag(registry, "is_jungle", jungle);
    }

    private static Biome add(Registry<Biome> registry, ResourceKey<Biome> key, float temperature, boolean rain) {
        return Registry.register(registry, key.identifier(), new Biome(temperature, rain));
    }

    private static void tag(Registry<Biome> registry, String name, Biome... biomes) {
        registry.bindTag(TagKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name)), List.of(biomes));
    }
}
