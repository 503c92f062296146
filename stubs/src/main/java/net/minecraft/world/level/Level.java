// Stand-in for Minecraft 26.1 (net.minecraft.world.level.Level): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A world: a sparse block map (air elsewhere), one biome everywhere, weather and time. */
public abstract class Level {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<String> playedSounds = new ArrayList<>();
    private final RegistryAccess registryAccess;
    private final Registry<Biome> biomes;
    private boolean raining;
    private boolean thundering;
    private long gameTime;
    private long overworldClockTime;

    protected Level() {
        this.biomes = new Registry<>(Registries.BIOME, null);
        Biomes.bootstrap(biomes);
        Registry<Enchantment> enchantments = new Registry<>(Registries.ENCHANTMENT, null);
        Enchantments.bootstrap(enchantments);
        this.registryAccess = new RegistryAccess(enchantments);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Sets a block (air removes it); the flags are accepted for the game's signature. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos.immutable(), state);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** True when nothing solid or liquid is above the position. */
    public boolean canSeeSky(BlockPos pos) {
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() == pos.getX() && p.getZ() == pos.getZ() && p.getY() > pos.getY()
                    && (e.getValue().blocksMotion() || !e.getValue().getFluidState().isEmpty())) {
                return false;
            }
        }
        return true;
    }

    public boolean isRainingAt(BlockPos pos) {
        return raining && getBiome(pos).value().hasPrecipitation() && canSeeSky(pos);
    }

    /** Marches the ray block by block and returns the first face it enters on a block that stops it. */
    public BlockHitResult clip(ClipContext context) {
        // Whole block cells stop the ray here, and the hit point is where the ray enters the cell.
        // The game intersects the real block shapes, so a ladder's thin outline or a partial block
        // hits at a different point, or not at all.
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = Mth.floor(from.x);
        int y = Mth.floor(from.y);
        int z = Mth.floor(from.z);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double maxX = deltaX * (stepX > 0 ? 1.0 - (from.x - x) : from.x - x);
        double maxY = deltaY * (stepY > 0 ? 1.0 - (from.y - y) : from.y - y);
        double maxZ = deltaZ * (stepZ > 0 ? 1.0 - (from.z - z) : from.z - z);
        Direction face = null;
        double t = 0.0;
        while (t <= 1.0) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            if (context.blockMode().hits(state) || context.fluidMode().hits(state.getFluidState())) {
                Vec3 at = from.add(dx * t, dy * t, dz * t);
                return new BlockHitResult(at, face == null ? Direction.getApproximateNearest(-dx, -dy, -dz) : face, pos);
            }
            if (maxX < maxY && maxX < maxZ) {
                t = maxX;
                maxX += deltaX;
                x += stepX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (maxY < maxZ) {
                t = maxY;
                maxY += deltaY;
                y += stepY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = maxZ;
                maxZ += deltaZ;
                z += stepZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return BlockHitResult.miss(to, Direction.getApproximateNearest(dx, dy, dz), BlockPos.containing(to));
    }

    /** Records a sound played by an entity; the host reads them with takePlayedSounds. */
    public void playSound(Entity source, SoundEvent sound, float volume, float pitch) {
        // Only the sound id is kept; the source, volume and pitch are dropped, whereas the game
        // sends the sound to nearby players.
        playedSounds.add(sound.location().toString());
    }

    /** The ids of the sounds played since the last call. */
    public List<String> takePlayedSounds() {
        List<String> sounds = List.copyOf(playedSounds);
        playedSounds.clear();
        return sounds;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Plains for every position, unlike the game, which looks the biome up by position.
        return biomes.getOrThrow(Biomes.PLAINS);
    }

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** Ticks on the overworld clock (time of day; 0..11999 day, 12000..23999 night, modulo 24000). */
    public long getOverworldClockTime() {
        return overworldClockTime;
    }

    public void setOverworldClockTime(long time) {
        this.overworldClockTime = time;
    }

    /** Advances game time and the clock by one tick. */
    public void tick() {
        gameTime++;
        overworldClockTime++;
    }
}
