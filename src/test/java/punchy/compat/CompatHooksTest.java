package punchy.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.state.UseItemStateMachine;
import punchy.config.PunchyConfig;
import standin.launch.StandInGame;

/** None of the other mods is installed: with their compat settings on, every hook stays out of Punchy's way. */
class CompatHooksTest {
    private static StandInGame game;

    @BeforeAll
    static void boot() {
        game = StandInGame.boot();
        PunchyConfig.Data data = PunchyConfig.snapshot();
        data.bettercombatCompat = true;
        data.swordBlockingCompat = true;
        PunchyConfig.applyAndSave(data);
    }

    private static String clip() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        return handler.isPlaying() ? handler.getCurrentClip().getName() : "none";
    }

    @Test
    void aFullTickWithEveryHookStillPlaysTheAttack() {
        game.run("reset", "give main minecraft:diamond_sword", "tick 20", "press attack", "tick 2");
        assertFalse(BetterCombatCompat.isAvailable());
        assertFalse(SpellEngineCompat.isAvailable());
        assertFalse(FirstPersonModelCompat.isRenderingPlayer());
        assertEquals("attack", clip());
    }

    /** The block request reaches UseItemStateMachine's tick, which gates it on the absent mod and plays nothing. */
    @Test
    void aSwordBlockRequestWithoutTheModPlaysNoBlockingClip() {
        game.run("reset", "give main minecraft:diamond_sword", "tick 20");
        assertFalse(SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(InteractionHand.MAIN_HAND));
        UseItemStateMachine.requestSwordBlockingCompat(InteractionHand.MAIN_HAND);
        game.run("hold use", "tick 5");
        assertNotEquals("sword_blocking_compat", clip());
        game.run("release use", "press attack", "tick 2");
        assertEquals("attack", clip());
    }
}
