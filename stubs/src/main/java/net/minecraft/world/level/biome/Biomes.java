// Stand-in for Minecraft 26.1 (net.minecraft.world.level.biome.Biomes): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** The biome key and the entry and tag a level's biome registry starts with: the stand-in world is all plains. */
public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("plains"));

    public static void bootstrap(Registry<Biome> registry) {
        Biome plains = Registry.register(registry, PLAINS.identifier(), new Biome(true));
        registry.bindTag(TagKey.create(Registries.BIOME, Identifier.withDefaultNamespace("is_overworld")), List.of(plains));
    }
}
