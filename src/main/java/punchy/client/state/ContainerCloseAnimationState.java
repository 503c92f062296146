/*
 * Tracks a container screen opened by the player so a close animation can play once it closes.
 * recordCandidate stores the hand, level, player UUID, animation name and a timestamp; tick binds
 * that candidate to the next container screen shown within five seconds, and once the bound screen
 * is replaced, it queues the close animation through UseItemStateMachine if the level and player
 * still match. Both pieces of state are static and shared, and reset clears them together.
 */
package punchy.client.state;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;

public final class ContainerCloseAnimationState {
    /**
     * Five seconds in nanoseconds; a candidate older than this is discarded when a container
     * screen appears.
     */
    private static final long CANDIDATE_VALID_NANOS = 5_000_000_000L;

    private static Candidate candidate;
    private static ActiveContainer activeContainer;

    private ContainerCloseAnimationState() {
    }

    public static void recordCandidate(Minecraft client, InteractionHand hand, String closeAnimation) {
        // A missing client, level, player or hand drops any earlier candidate rather than leaving
        // a stale one to bind later.
        if (client == null || client.level == null || client.player == null || hand == null) {
            candidate = null;
            return;
        }
        candidate = new Candidate(
                hand,
                client.level,
                client.player.getUUID(),
                closeAnimation,
                System.nanoTime()
        );
    }

    public static void clearCandidate() {
        candidate = null;
    }

    public static void reset() {
        candidate = null;
        activeContainer = null;
    }

    public static void tick(Minecraft client) {
        if (client == null) {
            return;
        }
        Screen currentScreen = client.screen;
        // Any change of screen, including to none, counts as closing; the record is cleared before
        // queueing so the close animation fires once.
        if (activeContainer != null && activeContainer.screen() != currentScreen) {
            ActiveContainer closing = activeContainer;
            activeContainer = null;
            // These checks skip the animation after a world change or when a different player is
            // now active.
            if (closing.level() == client.level
                    && client.player != null
                    && closing.playerId().equals(client.player.getUUID())) {
                UseItemStateMachine.queueCloseAnimation(client, closing.hand(), closing.closeAnimation());
            }
        }

        // While a container is tracked, no new candidate binds; the player inventory and creative
        // screens never count as containers.
        if (activeContainer != null || !isContainerScreen(currentScreen)) {
            return;
        }
        Candidate opening = candidate;
        // The candidate is consumed whether or not it matches, so one recorded use binds at most
        // one screen.
        candidate = null;
        if (opening == null
                || opening.level() != client.level
                || client.player == null
                || !opening.playerId().equals(client.player.getUUID())
                || System.nanoTime() - opening.recordedAtNanos() > CANDIDATE_VALID_NANOS) {
            return;
        }
        activeContainer = new ActiveContainer(
                currentScreen,
                opening.hand(),
                opening.level(),
                opening.playerId(),
                opening.closeAnimation()
        );
    }

    private static boolean isContainerScreen(Screen screen) {
        return screen instanceof AbstractContainerScreen<?>
                && !(screen instanceof InventoryScreen)
                && !(screen instanceof CreativeModeInventoryScreen);
    }

    private record Candidate(
            InteractionHand hand,
            Level level,
            UUID playerId,
            String closeAnimation,
            long recordedAtNanos
    ) {
    }

    private record ActiveContainer(
            Screen screen,
            InteractionHand hand,
            Level level,
            UUID playerId,
            String closeAnimation
    ) {
    }
}
