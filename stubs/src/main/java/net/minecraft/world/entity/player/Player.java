// Stand-in for Minecraft 26.1 (net.minecraft.world.entity.player.Player): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.entity.player;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A player: inventory-backed hands, abilities, hunger, cooldowns, attack charge, fishing hook, pose. */
public abstract class Player extends LivingEntity {
    public static final double BLOCK_INTERACTION_RANGE = 4.5;
    public static final double ENTITY_INTERACTION_RANGE = 3.0;
    private static final TagKey<Item> ARROWS = TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("arrows"));

    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public FishingHook fishing;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private GameType gameMode = GameType.SURVIVAL;
    protected int attackStrengthTicker;
    private ItemStack lastItemInMainHand = ItemStack.EMPTY;

    protected Player(Level level) {
        super(level);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return switch (pose) {
            case CROUCHING -> new EntityDimensions(0.6F, 1.5F, 1.27F);
            case SWIMMING, FALL_FLYING -> new EntityDimensions(0.6F, 0.6F, 0.4F);
            case SLEEPING -> new EntityDimensions(0.2F, 0.2F, 0.2F);
            default -> new EntityDimensions(0.6F, 1.8F, 1.62F);
        };
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.setSelectedItem(stack);
        } else {
            inventory.setItem(Inventory.SLOT_OFFHAND, stack);
        }
    }

    @Override
    public HumanoidArm getMainArm() {
        return mainArm;
    }

    /** Sets the game mode and the abilities that go with it. */
    public void setGameMode(GameType mode) {
        gameMode = mode;
        abilities.instabuild = mode == GameType.CREATIVE;
        abilities.mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        abilities.flying = mode == GameType.SPECTATOR || abilities.flying && abilities.mayfly;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    @Override
    public boolean isInvulnerable() {
        return abilities.invulnerable;
    }

    public boolean canEat(boolean alwaysEdible) {
        return abilities.invulnerable || alwaysEdible || foodData.needsFood();
    }

    // --- attack charge

    /** Ticks for a full attack charge: 20 / attack speed of the main-hand item. */
    public float getCurrentItemAttackStrengthDelay() {
        // The game takes the delay from the player's attack speed attribute rather than from the
        // held item alone.
        return (float) (20.0 / getMainHandItem().getItem().getAttackSpeed());
    }

    /** Attack charge 0..1. */
    public float getAttackStrengthScale(float partialTick) {
        return Mth.clamp((attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F);
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    /** Mining speed: the held tool's, with Haste/Mining Fatigue, x0.2 with eyes under water, x0.2 off the ground. */
    public float getDestroySpeed(BlockState state) {
        // This stub leaves out the Efficiency enchantment and the mining speed attributes that the
        // game also applies.
        float speed = getMainHandItem().getDestroySpeed(state);
        if (hasEffect(MobEffects.HASTE)) {
            speed *= 1.0F + (getEffect(MobEffects.HASTE).getAmplifier() + 1) * 0.2F;
        }
        if (hasEffect(MobEffects.MINING_FATIGUE)) {
            speed *= (float) Math.pow(0.3, Math.min(getEffect(MobEffects.MINING_FATIGUE).getAmplifier() + 1, 4));
        }
        if (isEyeInFluid(FluidTags.WATER)) {
            speed *= 0.2F;
        }
        if (!onGround()) {
            speed *= 0.2F;
        }
        return speed;
    }

    // --- ammunition

    /** The ammunition a bow or crossbow would use: hands first (offhand, then main), then the inventory. */
    public ItemStack getProjectile(ItemStack weapon) {
        Predicate<ItemStack> ammo;
        if (weapon.getItem() instanceof BowItem) {
            ammo = s -> s.is(ARROWS);
        } else if (weapon.getItem() instanceof CrossbowItem) {
            ammo = s -> s.is(ARROWS) || s.is(Items.FIREWORK_ROCKET);
        } else {
            return ItemStack.EMPTY;
        }
        for (InteractionHand hand : new InteractionHand[] {InteractionHand.OFF_HAND, InteractionHand.MAIN_HAND}) {
            if (ammo.test(getItemInHand(hand))) {
                return getItemInHand(hand);
            }
        }
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            if (ammo.test(inventory.getItem(i))) {
                return inventory.getItem(i);
            }
        }
        return abilities.instabuild ? new ItemStack(Items.ARROW) : ItemStack.EMPTY;
    }

    // --- tick

    @Override
    public void tick() {
        super.tick();
        // This stub never ticks the food data, which the game's player does on the server each
        // tick.
        attackStrengthTicker++;
        ItemStack main = getMainHandItem();
        if (!ItemStack.matches(lastItemInMainHand, main)) {
            if (!ItemStack.isSameItem(lastItemInMainHand, main)) {
                resetAttackStrengthTicker();
            }
            lastItemInMainHand = main.copy();
        }
        cooldowns.tick();
        if (fishing != null) {
            fishing.tick();
        }
        updatePlayerPose();
    }

    /** True when the box of that pose fits here without overlapping blocks. */
    protected boolean canPlayerFitWithinBlocksAndEntitiesWhen(Pose pose) {
        return noCollision(makeBoundingBox(pose));
    }

    /** Picks the pose from state; where the wanted pose does not fit, crouch or else crawl. */
    protected void updatePlayerPose() {
        if (!canPlayerFitWithinBlocksAndEntitiesWhen(Pose.SWIMMING)) {
            return;
        }
        Pose wanted = isFallFlying() ? Pose.FALL_FLYING
                : isSleeping() ? Pose.SLEEPING
                : isSwimming() ? Pose.SWIMMING
                : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING
                : Pose.STANDING;
        Pose pose = isSpectator() || isPassenger() || canPlayerFitWithinBlocksAndEntitiesWhen(wanted) ? wanted
                : canPlayerFitWithinBlocksAndEntitiesWhen(Pose.CROUCHING) ? Pose.CROUCHING
                : Pose.SWIMMING;
        setPose(pose);
    }

    @Override
    protected boolean isFlyingNow() {
        return abilities.flying && !isPassenger();
    }

    @Override
    protected float getFlyingSpeed() {
        if (abilities.flying && !isPassenger()) {
            return isSprinting() ? abilities.getFlyingSpeed() * 2.0F : abilities.getFlyingSpeed();
        }
        return super.getFlyingSpeed();
    }

    /** Swimming follows the look pitch; flight has no gravity and keeps 60% of vertical speed. */
    @Override
    public void travel(Vec3 input) {
        if (isSwimming() && !isPassenger()) {
            double lookY = getLookAngle().y;
            double rate = lookY < -0.2 ? 0.085 : 0.06;
            Vec3 m = getDeltaMovement();
            if (lookY <= 0.0 || jumping || !level().getFluidState(blockPosition().above()).isEmpty()) {
                setDeltaMovement(m.x, m.y + (lookY - m.y) * rate, m.z);
            }
        }
        if (abilities.flying && !isPassenger()) {
            double y = getDeltaMovement().y;
            boolean gravity = isNoGravity();
            setNoGravity(true);
            super.travel(input);
            setNoGravity(gravity);
            Vec3 m = getDeltaMovement();
            setDeltaMovement(m.x, y * 0.6, m.z);
            resetFallDistance();
            return;
        }
        super.travel(input);
    }
}
