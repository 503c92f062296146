// Stand-in for Minecraft 26.1 (net.minecraft.world.entity.LivingEntity): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/** A living entity: held items, item use, swing, effects, health, and walking physics. */
public abstract class LivingEntity extends Entity {
    private static final TagKey<Block> CLIMBABLE = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("climbable"));

    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    private int noJumpDelay;
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offhandItem = ItemStack.EMPTY;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private boolean usingItem;
    public int hurtTime;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private float health = 20.0F;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private boolean fallFlying;
    private BlockPos sleepingPos;

    protected LivingEntity(Level level) {
        super(level);
    }

    // --- held items

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHandItem : offhandItem;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            mainHandItem = stack;
        } else {
            offhandItem = stack;
        }
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public abstract HumanoidArm getMainArm();

    public ItemStack getItemHeldByArm(HumanoidArm arm) {
        return arm == getMainArm() ? getMainHandItem() : getOffhandItem();
    }

    /** Creative players use items without using them up. */
    public boolean hasInfiniteMaterials() {
        return false;
    }

    // --- item use

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            useItemRemaining = stack.getUseDuration(this);
            usedHand = hand;
            usingItem = true;
        }
    }

    public boolean isUsingItem() {
        return usingItem;
    }

    public ItemStack getUseItem() {
        return usingItem ? useItem : ItemStack.EMPTY;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public int getUseItemRemainingTicks() {
        return usingItem ? useItemRemaining : 0;
    }

    /** Lets go of the use key: the item acts on release (bow shot, trident throw, crossbow load), then use stops. */
    public void releaseUsingItem() {
        if (usingItem && !useItem.isEmpty()) {
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }

    /** Raising a blocking item (shield) for at least 5 ticks. */
    public boolean isBlocking() {
        return usingItem && useItem.getUseAnimation() == net.minecraft.world.item.ItemUseAnimation.BLOCK
                && useItem.getUseDuration(this) - useItemRemaining >= 5;
    }

    public void stopUsingItem() {
        usingItem = false;
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** Each tick of use: stop if the hand changed item, finish when the use time runs out. */
    protected void updatingUsingItem() {
        if (!usingItem) {
            return;
        }
        ItemStack inHand = getItemInHand(usedHand);
        if (!ItemStack.isSameItem(inHand, useItem)) {
            stopUsingItem();
            return;
        }
        useItem = inHand;
        if (--useItemRemaining == 0 && !useItem.useOnRelease()) {
            completeUsingItem();
        }
    }

    protected void completeUsingItem() {
        ItemStack result = useItem.finishUsingItem(level(), this);
        if (result != useItem || getItemInHand(usedHand).isEmpty()) {
            setItemInHand(usedHand, result);
        }
        stopUsingItem();
    }

    // --- swing

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    /** Starts an arm swing (restarts it when past half way). */
    public void swing(InteractionHand hand, boolean updateSelf) {
        // updateSelf is ignored in this stub; in the game a swing on the server is sent to
        // watching clients, and updateSelf decides whether the swinging entity gets it too.
        if (!swinging || swingTime >= getCurrentSwingDuration() / 2 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    public int getCurrentSwingDuration() {
        // Fixed at 6 in this stub, whereas the game makes the swing shorter under Haste and longer
        // under Mining Fatigue.
        return 6;
    }

    protected void updateSwingTime() {
        if (swinging) {
            swingTime++;
            if (swingTime >= getCurrentSwingDuration()) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
    }

    // --- effects and health

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean addEffect(MobEffectInstance instance) {
        // This stub stores the instance as given, replacing any earlier one, and always returns
        // true; the game refuses effects the entity cannot take and merges a new instance into an
        // existing one of the same effect.
        activeEffects.put(instance.getEffect(), instance);
        return true;
    }

    private int effectLevel(Holder<MobEffect> effect) {
        MobEffectInstance instance = activeEffects.get(effect);
        return instance == null ? 0 : instance.getAmplifier() + 1;
    }

    private void tickEffects() {
        for (Iterator<MobEffectInstance> it = activeEffects.values().iterator(); it.hasNext(); ) {
            if (!it.next().tick()) {
                it.remove();
            }
        }
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        // Fixed at 20 here, while the game reads the max health attribute.
        return 20.0F;
    }

    @Override
    protected void checkFallDamage(double distance) {
        // The stub takes only the distance minus 3, rounded up; the game also applies the safe
        // fall distance and fall damage multiplier attributes and lets Feather Falling reduce the
        // damage.
        int damage = (int) Math.ceil(distance - 3.0);
        if (damage > 0 && !isInvulnerable()) {
            setHealth(health - damage);
            hurtTime = 10;
        }
    }

    public boolean isInvulnerable() {
        // Always false in this stub, while the game's entities keep an invulnerable flag that this
        // returns.
        return false;
    }

    // --- states

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void startFallFlying() {
        fallFlying = true;
    }

    public boolean onClimbable() {
        // The stub checks only the climbable tag; the game also counts an open trapdoor above a
        // ladder.
        return !isSpectator() && level().getBlockState(blockPosition()).is(CLIMBABLE);
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public void startSleeping(BlockPos bedPos) {
        sleepingPos = bedPos;
        setPose(Pose.SLEEPING);
        setDeltaMovement(Vec3.ZERO);
    }

    public void stopSleeping() {
        sleepingPos = null;
        setPose(Pose.STANDING);
    }

    // --- tick and movement

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        updatingUsingItem();
        updateSwingTime();
        if (fallFlying && (onGround() || isPassenger() || isInWater() || hasEffect(MobEffects.LEVITATION))) {
            fallFlying = false;
        }
        double x0 = getX();
        double y0 = getY();
        double z0 = getZ();
        aiStep();
        tickEffects();
        float moved = (float) Math.sqrt(sq(getX() - x0) + (isFlyingNow() ? sq(getY() - y0) : 0.0) + sq(getZ() - z0));
        walkAnimation.update(Math.min(moved * 4.0F, 1.0F), 0.4F, 1.0F);
    }

    private static double sq(double v) {
        return v * v;
    }

    /** Flying with abilities (players); vertical motion then counts as walking for the limb swing. */
    protected boolean isFlyingNow() {
        return false;
    }

    /** Jumps, then moves by the inputs. */
    public void aiStep() {
        if (noJumpDelay > 0) {
            noJumpDelay--;
        }
        if (isSleeping() || isPassenger()) {
            return;
        }
        if (jumping && !isFlyingNow()) {
            if (isInWater() || isInLava()) {
                setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
            } else if (onGround() && noJumpDelay == 0) {
                jumpFromGround();
                noJumpDelay = 10;
            }
        } else {
            noJumpDelay = 0;
        }
        travel(new Vec3(xxa, yya, zza));
    }

    protected void jumpFromGround() {
        Vec3 m = getDeltaMovement();
        // The 0.42 base is fixed here; the game reads the jump strength attribute and scales it by
        // the block's jump factor.
        double up = 0.42 + 0.1 * effectLevel(MobEffects.JUMP_BOOST);
        setDeltaMovement(m.x, Math.max(up, m.y), m.z);
        if (isSprinting()) {
            float yaw = getYRot() * Mth.DEG_TO_RAD;
            setDeltaMovement(getDeltaMovement().add(-Mth.sin(yaw) * 0.2, 0.0, Mth.cos(yaw) * 0.2));
        }
    }

    /** Walking speed: 0.1, x1.3 sprinting, +20% per Speed level, -15% per Slowness level. */
    public float getSpeed() {
        // The stub builds speed from constants and effect levels, whereas the game reads the
        // movement speed attribute, which sprinting and effects change through modifiers.
        float speed = 0.1F * (isSprinting() ? 1.3F : 1.0F);
        return speed * Math.max(0.0F, 1.0F + 0.2F * effectLevel(MobEffects.SPEED) - 0.15F * effectLevel(MobEffects.SLOWNESS));
    }

    protected float getFlyingSpeed() {
        return isSprinting() ? 0.026F : 0.02F;
    }

    protected double getGravity() {
        // The game reads the gravity attribute instead of using a fixed 0.08.
        return isNoGravity() ? 0.0 : 0.08;
    }

    /** Applies input, friction, gravity; in water, gliding and on ladders as the game does. */
    public void travel(Vec3 input) {
        if (isInWater() || isInLava()) {
            moveRelative(0.02F, input);
            move(getDeltaMovement());
            Vec3 m = getDeltaMovement().scale(isInWater() ? 0.8 : 0.5);
            double fall = isSwimming() ? 0.005 : 0.02;
            if (horizontalCollision && onClimbable()) {
                m = new Vec3(m.x, 0.2, m.z);
            }
            setDeltaMovement(m.x, m.y - (isNoGravity() ? 0.0 : fall), m.z);
            return;
        }
        if (isFallFlying()) {
            travelFallFlying();
            return;
        }
        // Ground slipperiness is a fixed 0.6 in this stub; the game takes it from the block under
        // the entity, so ice and slime blocks differ.
        float friction = onGround() ? 0.6F * 0.91F : 0.91F;
        float speed = onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : getFlyingSpeed();
        moveRelative(speed, input);
        if (onClimbable()) {
            Vec3 m = getDeltaMovement();
            double y = Math.max(m.y, -0.15);
            if (y < 0.0 && isShiftKeyDown()) {
                y = 0.0;
            }
            setDeltaMovement(Mth.clamp(m.x, -0.15, 0.15), y, Mth.clamp(m.z, -0.15, 0.15));
            resetFallDistance();
        }
        move(getDeltaMovement());
        Vec3 m = getDeltaMovement();
        if ((horizontalCollision || jumping) && onClimbable()) {
            m = new Vec3(m.x, 0.2, m.z);
        }
        double y = m.y;
        MobEffectInstance levitation = getEffect(MobEffects.LEVITATION);
        if (levitation != null) {
            y += (0.05 * (levitation.getAmplifier() + 1) - y) * 0.2;
        } else if (m.y <= 0.0 && hasEffect(MobEffects.SLOW_FALLING)) {
            y -= Math.min(getGravity(), 0.01);
            resetFallDistance();
        } else {
            y -= getGravity();
        }
        setDeltaMovement(m.x * friction, y * 0.98, m.z * friction);
    }

    private void travelFallFlying() {
        Vec3 m = getDeltaMovement();
        Vec3 look = getLookAngle();
        double pitch = getXRot() * Mth.DEG_TO_RAD;
        double horizontalLook = Math.sqrt(look.x * look.x + look.z * look.z);
        double horizontalSpeed = m.horizontalDistance();
        double lift = Math.cos(pitch);
        lift = lift * lift * Math.min(1.0, look.length() / 0.4);
        double y = m.y + getGravity() * (-1.0 + lift * 0.75);
        double x = m.x;
        double z = m.z;
        if (y < 0.0 && horizontalLook > 0.0) {
            double k = y * -0.1 * lift;
            y += k;
            x += look.x * k / horizontalLook;
            z += look.z * k / horizontalLook;
        }
        if (pitch < 0.0 && horizontalLook > 0.0) {
            double k = horizontalSpeed * -Math.sin(pitch) * 0.04;
            y += k * 3.2;
            x -= look.x * k / horizontalLook;
            z -= look.z * k / horizontalLook;
        }
        if (horizontalLook > 0.0) {
            x += (look.x / horizontalLook * horizontalSpeed - x) * 0.1;
            z += (look.z / horizontalLook * horizontalSpeed - z) * 0.1;
        }
        setDeltaMovement(x * 0.99, y * 0.98, z * 0.99);
        move(getDeltaMovement());
        if (getDeltaMovement().y > -0.5) {
            fallDistance = 1.0;
        }
    }

    /** Adds the input (strafe x, up y, forward z) turned by the yaw and scaled by the speed. */
    public void moveRelative(float speed, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) {
            return;
        }
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(speed);
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        double sin = Mth.sin(yaw);
        double cos = Mth.cos(yaw);
        setDeltaMovement(getDeltaMovement().add(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }
}
