// Stand-in for Minecraft 26.1 (net.minecraft.world.level.block.Blocks): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

/** The blocks the stand-in world knows, registered by id, with their vanilla tags. */
public final class Blocks {
    public static final Block AIR = register("air", Properties.of().air());
    public static final Block STONE = register("stone", Properties.of().strength(1.5F).requiresCorrectToolForDrops());
    public static final Block GRASS_BLOCK = register("grass_block", Properties.of().strength(0.6F).bonemealable());
    public static final Block MUD = register("mud", Properties.of().strength(0.5F));
    public static final Block PACKED_MUD = register("packed_mud", Properties.of().strength(1.0F));
    public static final Block MUD_BRICKS = register("mud_bricks", Properties.of().strength(1.5F).requiresCorrectToolForDrops());
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", Properties.of().strength(0.7F));
    public static final Block LADDER = register("ladder", Properties.of().strength(0.4F).noCollision()
            .state(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH).state(BlockStateProperties.WATERLOGGED, false));
    /**
     * Chest gets only the facing and waterlogged properties here. Vanilla's chest also has a type
     * property for single chests and the two halves of a double chest.
     */
    public static final Block CHEST = register("chest", Properties.of().strength(2.5F).opensMenu()
            .state(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH).state(BlockStateProperties.WATERLOGGED, false));
    public static final Block WATER = register("water", Properties.of().strength(100.0F).liquid(Fluids.WATER));
    public static final Block LAVA = register("lava", Properties.of().strength(100.0F).liquid(Fluids.LAVA));

    static {
        // These tags hold only the listed blocks and are bound when the class loads. Vanilla fills
        // block tags from data packs, and they contain many more blocks.
        tag("climbable", LADDER);
        tag("mineable/pickaxe", STONE, MUD_BRICKS, PACKED_MUD);
        tag("mineable/axe", LADDER, CHEST);
        tag("mineable/shovel", GRASS_BLOCK, MUD, MUDDY_MANGROVE_ROOTS);
    }

    private static Block register(String name, Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), new Block(properties));
    }

    private static void tag(String name, Block... blocks) {
        BuiltInRegistries.BLOCK.bindTag(TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)), List.of(blocks));
    }
}
