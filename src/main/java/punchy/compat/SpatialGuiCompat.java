/*
 * Animates the local player's main hand while Spatial GUI shows a container screen in first
 * person. Each client tick, tick steps an opening sequence (an optional carried-over interaction
 * clip, then hand_out, hand_in and READY). After the screen closes it steps a closing sequence
 * instead (hand_out, hand_in, then reset). Once READY, the input hooks play a punch clip and
 * update visualStack, which renderStack passes to the renderer. All state is static and shared,
 * and reset clears it whenever the feature is off, the player is missing or the screen stops
 * qualifying.
 */
package punchy.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.state.CustomAnimationResolver;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public final class SpatialGuiCompat {
    /**
     * The rendered stack follows a cursor change only after this many counted ticks: tick
     * decrements transferTicks from 4, and the swap happens on the fourth call.
     */
    private static final int ITEM_TRANSFER_TICKS = 4;
    /**
     * Two seconds: an interaction clip recorded longer ago than this is not reused when a screen
     * opens.
     */
    private static final long INTERACTION_WINDOW_NANOS = 2_000_000_000L;
    /**
     * A restart of the clip already playing is ignored until its time reaches the smaller of this
     * and 30% of its length; for a 0.5 s clip that is min(0.27, 0.15) = 0.15 s.
     */
    private static final float MIN_RETRIGGER_PROGRESS_SECONDS = 0.27f;
    private static final float RETRIGGER_BLEND_SECONDS = 0.08f;
    /**
     * Punches at most this many counted ticks after the previous one skip the blend-in.
     */
    private static final long FAST_TRIGGER_WINDOW_TICKS = 4L;

    /**
     * Resolved once by activeScreen under the lookedUp flag; a null rendererMethod turns the
     * screen check off for the rest of the run.
     */
    private static Method rendererMethod, effectiveFirstPersonMethod, setEffectiveFirstPersonMethod, hookedScreenMethod;
    private static Field spatialConfigField, inventoryFirstPersonField;
    private static boolean lookedUp;
    /**
     * Opening runs NONE, INTERACTION (only when a recent clip carries over), HAND_OUT, HAND_IN,
     * READY; with an empty visual hand it jumps straight to READY.
     */
    private static enum OpeningPhase { NONE, INTERACTION, HAND_OUT, HAND_IN, READY }
    private static enum ClosingPhase { NONE, HAND_OUT, HAND_IN }

    /**
     * The adopted container screen; beginClose nulls it while the closing clips still play,
     * leaving opened true.
     */
    private static Screen screen;
    /**
     * visualStack is what renderStack shows in the main hand; pendingStack holds the next value
     * until the transfer countdown ends.
     */
    private static ItemStack visualStack = ItemStack.EMPTY, pendingStack = ItemStack.EMPTY;
    /**
     * -1 means no transfer is pending; while it is non-negative, syncVisualWithCursor leaves
     * visualStack alone.
     */
    private static int transferTicks = -1;
    /**
     * Set when slot or cursor activity arrives before READY; finishOpening then plays the punch
     * once.
     */
    private static boolean deferredOpeningPunch;
    /**
     * clientTick counts only ticks with an adopted screen and restarts at 0 on reset;
     * lastPunchRequestTick allows one punch request per counted tick, and lastPunchTick feeds the
     * fast-trigger window.
     */
    private static long clientTick, lastPunchTick = -1L, lastPunchRequestTick = -1L;
    private static OpeningPhase openingPhase = OpeningPhase.NONE;
    private static AnimationClip openingInteraction, openingHandOut, openingHandIn;
    private static ClosingPhase closingPhase = ClosingPhase.NONE;
    private static AnimationClip closingHandOut, closingHandIn;
    /**
     * Set by recordInteraction and consumed by the next screen opening in tick, whether it is used
     * or not.
     */
    private static AnimationClip recentInteraction;
    private static Object recentInteractionPlayer;
    private static long recentInteractionAt;
    private static boolean opened;

    private SpatialGuiCompat() {}

    /**
     * Must run once per client tick. It adopts or drops the hooked screen and advances the opening
     * or closing phase when the current clip stops running. It then counts down the pending
     * transfer and syncs the hand with the cursor.
     */
    public static void tick(Minecraft client) {
        if (client == null || !PunchyConfig.isModEnabled() || !PunchyConfig.isSpatialGuiCompatEnabled()) {
            reset();
            return;
        }
        // Null unless the client's container screen is hooked by Spatial GUI in first person.
        Screen current = activeScreen(client);
        if (client.player == null) {
            reset();
            return;
        }
        if (current == null) {
            // A handled screen was lost. If some screen is still open (for example, the view left
            // first person), state is only reset and no closing animation plays.
            if (screen != null) {
                if (client.screen != null) {
                    reset();
                    return;
                }
                beginClose(client);
            }
            // hand_out has finished with the hand drawn empty; now the current main-hand item is
            // shown while the hand comes back in.
            if (closingPhase == ClosingPhase.HAND_OUT && !isRunning(closingHandOut)) {
                visualStack = client.player.getMainHandItem().copy();
                closingHandIn = PunchyAnimationManager.resolveHandedClip("hand_in", client, InteractionHand.MAIN_HAND);
                closingPhase = ClosingPhase.HAND_IN;
                play(client, closingHandIn);
            }
            if (closingPhase == ClosingPhase.HAND_IN && !isRunning(closingHandIn)) {
                reset();
            }
            return;
        }
        // A new qualifying screen: state is reset first, so phases and stacks from an earlier
        // screen are cleared.
        if (current != screen) {
            reset();
            screen = current;
            opened = true;
            visualStack = client.player.getMainHandItem().copy();
            // The player's own inventory never continues an interaction clip. Other containers
            // continue it only for the same player object, within two seconds and while that clip
            // is still playing.
            boolean playerInventory = current instanceof InventoryScreen || current instanceof CreativeModeInventoryScreen;
            if (!playerInventory && recentInteraction != null && recentInteractionPlayer == client.player
                && System.nanoTime() - recentInteractionAt <= INTERACTION_WINDOW_NANOS && isRunning(recentInteraction)) {
                openingInteraction = recentInteraction;
                openingPhase = OpeningPhase.INTERACTION;
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            } else {
                startHandOut(client);
            }
            recentInteraction = null;
            recentInteractionPlayer = null;
        }
        // Each phase advances once its clip is no longer running. A null or replaced clip counts
        // as finished, so several phases can pass in one tick.
        if (openingPhase == OpeningPhase.INTERACTION && !isRunning(openingInteraction)) startHandOut(client);
        if (openingPhase == OpeningPhase.HAND_OUT && !isRunning(openingHandOut)) {
            visualStack = ItemStack.EMPTY;
            openingPhase = OpeningPhase.HAND_IN;
            openingHandIn = PunchyAnimationManager.resolveHandedClip("hand_in", client, InteractionHand.MAIN_HAND);
            play(client, openingHandIn);
        }
        if (openingPhase == OpeningPhase.HAND_IN && !isRunning(openingHandIn)) finishOpening(client);
        clientTick++;
        // Example: set to 4 by a cursor change, it reads 3, 2, 1, then 0 on the fourth tick, when
        // pendingStack becomes visible and the counter returns to -1.
        if (transferTicks > 0 && --transferTicks == 0) {
            transferTicks = -1;
            visualStack = pendingStack;
            pendingStack = ItemStack.EMPTY;
        }
        syncVisualWithCursor();
    }

    /**
     * Before READY this hook only flags a deferred punch. Drags (QUICK_CRAFT) show the new cursor
     * stack at once and do not punch. Other cursor changes queue the stack for the transfer delay
     * and punch, and a slot click that leaves the cursor unchanged still punches.
     */
    public static void onCursorChanged(AbstractContainerScreen<?> container, Slot slot, ItemStack before, ItemStack after, ContainerInput type) {
        if (container == null || container != screen || !opened) return;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) return;
        boolean cursorChanged = !ItemStack.matches(before, after);
        if (openingPhase != OpeningPhase.READY) {
            if (slot != null || cursorChanged) deferredOpeningPunch = true;
            return;
        }
        if (type == ContainerInput.QUICK_CRAFT) {
            if (cursorChanged) {
                transferTicks = -1;
                pendingStack = ItemStack.EMPTY;
                visualStack = after.isEmpty() ? ItemStack.EMPTY : after.copy();
            }
            return;
        }
        if (slot == null && !cursorChanged) return;
        if (cursorChanged) {
            pendingStack = after.isEmpty() ? ItemStack.EMPTY : after.copy();
            transferTicks = ITEM_TRANSFER_TICKS;
        }
        playPunch(client);
    }

    /**
     * Plays the configured punch clip on the main arm, only in READY and at most once per counted
     * tick; a null clip from the resolver means no punch.
     */
    private static void playPunch(Minecraft client) {
        if (client == null || client.player == null || openingPhase != OpeningPhase.READY) return;
        if (lastPunchRequestTick == clientTick) return;
        lastPunchRequestTick = clientTick;
        AnimationClip clip = CustomAnimationResolver.resolveSpatialGuiCompatClip(client);
        if (clip == null) return;
        // If this clip is already playing, it restarts from the current pose with a short blend,
        // unless it is still inside the retrigger threshold.
        boolean sameSwing = PunchyAnimationManager.POSE_HANDLER.isPlaying() && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
        if (sameSwing && PunchyAnimationManager.POSE_HANDLER.getCurrentTime() < Math.min(MIN_RETRIGGER_PROGRESS_SECONDS, clip.getLength() * 0.3f)) return;
        float speed = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Example: previous punch at tick 10, now tick 13; 13 - 10 = 3 is within 4, so blend-in is
        // skipped. A value of -1 means there was no earlier punch.
        boolean skipBlendIn = lastPunchTick >= 0L && clientTick - lastPunchTick <= FAST_TRIGGER_WINDOW_TICKS;
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(client.player.getMainArm());
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        if (sameSwing) {
            PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(RETRIGGER_BLEND_SECONDS);
            PunchyAnimationManager.POSE_HANDLER.playWithBlendFromCurrentDynamic(clip, speed, false);
        }
        else PunchyAnimationManager.POSE_HANDLER.play(clip, speed, skipBlendIn, false);
        lastPunchTick = clientTick;
    }

    /**
     * The carried stack shows at once, cancelling any pending transfer, and the hand punches.
     */
    public static void onDragSlotAdded(AbstractContainerScreen<?> container, ItemStack carried) {
        if (container == null || container != screen || openingPhase != OpeningPhase.READY || carried == null || carried.isEmpty()) return;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) return;
        transferTicks = -1;
        pendingStack = ItemStack.EMPTY;
        visualStack = carried.copy();
        playPunch(client);
    }

    public static void onTabClicked(CreativeModeInventoryScreen container) {
        if (container == null || container != screen || !opened || openingPhase != OpeningPhase.READY) return;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) return;
        playPunch(client);
    }

    public static void onInterfaceControlClicked() {
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.player != null && screen != null && opened
            && openingPhase == OpeningPhase.READY && client.screen == screen) playPunch(client);
    }

    public static boolean isHandlingScreen(Minecraft client) {
        return client != null && opened && screen != null && client.screen == screen && PunchyConfig.isSpatialGuiCompatEnabled();
    }

    /**
     * Also true for a qualifying screen that tick has not yet adopted.
     */
    public static boolean suppressMainHandEquip(Minecraft client) {
        return client != null && client.player != null && PunchyConfig.isModEnabled() && PunchyConfig.isSpatialGuiCompatEnabled()
            && (isHandlingScreen(client) || activeScreen(client) != null);
    }

    /**
     * Pose overrides apply only to the local player's main arm. They hold while the handled screen
     * is in HAND_IN or READY, or during closing hand_out with no screen open.
     */
    private static boolean isTuningActive(Player player, HumanoidArm arm) {
        Minecraft client = Minecraft.getInstance();
        return client != null && player == client.player && arm == player.getMainArm()
            && PunchyConfig.isSpatialGuiCompatEnabled()
            && ((isHandlingScreen(client) && (openingPhase == OpeningPhase.HAND_IN || openingPhase == OpeningPhase.READY))
                || closingPhase == ClosingPhase.HAND_OUT && client.screen == null);
    }

    /**
     * Null means no override. Offsets from current replace the configured ones, so only the other
     * profile values come from the config.
     */
    public static ArmToolTuning.Profile armProfile(Player player, HumanoidArm arm, ArmToolTuning.Profile current) {
        if (!isTuningActive(player, arm)) return null;
        PunchyTuningConfig.EmptyHandEntry tuning = PunchyTuningConfig.getSpatialGuiCompatTuning();
        if (tuning == null || tuning.armTransforms == null) return null;
        PunchyTuningConfig.Pose pose = arm == HumanoidArm.LEFT ? tuning.armTransforms.left : tuning.armTransforms.right;
        if (pose == null) return null;
        ArmToolTuning.Profile spatial = pose.toArm();
        if (current != null) {
            spatial.offX = current.offX;
            spatial.offY = current.offY;
            spatial.offZ = current.offZ;
        }
        return spatial;
    }

    public static ToolTuning.Profile itemProfile(Player player, HumanoidArm arm) {
        if (!isTuningActive(player, arm)) return null;
        PunchyTuningConfig.EmptyHandEntry tuning = PunchyTuningConfig.getSpatialGuiCompatTuning();
        if (tuning == null || tuning.transforms == null) return null;
        PunchyTuningConfig.Pose pose = arm == HumanoidArm.LEFT ? tuning.transforms.left : tuning.transforms.right;
        return pose == null ? null : pose.toTool();
    }

    /**
     * Closing to no screen starts the closing clips at once; tick then sees screen as null and
     * only steps the closing phases.
     */
    public static void onScreenChange(Screen next) {
        Minecraft client = Minecraft.getInstance();
        if (next == null && client != null && client.player != null && screen != null && client.screen == screen
            && PunchyConfig.isModEnabled() && PunchyConfig.isSpatialGuiCompatEnabled()) beginClose(client);
    }

    /**
     * With an empty main hand there is nothing to put back, so state is just reset. Otherwise the
     * open state is cleared but opened stays true, and the hand shows nothing while hand_out
     * plays.
     */
    private static void beginClose(Minecraft client) {
        if (client.player.getMainHandItem().isEmpty()) {
            reset();
            return;
        }
        screen = null;
        openingPhase = OpeningPhase.NONE;
        transferTicks = -1;
        pendingStack = ItemStack.EMPTY;
        lastPunchRequestTick = -1L;
        visualStack = ItemStack.EMPTY;
        closingHandOut = PunchyAnimationManager.resolveHandedClip("hand_out", client, InteractionHand.MAIN_HAND);
        closingPhase = ClosingPhase.HAND_OUT;
        play(client, closingHandOut);
    }

    /**
     * Null means no override. While open, the stack is shown only if the client's screen is still
     * the handled one; while closing, only if no screen is open.
     */
    public static ItemStack renderStack(Player player, HumanoidArm arm) {
        Minecraft client = Minecraft.getInstance();
        return !PunchyConfig.isSpatialGuiCompatEnabled() || !opened || player == null || client == null
            || player != client.player || arm != player.getMainArm()
            || (closingPhase == ClosingPhase.NONE && client.screen != screen)
            || (closingPhase != ClosingPhase.NONE && client.screen != null) ? null : visualStack;
    }

    /**
     * Leaves recentInteraction in place; resetSession clears that too.
     */
    public static void reset() {
        screen = null;
        opened = false;
        openingPhase = OpeningPhase.NONE;
        openingInteraction = null;
        openingHandOut = null;
        openingHandIn = null;
        closingPhase = ClosingPhase.NONE;
        closingHandOut = null;
        closingHandIn = null;
        transferTicks = -1;
        visualStack = ItemStack.EMPTY;
        pendingStack = ItemStack.EMPTY;
        deferredOpeningPunch = false;
        lastPunchRequestTick = -1L;
        lastPunchTick = -1L;
        clientTick = 0L;
    }

    public static void resetSession() {
        reset();
        recentInteraction = null;
        recentInteractionPlayer = null;
    }

    public static void recordInteraction(Minecraft client, AnimationClip clip) {
        if (client == null || client.player == null || clip == null || !PunchyConfig.isSpatialGuiCompatEnabled()) return;
        recentInteraction = clip;
        recentInteractionPlayer = client.player;
        recentInteractionAt = System.nanoTime();
    }

    private static void startHandOut(Minecraft client) {
        openingInteraction = null;
        if (visualStack.isEmpty()) {
            finishOpening(client);
            return;
        }
        openingHandOut = PunchyAnimationManager.resolveHandedClip("hand_out", client, InteractionHand.MAIN_HAND);
        openingPhase = OpeningPhase.HAND_OUT;
        play(client, openingHandOut);
    }

    /**
     * READY is set before playPunch, which does nothing in any other phase. A deferred punch then
     * queues the carried stack for the transfer delay; otherwise the hand syncs with the cursor at
     * once.
     */
    private static void finishOpening(Minecraft client) {
        openingPhase = OpeningPhase.READY;
        if (deferredOpeningPunch) {
            deferredOpeningPunch = false;
            playPunch(client);
            if (screen instanceof AbstractContainerScreen<?> container) {
                pendingStack = container.getMenu().getCarried().copy();
                transferTicks = ITEM_TRANSFER_TICKS;
            }
        } else syncVisualWithCursor();
    }

    /**
     * Only in READY and with no transfer pending, so a delayed swap is not overwritten.
     */
    private static void syncVisualWithCursor() {
        if (openingPhase != OpeningPhase.READY || transferTicks >= 0) return;
        if (screen instanceof AbstractContainerScreen<?> container) {
            ItemStack carried = container.getMenu().getCarried();
            if (!ItemStack.matches(visualStack, carried)) visualStack = carried.copy();
        }
    }

    /**
     * A clip also counts as finished when the pose handler has stopped or moved on to another
     * clip.
     */
    private static boolean isRunning(AnimationClip clip) {
        return clip != null && PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip
            && PunchyAnimationManager.POSE_HANDLER.getCurrentTime() < clip.getLength();
    }

    private static void play(Minecraft client, AnimationClip clip) {
        if (clip == null || client.player == null) return;
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(client.player.getMainArm());
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.play(clip, PunchyAnimationManager.clipSpeedMultiplier(clip), true, false);
    }

    /**
     * Forces Spatial GUI's first-person interface settings on without touching the player's other
     * Spatial GUI choices. The config is written only when one of these three fields is actually off.
     */
    public static void enableFirstPersonSettings() {
        if (!PunchyConfig.isSpatialGuiCompatAvailable()) return;
        try {
            Class<?> configClass = Class.forName("org.tastytrash.spatialGUI.client.SpatialGUIConfig");
            Object config = Class.forName("org.tastytrash.spatialGUI.SpatialGUI").getField("config").get(null);
            if (config == null) return;
            Field inventory = configClass.getField("firstPersonModeInventory");
            Field containers = configClass.getField("firstPersonModeContainers");
            Field crosshair = configClass.getField("useCrosshairForFirstPerson");
            // If all three settings are already on, the config is left untouched.
            if (inventory.getBoolean(config) && containers.getBoolean(config) && crosshair.getBoolean(config)) return;
            // Every reflective lookup happens before the first write, so a missing class or method
            // leaves the config unchanged.
            Class<?> autoConfigClass = Class.forName("me.shedaniel.autoconfig.AutoConfig");
            Object holder = autoConfigClass.getMethod("getConfigHolder", Class.class).invoke(null, configClass);
            Method save = Class.forName("me.shedaniel.autoconfig.ConfigHolder").getMethod("save");
            inventory.setBoolean(config, true);
            containers.setBoolean(config, true);
            crosshair.setBoolean(config, true);
            save.invoke(holder);
        } catch (ReflectiveOperationException ignored) {
            // Spatial GUI is absent or uses an incompatible internal shape.
        }
    }

    /**
     * Returns the client's container screen only when the camera is first person, Spatial GUI's
     * renderer has hooked that same screen and its effective first-person mode is on; otherwise
     * returns null.
     */
    private static Screen activeScreen(Minecraft client) {
        if (client == null || client.player == null || client.options == null
            || !client.options.getCameraType().isFirstPerson()
            || !(client.screen instanceof AbstractContainerScreen<?> current)) return null;
        // The lookup runs once. If a required method is missing, rendererMethod is set to null,
        // which disables this check. The nested group is optional and serves only the creative
        // inventory.
        if (!lookedUp) {
            lookedUp = true;
            try {
                Class<?> api = Class.forName("org.tastytrash.spatialGUI.client.SpatialGUIClient");
                rendererMethod = api.getMethod("renderer");
                effectiveFirstPersonMethod = api.getMethod("getEffectiveFirstPersonMode");
                hookedScreenMethod = Class.forName("org.tastytrash.spatialGUI.render.SpatialGUIRenderer").getMethod("getHookedScreen");
                try {
                    setEffectiveFirstPersonMethod = api.getMethod("setEffectiveFirstPersonMode", boolean.class);
                    Class<?> spatialGui = Class.forName("org.tastytrash.spatialGUI.SpatialGUI");
                    spatialConfigField = spatialGui.getField("config");
                    inventoryFirstPersonField = Class.forName("org.tastytrash.spatialGUI.client.SpatialGUIConfig")
                        .getField("firstPersonModeInventory");
                } catch (ReflectiveOperationException ignored) {
                    // Without these, first-person mode is not forced for the creative inventory.
                }
            } catch (ReflectiveOperationException ignored) {
                rendererMethod = null;
                return null;
            }
        }
        if (rendererMethod == null) return null;
        try {
            Object renderer = rendererMethod.invoke(null);
            if (renderer == null || hookedScreenMethod.invoke(renderer) != current) return null;
            boolean firstPerson = Boolean.TRUE.equals(effectiveFirstPersonMethod.invoke(null));
            // For the creative inventory, if firstPersonModeInventory is on but the effective mode
            // is off, the effective mode is switched on and the screen counts as first person.
            if (!firstPerson && current instanceof CreativeModeInventoryScreen
                && spatialConfigField != null && inventoryFirstPersonField != null && setEffectiveFirstPersonMethod != null) {
                Object config = spatialConfigField.get(null);
                if (config != null && inventoryFirstPersonField.getBoolean(config)) {
                    setEffectiveFirstPersonMethod.invoke(null, true);
                    firstPerson = true;
                }
            }
            return firstPerson ? current : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
