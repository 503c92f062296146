// Stand-in for Minecraft 26.1 (net.minecraft.client.multiplayer.MultiPlayerGameMode): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/**
 * The client's half of the game rules (the stand-in plays the server too): breaking blocks over time, using
 * items on blocks, entities and the air, and container clicks. A block with a menu opens a container screen on
 * the next tick, when the server's answer would arrive; so does a rod's hook, cast or reeled in.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final Map<BlockPos, SimpleContainer> containers = new HashMap<>();
    private GameType localPlayerMode = GameType.SURVIVAL;
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private float destroyProgress;
    private int destroyDelay;
    private boolean isDestroying;
    private int containerCounter;
    private Screen openingScreen;
    private Runnable serverUse;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setLocalMode(GameType mode) {
        localPlayerMode = mode;
        minecraft.player.setGameMode(mode);
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public boolean isSpectator() {
        return localPlayerMode == GameType.SPECTATOR;
    }

    public boolean hasInfiniteItems() {
        return localPlayerMode.isCreative();
    }

    public boolean isDestroying() {
        return isDestroying;
    }

    /** Starts breaking a block: at once in creative or when one tick's progress breaks it. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        if (localPlayerMode.isCreative()) {
            destroyBlock(pos);
            destroyDelay = 5;
            return true;
        }
        if (!isDestroying || !pos.equals(destroyBlockPos)) {
            BlockState state = minecraft.level.getBlockState(pos);
            if (!state.isAir() && state.getDestroyProgress(minecraft.player, minecraft.level, pos) >= 1.0F) {
                destroyBlock(pos);
            } else {
                isDestroying = true;
                destroyBlockPos = pos;
                destroyProgress = 0.0F;
            }
        }
        return true;
    }

    /** Adds a tick's progress to the block being broken; another block starts over. */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (destroyDelay > 0) {
            destroyDelay--;
            return true;
        }
        if (localPlayerMode.isCreative()) {
            destroyDelay = 5;
            destroyBlock(pos);
            return true;
        }
        if (!isDestroying || !pos.equals(destroyBlockPos)) {
            return startDestroyBlock(pos, face);
        }
        BlockState state = minecraft.level.getBlockState(pos);
        if (state.isAir()) {
            isDestroying = false;
            return false;
        }
        destroyProgress += state.getDestroyProgress(minecraft.player, minecraft.level, pos);
        if (destroyProgress >= 1.0F) {
            isDestroying = false;
            destroyBlock(pos);
            destroyProgress = 0.0F;
            destroyDelay = 5;
        }
        return true;
    }

    public void stopDestroyBlock() {
        isDestroying = false;
        destroyProgress = 0.0F;
    }

    /**
     * Vanilla also runs the block's break logic and drops; here it just turns to air, forgetting
     * its container.
     */
    private void destroyBlock(BlockPos pos) {
        minecraft.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        containers.remove(pos);
    }

    /** Right click in the air with the hand's item. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        ItemStack stack = player.getItemInHand(hand);
        if (player.getCooldowns().isOnCooldown(stack)) {
            return InteractionResult.PASS;
        }
        if (stack.getItem() instanceof FishingRodItem) {
            serverUse = () -> stack.use(minecraft.level, player, hand);
            return InteractionResult.SUCCESS;
        }
        return stack.use(minecraft.level, player, hand);
    }

    /** Right click on a block: the block's own use (sneaking with an item skips it), then the item on the block. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        if (localPlayerMode == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        BlockPos pos = hit.getBlockPos();
        ItemStack stack = player.getItemInHand(hand);
        boolean skipBlock = player.isShiftKeyDown() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (!skipBlock && hand == InteractionHand.MAIN_HAND) {
            BlockState state = minecraft.level.getBlockState(pos);
            // Vanilla first tries the held item on the block; here only the itemless use runs, and
            // any block consuming it opens a chest.
            InteractionResult result = state.useWithoutItem(minecraft.level, player, hit);
            if (result.consumesAction()) {
                openContainer(pos, state);
                return result;
            }
        }
        if (!stack.isEmpty() && !player.getCooldowns().isOnCooldown(stack)) {
            return stack.useOn(new UseOnContext(player, hand, hit));
        }
        return InteractionResult.PASS;
    }

    private void openContainer(BlockPos pos, BlockState state) {
        SimpleContainer container = containers.computeIfAbsent(pos, p -> new SimpleContainer(27));
        ChestMenu menu = ChestMenu.threeRows(++containerCounter, minecraft.player.getInventory(), container);
        openingScreen = new ContainerScreen(menu, minecraft.player.getInventory(), Component.translatable(state.getBlock().getDescriptionId()));
    }

    /** Start of a tick: the server's answer to an opened container or a cast rod arrives, as a packet would. */
    public void tick() {
        if (serverUse != null) {
            serverUse.run();
            serverUse = null;
        }
        if (openingScreen != null) {
            Screen screen = openingScreen;
            openingScreen = null;
            minecraft.setScreen(screen);
        }
    }

    /** Right click on an entity: boats and horses are mounted. */
    public InteractionResult interact(Player player, Entity entity, EntityHitResult hit, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR || player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        // Vanilla passes this to the entity's own interact; here only boats and horses react, by
        // mounting.
        if ((entity instanceof AbstractBoat || entity instanceof AbstractHorse) && !entity.isVehicle()) {
            return player.startRiding(entity) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    /** Left click on an entity: the attack uses up the charge. */
    public void attack(Player player, Entity target) {
        if (localPlayerMode != GameType.SPECTATOR) {
            // Unlike vanilla, no attack reaches the target; only the charge resets.
            player.resetAttackStrengthTicker();
        }
    }

    public void releaseUsingItem(Player player) {
        player.releaseUsingItem();
    }

    /** A click in a container screen, applied to the open menu. */
    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        // Vanilla checks the player's open menu; here the screen's menu is used.
        if (minecraft.screen instanceof AbstractContainerScreen<?> screen && screen.getMenu().containerId == containerId) {
            screen.getMenu().clicked(slotId, button, input, player);
        }
    }
}
