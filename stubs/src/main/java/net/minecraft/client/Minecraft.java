// Stand-in for Minecraft 26.1 (net.minecraft.client.Minecraft): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client;

import java.io.File;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The client: options, player, level, game mode, screen and renderers, and the tick that turns key presses into
 * attacks, uses and drops the way vanilla does. The GUI is 640x360 scaled pixels.
 */
public class Minecraft {
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Screen screen;
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final AtlasManager atlasManager = new AtlasManager();
    private ResourceManager resourceManager;
    private PackRepository packRepository;
    private int missTime;
    private int rightClickDelay;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.gameRenderer = new GameRenderer(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** The GUI-scale shader path (Fabulous graphics); the stand-in draws nothing, so never. */
    public static boolean useShaderTransparency() {
        return false;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public PackRepository getResourcePackRepository() {
        return packRepository;
    }

    /** Host side: installs reloaded resources (the launcher then runs the reload listeners). */
    public void setResources(ResourceManager resourceManager, PackRepository packRepository) {
        this.resourceManager = resourceManager;
        this.packRepository = packRepository;
        atlasManager.reload(resourceManager);
        new LanguageManager().onResourceManagerReload(resourceManager);
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    /** Opens a screen (null closes it). Opening releases every held key, as the mouse leaves the game. */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            KeyMapping.releaseAll();
            screen.added();
            // The screen is always laid out at the fixed 640x360 size, whereas vanilla takes the
            // size from the window and the GUI scale.
            screen.init(GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** One game tick: screen, key bindings, the world (player included) unless paused, then END_CLIENT_TICK. */
    public void tick() {
        if (gameMode != null) {
            gameMode.tick();
        }
        if (rightClickDelay > 0) {
            rightClickDelay--;
        }
        if (player != null) {
            gameRenderer.pick(1.0F);
        }
        if (screen != null) {
            screen.tick();
        }
        if (player != null) {
            handleKeybinds();
        }
        if (missTime > 0) {
            missTime--;
        }
        if (level != null && !isPaused()) {
            gameRenderer.tick();
            level.tickEntities();
            level.tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * Only the inventory, drop, attack and use keys are handled. Vanilla also handles hotbar
     * slots, the perspective toggle, swapping hands and the chat keys here, which this stub does
     * not.
     */
    private void handleKeybinds() {
        while (options.keyInventory.consumeClick()) {
            setScreen(gameMode.hasInfiniteItems() ? new CreativeModeInventoryScreen(player) : new InventoryScreen(player));
        }
        while (options.keyDrop.consumeClick()) {
            // This stub always drops a single item, while vanilla passes whether Control is held,
            // so Control drops the whole stack.
            if (!player.isSpectator() && player.drop(false)) {
                player.swing(InteractionHand.MAIN_HAND);
            }
        }
        boolean blockDestroyed = false;
        if (player.isUsingItem()) {
            if (!options.keyUse.isDown()) {
                gameMode.releaseUsingItem(player);
            }
            while (options.keyAttack.consumeClick()) {
            }
            while (options.keyUse.consumeClick()) {
            }
        } else {
            while (options.keyAttack.consumeClick()) {
                blockDestroyed |= startAttack();
            }
            while (options.keyUse.consumeClick()) {
                startUseItem();
            }
        }
        if (options.keyUse.isDown() && rightClickDelay == 0 && !player.isUsingItem()) {
            startUseItem();
        }
        continueAttack(screen == null && !blockDestroyed && options.keyAttack.isDown());
    }

    /** Left click: attacks the entity or starts breaking the block looked at; true when a block broke at once. */
    private boolean startAttack() {
        if (missTime > 0) {
            return false;
        }
        if (hitResult == null) {
            // The 10-tick miss cooldown is set in every game mode, here and for a miss or air
            // below. Vanilla sets it only when the game mode has miss time, which is not the case
            // in creative.
            missTime = 10;
            return false;
        }
        boolean destroyed = false;
        switch (hitResult.getType()) {
            case ENTITY -> gameMode.attack(player, ((EntityHitResult) hitResult).getEntity());
            case BLOCK -> {
                BlockPos pos = ((BlockHitResult) hitResult).getBlockPos();
                if (!level.getBlockState(pos).isAir()) {
                    gameMode.startDestroyBlock(pos, ((BlockHitResult) hitResult).getDirection());
                    destroyed = level.getBlockState(pos).isAir();
                } else {
                    missTime = 10;
                    player.resetAttackStrengthTicker();
                }
            }
            case MISS -> {
                missTime = 10;
                player.resetAttackStrengthTicker();
            }
        }
        if (!player.isSpectator()) {
            player.swing(InteractionHand.MAIN_HAND);
        }
        return destroyed;
    }

    /** Holding attack on a block keeps breaking it; anything else stops breaking. */
    private void continueAttack(boolean leftClick) {
        if (!leftClick) {
            missTime = 0;
        }
        if (missTime <= 0 && !player.isUsingItem()) {
            if (leftClick && hitResult != null && hitResult.getType() == HitResult.Type.BLOCK) {
                BlockHitResult blockHit = (BlockHitResult) hitResult;
                if (!level.getBlockState(blockHit.getBlockPos()).isAir()
                        && gameMode.continueDestroyBlock(blockHit.getBlockPos(), blockHit.getDirection())) {
                    player.swing(InteractionHand.MAIN_HAND);
                }
            } else {
                gameMode.stopDestroyBlock();
            }
        }
    }

    /** Right click: for each hand, the entity or block looked at, then the item itself. */
    private void startUseItem() {
        if (gameMode.isDestroying()) {
            return;
        }
        rightClickDelay = 4;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (hitResult != null) {
                switch (hitResult.getType()) {
                    case ENTITY -> {
                        EntityHitResult entityHit = (EntityHitResult) hitResult;
                        InteractionResult result = gameMode.interact(player, entityHit.getEntity(), entityHit, hand);
                        if (result.consumesAction()) {
                            player.swing(hand);
                            return;
                        }
                    }
                    case BLOCK -> {
                        InteractionResult result = gameMode.useItemOn(player, hand, (BlockHitResult) hitResult);
                        if (result.consumesAction()) {
                            if (result == InteractionResult.SUCCESS) {
                                player.swing(hand);
                            }
                            return;
                        }
                        if (result == InteractionResult.FAIL) {
                            return;
                        }
                    }
                    default -> {
                    }
                }
            }
            if (!stack.isEmpty()) {
                InteractionResult result = gameMode.useItem(player, hand);
                if (result.consumesAction()) {
                    if (result == InteractionResult.SUCCESS) {
                        player.swing(hand);
                    }
                    return;
                }
            }
        }
    }
}
