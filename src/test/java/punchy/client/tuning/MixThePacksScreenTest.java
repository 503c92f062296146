package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.Drawn;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.config.PunchyConfig;
import standin.launch.StandInGame;

/** Two packs offer "attack" (packb on top); a pick in Mix Packs makes the sword's attack play that pack's variant. */
class MixThePacksScreenTest {
    @TempDir
    static Path packs;
    private static StandInGame game;

    /** A pack folder whose "attack" clip lasts the given time; packa also files an "attack" entry for the sword. */
    private static Path pack(String name, String length) throws IOException {
        Path dir = packs.resolve(name);
        Drawn.write(dir.resolve("assets/minecraft/punchy/animations/attack.animation.json"), "{\"format_version\":\"1.8.0\",\"animations\":{\"attack\":{\"animation_length\":" + length
                + ",\"bones\":{\"right_arm\":{\"rotation\":{\"0\":[0,0,0],\"0.1\":[-60,0,0]}}}}}}");
        if (name.equals("packa")) {
            Drawn.write(dir.resolve("assets/minecraft/punchy/compat/default_tuning.json"), """
                    {"customAnimation": [{"type": "attack", "items": ["minecraft:diamond_sword"], "name": "attack"}]}""");
        }
        return dir;
    }

    @BeforeAll
    static void boot() throws IOException {
        // packb is given last and sits on top, so with no picks its 0.5 s clip plays.
        game = StandInGame.boot(pack("packa", "0.75"), pack("packb", "0.5"));
    }

    @BeforeEach
    void defaults() {
        // The game is shared, so each test starts from default settings and a fresh mix. Otherwise
        // picks from an earlier test would carry over.
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
        PunchyAnimationManager.requestMixReload();
        game.run("reset", "give main minecraft:diamond_sword", "tick 20");
    }

    /** Clicks the Mix Packs rows given (a row once per click), then swings: the length of the attack clip that plays. */
    private static float attackAfter(String... clicks) {
        game.run("press key.punchy.mix_packs", "tick");
        assertInstanceOf(MixThePacksScreen.class, game.minecraft().screen);
        // A row is named by its current label, which changes with each click.
        for (String click : clicks) {
            game.run("click " + click);
        }
        game.run("click Done", "tick 10", "press attack", "tick 2");
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        assertEquals("attack", handler.getCurrentClip().getName());
        return handler.getCurrentClip().getLength();
    }

    @Test
    void aPickedClipVariantPlays() {
        // With no picks, packb's 0.5 s clip plays.
        assertEquals(0.5F, attackAfter());
        // Two clicks on the attack row, each naming the label it shows at that moment, pick
        // packa's 0.75 s clip.
        assertEquals(0.75F, attackAfter("attack: Default (pack order)", "attack: file/packb"));
    }

    /** The held item's pick beats the type's, which beats the global pack priority. */
    @Test
    void thePackPriorityTypeAndHeldItemRowsEachChooseThePack() {
        // Picks persist between calls within one test, so each later row has to override the one
        // before to change the length.
        assertEquals(0.75F, attackAfter("Pack priority"));
        // A length of 0.3 s belongs to neither pack's attack (0.75 or 0.5).
        assertEquals(0.3F, attackAfter("Type attack", "Type attack", "Type attack"));
        assertEquals(0.5F, attackAfter("Held item", "Held item"));
    }
}
