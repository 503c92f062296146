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
    public static final Block DIRT = register("dirt", Properties.of().strength(0.5F));
    public static final Block GRASS_BLOCK = register("grass_block", Properties.of().strength(0.6F).bonemealable().state(BlockStateProperties.SNOWY, false));
    public static final Block DIRT_PATH = register("dirt_path", Properties.of().strength(0.65F));
    public static final Block FARMLAND = register("farmland", Properties.of().strength(0.6F));
    public static final Block MUD = register("mud", Properties.of().strength(0.5F));
    public static final Block PACKED_MUD = register("packed_mud", Properties.of().strength(1.0F));
    public static final Block MUD_BRICKS = register("mud_bricks", Properties.of().strength(1.5F).requiresCorrectToolForDrops());
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", Properties.of().strength(0.7F).state(BlockStateProperties.AXIS, Direction.Axis.Y));
    public static final Block OAK_LOG = register("oak_log", Properties.of().strength(2.0F).state(BlockStateProperties.AXIS, Direction.Axis.Y));
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", Properties.of().strength(2.0F).state(BlockStateProperties.AXIS, Direction.Axis.Y));
    public static final Block OAK_PLANKS = register("oak_planks", Properties.of().strength(2.0F));
    public static final Block OAK_SAPLING = register("oak_sapling", Properties.of().strength(0.0F).noCollision().bonemealable());
    public static final Block SHORT_GRASS = register("short_grass", Properties.of().strength(0.0F).noCollision().replaceable().bonemealable());
    public static final Block LADDER = register("ladder", Properties.of().strength(0.4F).noCollision()
            .state(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH).state(BlockStateProperties.WATERLOGGED, false));
    public static final Block VINE = register("vine", Properties.of().strength(0.2F).noCollision().replaceable());
    public static final Block TORCH = register("torch", Properties.of().strength(0.0F).noCollision());
    public static final Block CHEST = register("chest", Properties.of().strength(2.5F).opensMenu()
            .state(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH).state(BlockStateProperties.WATERLOGGED, false));
    public static final Block CRAFTING_TABLE = register("crafting_table", Properties.of().strength(2.5F).opensMenu());
    public static final Block FURNACE = register("furnace", Properties.of().strength(3.5F).requiresCorrectToolForDrops().opensMenu()
            .state(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH).state(BlockStateProperties.LIT, false));
    public static final Block OAK_DOOR = register("oak_door", Properties.of().strength(3.0F)
            .state(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH).state(BlockStateProperties.OPEN, false));
    public static final Block WATER = register("water", Properties.of().strength(100.0F).liquid(Fluids.WATER));
    public static final Block LAVA = register("lava", Properties.of().strength(100.0F).liquid(Fluids.LAVA));

    static {
        tag("climbable", LADDER, VINE);
        tag("logs", OAK_LOG, STRIPPED_OAK_LOG);
        tag("dirt", DIRT, GRASS_BLOCK, MUD, MUDDY_MANGROVE_ROOTS);
        tag("mineable/pickaxe", STONE, MUD_BRICKS, PACKED_MUD, FURNACE);
        tag("mineable/axe", OAK_LOG, STRIPPED_OAK_LOG, OAK_PLANKS, LADDER, CHEST, CRAFTING_TABLE, OAK_DOOR);
        tag("mineable/shovel", DIRT, GRASS_BLOCK, DIRT_PATH, FARMLAND, MUD, MUDDY_MANGROVE_ROOTS);
    }

    private Blocks() {
    }

    private static Block register(String name, Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), new Block(properties));
    }

    private static void tag(String name, Block... blocks) {
        BuiltInRegistries.BLOCK.bindTag(TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)), List.of(blocks));
    }
}
