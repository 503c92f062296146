// Stand-in for Minecraft 26.1 (net.minecraft.client.player.LocalPlayer): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec2;

/** The player this client controls: input to movement, sprint and sneak rules, crouch pose, item drop. */
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    public ClientInput input = new ClientInput();
    private boolean crouching;

    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    /** Drops one item (or the stack) from the selected slot; true when something was dropped. */
    public boolean drop(boolean fullStack) {
        ItemStack removed = getInventory().removeFromSelected(fullStack);
        return !removed.isEmpty();
    }

    public boolean isCrouching() {
        return crouching;
    }

    public boolean isMovingSlowly() {
        return isCrouching() || isVisuallyCrawling();
    }

    /** Reads the input, applies slowdowns, sprint and flight rules, then moves. */
    @Override
    public void aiStep() {
        input.tick();
        setShiftKeyDown(input.keyPresses.shift());
        crouching = !getAbilities().flying && !isSwimming() && !isPassenger()
                && canPlayerFitWithinBlocksAndEntitiesWhen(Pose.CROUCHING)
                && (isShiftKeyDown() || !isSleeping() && !canPlayerFitWithinBlocksAndEntitiesWhen(Pose.STANDING));
        Vec2 move = input.getMoveVector();
        if (isMovingSlowly()) {
            move = move.scale(0.3F);
        }
        if (isUsingItem() && !isPassenger()) {
            move = move.scale(0.2F);
        }
        xxa = move.x;
        zza = move.y;
        jumping = input.keyPresses.jump();
        boolean enoughFood = getFoodData().getFoodLevel() > 6 || getAbilities().mayfly;
        boolean forward = zza >= 0.8F || isMovingSlowly() && input.hasForwardImpulse();
        if (!isSprinting() && input.keyPresses.sprint() && forward && enoughFood && !isUsingItem() && !isMovingSlowly()
                && !hasEffect(MobEffects.BLINDNESS) && !isFallFlying() && (!isInWater() || isUnderWater())) {
            setSprinting(true);
        }
        if (isSprinting() && (!input.hasForwardImpulse() || horizontalCollision || !enoughFood || isMovingSlowly()
                || isInWater() && !isUnderWater() && !isSwimming())) {
            setSprinting(false);
        }
        if (getAbilities().flying && !isPassenger()) {
            int dir = (input.keyPresses.jump() ? 1 : 0) - (input.keyPresses.shift() ? 1 : 0);
            if (dir != 0) {
                setDeltaMovement(getDeltaMovement().add(0.0, dir * getAbilities().getFlyingSpeed() * 3.0F, 0.0));
            }
        }
        if (getAbilities().flying && onGround() && !getAbilities().mayfly) {
            getAbilities().flying = false;
        }
        super.aiStep();
    }
}
