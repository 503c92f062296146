// Stand-in for Minecraft 26.1 (net.minecraft.world.entity.Entity): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Anything in the world: position, motion, rotation, box, fluid and fire state, vehicle. */
public abstract class Entity {
    private static final double EPSILON = 1.0E-7;

    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    public double xo;
    public double yo;
    public double zo;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public double fallDistance;
    public int tickCount;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    protected boolean wasTouchingWater;
    protected boolean wasEyeInWater;
    private boolean inLava;
    private final Set<TagKey<Fluid>> fluidOnEyes = new HashSet<>();
    private int remainingFireTicks;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean swimming;
    private boolean noGravity;
    private boolean removed;
    private Pose pose = Pose.STANDING;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** Box and eye height in a pose. */
    public abstract EntityDimensions getDimensions(Pose pose);

    // --- position and rotation

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        this.position = pos;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public float getEyeHeight() {
        return getDimensions(pose).eyeHeight();
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, position.x), Mth.lerp(partialTick, yo, position.y) + getEyeHeight(),
                Mth.lerp(partialTick, zo, position.z));
    }

    public AABB getBoundingBox() {
        return makeBoundingBox(pose);
    }

    protected AABB makeBoundingBox(Pose pose) {
        EntityDimensions d = getDimensions(pose);
        double half = d.width() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + d.height(), position.z + half);
    }

    public float getBbHeight() {
        return getDimensions(pose).height();
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Mth.clamp(xRot, -90.0F, 90.0F);
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, yRotO, yRot);
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot);
    }

    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    /** The block looked at within the distance (a miss when none). */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    // --- motion

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void resetFallDistance() {
        fallDistance = 0.0;
    }

    /** Moves by the delta, stopped by blocks with a collision box (Y first, then X, then Z); tracks falling. */
    public void move(Vec3 delta) {
        // Always moves along Y, then X, then Z; Minecraft moves along Z before X when the Z step
        // is larger, and lets an entity with a step height climb low blocks.
        AABB box = getBoundingBox();
        double dy = collide(box, 1, delta.y);
        box = box.move(0.0, dy, 0.0);
        double dx = collide(box, 0, delta.x);
        box = box.move(dx, 0.0, 0.0);
        double dz = collide(box, 2, delta.z);
        horizontalCollision = Math.abs(dx - delta.x) > EPSILON || Math.abs(dz - delta.z) > EPSILON;
        verticalCollision = Math.abs(dy - delta.y) > EPSILON;
        onGround = verticalCollision && delta.y < 0.0;
        setPos(position.x + dx, position.y + dy, position.z + dz);
        if (onGround) {
            // The hook is empty in this class and runs only on landing; Minecraft's
            // checkFallDamage runs on every move, keeps or resets the fall distance itself, and on
            // landing lets the block below apply fall damage.
            checkFallDamage(fallDistance);
            resetFallDistance();
        } else if (dy < 0.0) {
            fallDistance -= dy;
        }
        if (verticalCollision || horizontalCollision) {
            Vec3 m = deltaMovement;
            setDeltaMovement(Math.abs(dx - delta.x) > EPSILON ? 0.0 : m.x, verticalCollision ? 0.0 : m.y,
                    Math.abs(dz - delta.z) > EPSILON ? 0.0 : m.z);
        }
    }

    /** Called on landing with the distance fallen. */
    protected void checkFallDamage(double distance) {
    }

    private double collide(AABB box, int axis, double delta) {
        if (Math.abs(delta) < EPSILON) {
            return 0.0;
        }
        AABB swept = axis == 0 ? expand(box, delta, 0, 0) : axis == 1 ? expand(box, 0, delta, 0) : expand(box, 0, 0, delta);
        for (int x = Mth.floor(swept.minX); x < Math.ceil(swept.maxX); x++) {
            for (int y = Mth.floor(swept.minY); y < Math.ceil(swept.maxY); y++) {
                for (int z = Mth.floor(swept.minZ); z < Math.ceil(swept.maxZ); z++) {
                    if (!level.getBlockState(new BlockPos(x, y, z)).blocksMotion()) {
                        continue;
                    }
                    delta = clipAxis(box, axis, delta, x, y, z);
                }
            }
        }
        return delta;
    }

    private static AABB expand(AABB b, double dx, double dy, double dz) {
        return new AABB(Math.min(b.minX, b.minX + dx), Math.min(b.minY, b.minY + dy), Math.min(b.minZ, b.minZ + dz),
                Math.max(b.maxX, b.maxX + dx), Math.max(b.maxY, b.maxY + dy), Math.max(b.maxZ, b.maxZ + dz));
    }

    /**
     * Treats every blocking position as a full unit cube; Minecraft collides with each block's own
     * shape, so a slab or fence stops the box at a different height.
     */
    private static double clipAxis(AABB box, int axis, double delta, int x, int y, int z) {
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        int[] cube = {x, y, z};
        for (int other = 0; other < 3; other++) {
            if (other != axis && (max[other] <= cube[other] + EPSILON || min[other] >= cube[other] + 1 - EPSILON)) {
                return delta;
            }
        }
        if (delta > 0.0 && max[axis] <= cube[axis] + EPSILON) {
            return Math.min(delta, cube[axis] - max[axis]);
        }
        if (delta < 0.0 && min[axis] >= cube[axis] + 1 - EPSILON) {
            return Math.max(delta, cube[axis] + 1 - min[axis]);
        }
        return delta;
    }

    /** True when a box would not overlap any block with a collision box. */
    protected boolean noCollision(AABB box) {
        AABB b = box.inflate(-EPSILON);
        for (int x = Mth.floor(b.minX); x < Math.ceil(b.maxX); x++) {
            for (int y = Mth.floor(b.minY); y < Math.ceil(b.maxY); y++) {
                for (int z = Mth.floor(b.minZ); z < Math.ceil(b.maxZ); z++) {
                    if (level.getBlockState(new BlockPos(x, y, z)).blocksMotion()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Plays a sound at the entity (the level records it). */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        level.playSound(this, sound, volume, pitch);
    }

    // --- ticking

    public void tick() {
        baseTick();
    }

    /** Counts the tick, remembers the old position and rotation, updates fluid and fire state. */
    public void baseTick() {
        // The tick count and old position and rotation are set here; in Minecraft the level sets
        // them before calling tick, so they change even when an override skips baseTick.
        tickCount++;
        xo = position.x;
        yo = position.y;
        zo = position.z;
        yRotO = yRot;
        xRotO = xRot;
        updateFluidState();
        // Fire only counts down here; in Minecraft lava also hurts and a burning entity takes fire
        // damage.
        if (inLava) {
            remainingFireTicks = Math.max(remainingFireTicks, 300);
        } else if (isInWaterOrRain()) {
            remainingFireTicks = 0;
        } else if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    /** Tick of a passenger: ticks, then follows the vehicle. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) {
            setPos(vehicle.getX(), vehicle.getY() + vehicle.getPassengerRidingHeight(), vehicle.getZ());
        }
    }

    /** Height above the vehicle's feet where riders sit. */
    protected double getPassengerRidingHeight() {
        return getBbHeight();
    }

    protected void updateFluidState() {
        AABB box = getBoundingBox().inflate(-0.001);
        boolean water = false;
        boolean lava = false;
        for (int x = Mth.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    // Any fluid in a touched block counts, whatever its level; Minecraft compares
                    // the box with the fluid's surface height and also pushes the entity along
                    // currents.
                    FluidState fluid = level.getFluidState(new BlockPos(x, y, z));
                    water |= fluid.is(FluidTags.WATER);
                    lava |= fluid.is(FluidTags.LAVA);
                }
            }
        }
        wasTouchingWater = water;
        inLava = lava;
        if (water || lava) {
            resetFallDistance();
        }
        fluidOnEyes.clear();
        FluidState eyeFluid = level.getFluidState(BlockPos.containing(getEyePosition()));
        if (eyeFluid.is(FluidTags.WATER)) fluidOnEyes.add(FluidTags.WATER);
        if (eyeFluid.is(FluidTags.LAVA)) fluidOnEyes.add(FluidTags.LAVA);
        wasEyeInWater = fluidOnEyes.contains(FluidTags.WATER);
        updateSwimming();
    }

    /** Swimming starts when sprinting under water and lasts while sprinting in water. */
    public void updateSwimming() {
        if (swimming) {
            setSwimming(isSprinting() && isInWater() && !isPassenger());
        } else {
            setSwimming(isSprinting() && isUnderWater() && !isPassenger()
                    && level.getFluidState(blockPosition()).is(FluidTags.WATER));
        }
    }

    // --- fluid and fire

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isUnderWater() {
        return wasEyeInWater;
    }

    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        return fluidOnEyes.contains(fluid);
    }

    public boolean isInLava() {
        return inLava;
    }

    public boolean isInWaterOrRain() {
        return isInWater() || level.isRainingAt(blockPosition()) || level.isRainingAt(BlockPos.containing(getX(), getBoundingBox().maxY, getZ()));
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, Mth.floor(seconds * 20.0F));
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    // --- vehicle

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean startRiding(Entity newVehicle) {
        // Rejects only itself and null; Minecraft also refuses when the vehicle is riding this
        // entity, directly or higher up, or will not take the passenger.
        if (newVehicle == this || newVehicle == null) {
            return false;
        }
        stopRiding();
        setPose(Pose.STANDING);
        vehicle = newVehicle;
        newVehicle.passengers.add(this);
        setPos(newVehicle.getX(), newVehicle.getY() + newVehicle.getPassengerRidingHeight(), newVehicle.getZ());
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.passengers.remove(this);
            // Puts the rider on top of the vehicle's box; Minecraft's living entities look for a
            // safe spot around the vehicle to dismount.
            setPos(old.getX(), old.getBoundingBox().maxY, old.getZ());
        }
    }

    // --- flags

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isVisuallySwimming() {
        return pose == Pose.SWIMMING;
    }

    public boolean isVisuallyCrawling() {
        return isVisuallySwimming() && !isInWater();
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        // Only leaves its own vehicle; in Minecraft removing an entity also makes each of its
        // passengers dismount.
        removed = true;
        stopRiding();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "]";
    }
}
