package punchy.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import punchy.client.animation.PunchyAnimationManager;
import punchy.config.PunchyConfig;
import standin.launch.StandInGame;

/** None of the other mods is installed: with their compat settings on, the hooks stay out of Punchy's way. */
class CompatHooksTest {

    @Test
    void withTheCompatSettingsOnTheAttackStillPlays() {
        StandInGame game = StandInGame.boot();
        // Changing a snapshot keeps every other setting at its current value.
        PunchyConfig.Data data = PunchyConfig.snapshot();
        data.bettercombatCompat = true;
        data.swordBlockingCompat = true;
        PunchyConfig.applyAndSave(data);
        // Neither compat mod is present, so with both flags on the sword attack must still play.
        game.run("give main minecraft:diamond_sword", "tick 20", "press attack", "tick 2");
        assertEquals("attack", PunchyAnimationManager.POSE_HANDLER.getCurrentClip().getName());
    }
}
