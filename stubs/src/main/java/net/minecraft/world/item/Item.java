// Stand-in for Minecraft 26.1 (net.minecraft.world.item.Item): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** An item type: default components, how it is used and held. */
public class Item {
    private final Properties properties;
    private final DataComponentMap components;

    public Item(Properties properties) {
        this.properties = properties;
        this.components = new DataComponentMap(properties.components);
    }

    /** Default components each new stack starts with. */
    public DataComponentMap components() {
        return components;
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return properties.useAnimation;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return properties.useTicks;
    }

    /** Mining speed on the block: the tool's speed on its mineable blocks, else 1. */
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return properties.mineable != null && state.is(properties.mineable) ? properties.miningSpeed : 1.0F;
    }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return properties.mineable != null && state.is(properties.mineable);
    }

    /** Attack speed (attacks per second) with this item in the main hand. */
    public double getAttackSpeed() {
        return properties.attackSpeed;
    }

    /** Food eaten or drink drunk: starts using when the item has a use time (food only when the player can eat). */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (properties.useTicks <= 0 || properties.useAnimation == ItemUseAnimation.NONE) {
            return InteractionResult.PASS;
        }
        if (properties.nutrition > 0 && !player.canEat(false)) {
            return InteractionResult.FAIL;
        }
        if (properties.cooldownTicks > 0) {
            player.getCooldowns().addCooldown(player.getItemInHand(hand), properties.cooldownTicks);
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Use time ran out: food and drinks are consumed, leaving their remainder. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (properties.nutrition <= 0 && properties.useAnimation != ItemUseAnimation.DRINK) {
            return stack;
        }
        boolean creative = entity instanceof Player p && p.getAbilities().instabuild;
        if (entity instanceof Player p && properties.nutrition > 0) {
            p.getFoodData().eat(properties.nutrition);
        }
        if (creative) {
            return stack;
        }
        stack.shrink(1);
        if (properties.remainder == null) {
            return stack;
        }
        ItemStack rest = new ItemStack(properties.remainder);
        if (stack.isEmpty()) {
            return rest;
        }
        if (entity instanceof Player p) {
            p.getInventory().add(rest);
        }
        return stack;
    }

    /** Released before the use time ran out; true when something happened (a shot, a throw). */
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        return false;
    }

    /** Items that act on release rather than when the use time runs out. */
    public boolean useOnRelease(ItemStack stack) {
        return false;
    }

    /** The block the player looks at within reach (4.5 blocks), seeing fluids as the mode asks. */
    protected static BlockHitResult getPlayerPOVHitResult(Level level, Player player, ClipContext.Fluid fluidMode) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(Player.BLOCK_INTERACTION_RANGE));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluidMode, player));
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    /** Item settings. */
    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        ItemUseAnimation useAnimation = ItemUseAnimation.NONE;
        int useTicks;
        int nutrition;
        int cooldownTicks;
        Item remainder;
        double attackSpeed = 4.0;
        TagKey<Block> mineable;
        float miningSpeed = 1.0F;

        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, 64);
        }

        public Properties stacksTo(int max) {
            components.put(DataComponents.MAX_STACK_SIZE, max);
            return this;
        }

        public Properties durability(int maxDamage) {
            components.put(DataComponents.MAX_STACK_SIZE, 1);
            components.put(DataComponents.MAX_DAMAGE, maxDamage);
            components.put(DataComponents.DAMAGE, 0);
            return this;
        }

        /** Held in use with this animation for this many ticks. */
        public Properties use(ItemUseAnimation animation, int ticks) {
            useAnimation = animation;
            useTicks = ticks;
            return this;
        }

        /** Eaten in 32 ticks for this much food. */
        public Properties food(int nutrition) {
            this.nutrition = nutrition;
            return use(ItemUseAnimation.EAT, 32);
        }

        public Properties usingConvertsTo(Item remainder) {
            this.remainder = remainder;
            return this;
        }

        public Properties useCooldown(int ticks) {
            cooldownTicks = ticks;
            return this;
        }

        /** A tool that mines blocks of the tag at this speed (and may harvest those that need a tool). */
        public Properties tool(TagKey<Block> mineable, float speed) {
            this.mineable = mineable;
            this.miningSpeed = speed;
            return this;
        }

        public Properties attackSpeed(double attacksPerSecond) {
            attackSpeed = attacksPerSecond;
            return this;
        }
    }
}
