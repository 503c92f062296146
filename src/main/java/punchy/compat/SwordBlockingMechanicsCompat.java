/*
 * When Sword Blocking Mechanics is loaded, registers a client tick that watches for the player
 * starting to use an item in that mod's blocking tag. On the tick when blocking begins, it asks
 * the use-item state machine to play the sword blocking clip. wasBlocking stops the request from
 * repeating on later ticks of the same block.
 */
package punchy.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;

import punchy.client.state.UseItemStateMachine;
import punchy.config.PunchyConfig;
import punchy.platform.Services;

/**
 * Sword Blocking Mechanics: while its setting is on, blocking with a sword plays Punchy's "sword_blocking_compat" clip.
 */
public final class SwordBlockingMechanicsCompat {
    private static final String MOD_ID = "swordblockingmechanics";
    /**
     * An item tag in the mod's own namespace; items in it count as able to sword-block.
     */
    private static final TagKey<Item> CAN_BLOCK = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "can_perform_sword_blocking"));

    private static boolean available;
    private static boolean wasBlocking;

    private SwordBlockingMechanicsCompat() {
    }

    public static void initialize() {
        available = Services.PLATFORM.isModLoaded(MOD_ID);
        if (available) {
            Services.CLIENT.registerClientTickEnd(SwordBlockingMechanicsCompat::tick);
        }
    }

    public static boolean shouldUseBlockingAnimation(InteractionHand hand) {
        if (!available || hand == null || !PunchyConfig.isSwordBlockingCompatEnabled()) {
            return false;
        }
        return Minecraft.getInstance().player.getItemInHand(hand).is(CAN_BLOCK);
    }

    private static void tick(Minecraft client) {
        boolean blocking = client.player != null && client.player.isUsingItem()
                && shouldUseBlockingAnimation(client.player.getUsedItemHand());
        if (blocking && !wasBlocking) {
            UseItemStateMachine.requestSwordBlockingCompat(client.player.getUsedItemHand());
        }
        // Updated every tick, so releasing and then blocking again triggers a new request.
        wasBlocking = blocking;
    }
}
