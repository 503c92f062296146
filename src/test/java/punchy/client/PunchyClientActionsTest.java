package punchy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.io.IOException;
import java.nio.file.Path;
import java.util.stream.Stream;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import punchy.Drawn;
import standin.launch.StandInGame;

/** The player's actions through the running game: each plays its clip on the first-person hand. */
class PunchyClientActionsTest {
    /**
     * JUnit creates this folder once for the class, and it is used as the pack root.
     */
    @TempDir
    static Path pack;
    private static StandInGame game;

    /**
     * A pack whose tuning delays a chest's screen by a second, plays throw_item when it closes and when a rod is cast,
     * use_item when it is reeled in, and gives the golden sword an attack for strafing left and one for strafing right.
     */
    @BeforeAll
    static void boot() throws IOException {
        // The file path matches the tuning path PunchyTuningConfig reads, so its entries join that
        // stack as a pack layer.
        Drawn.write(pack.resolve("assets/minecraft/punchy/compat/default_tuning.json"), """
                {"customAnimation": [{"type": "interaction", "items": ["minecraft:chest"], "animation": "interact",
                  "interfaceDelay": 1.0, "close_animation": "throw_item"},
                  {"type": "fishingrod", "items": ["minecraft:fishing_rod"], "throw_animation": "throw_item",
                   "pull_animation": "use_item"},
                  {"type": "attack", "items": ["minecraft:golden_sword"], "variations": [
                   {"name": "throw_item", "direction": "left"}, {"name": "use_item", "direction": "right"}]}]}""");
        // The game is booted once and reused by every test in the class.
        game = StandInGame.boot(pack);
    }

    /**
     * Each row gives setup, action, expected clip, follow-up, expected clip. Several commands
     * share one string, separated by newlines. In the fishing rod row, casting plays throw_item
     * from the pack's throw_animation, and pressing use again after 20 ticks plays use_item from
     * pull_animation.
     */
    static Stream<Arguments> actions() {
        return Stream.of(
                arguments("give main minecraft:diamond_sword", "press attack", "attack", "tick 10", "none"),
                arguments("block 0 0 2 minecraft:grass_block\naim block 0 0 2\ngive main minecraft:bone_meal 4",
                        "press use", "use_item", "tick 10", "none"),
                arguments("state food 10\naim none\ngive main minecraft:apple", "hold use\ntick 5", "use_eat",
                        "release use", "none"),
                arguments("aim none\ngive main minecraft:potion", "hold use\ntick 5", "use_drink", "release use", "none"),
                arguments("give off minecraft:arrow 8\ngive main minecraft:bow", "hold use\ntick 10", "use_bow",
                        "release use", "use_bow_shot"),
                arguments("give off minecraft:arrow 8\ngive main minecraft:crossbow", "hold use\ntick 10", "use_crossbow",
                        "tick 20\nrelease use\ntick 5\npress use", "use_crossbow_shot"),
                arguments("give main minecraft:trident", "hold use\ntick 12", "use_trident", "release use",
                        "use_trident_throw"),
                arguments("aim none\ngive main minecraft:splash_potion", "press use", "throw_item", "tick 10", "none"),
                arguments("aim none\ngive main minecraft:fishing_rod", "press use", "throw_item", "tick 20\npress use",
                        "use_item"));
    }

    @ParameterizedTest(name = "{2} then {4}")
    @MethodSource("actions")
    void actionPlaysItsClip(String setup, String action, String clip, String next, String nextClip) {
        // Two ticks after the action give the clip time to start before the check.
        game.run("reset", "tick 10", setup, "tick 20", action, "tick 2");
        assertEquals(clip, Drawn.clip());
        game.run(next, "tick 2");
        assertEquals(nextClip, Drawn.clip());
    }

    @Test
    void chestScreenWaitsForTheInterfaceDelayAndItsCloseAnimationPlays() {
        // The chest entry sets interfaceDelay to 1.0, so right after the press the interact clip
        // plays while no screen is open yet.
        game.run("reset", "tick 10", "block 0 0 2 minecraft:chest", "aim block 0 0 2", "tick 5", "press use", "tick 2");
        assertEquals("interact", Drawn.clip());
        assertNull(game.minecraft().screen);
        // Waiting 1.1 seconds passes the one-second delay, after which the container screen is
        // open. Closing it with escape plays the close_animation, throw_item.
        game.run("wait 1.1", "tick 2");
        assertInstanceOf(ContainerScreen.class, game.minecraft().screen);
        game.run("press escape", "tick 2");
        assertEquals("throw_item", Drawn.clip());
    }

    @Test
    void strafingPicksTheAttackVariationOfThatSide() {
        // Holding left before the attack selects the variation whose direction is left, which is
        // throw_item.
        game.run("reset", "wait 0.3", "tick 10", "give main minecraft:golden_sword", "tick 20", "hold left", "tick 5",
                "press attack", "tick 2");
        assertEquals("throw_item", Drawn.clip());
        // The left key is released and 20 ticks pass before right is held, so the second attack
        // picks the right-hand variation, use_item.
        game.run("release left", "tick 20", "hold right", "tick 5", "press attack", "tick 2", "release right");
        assertEquals("use_item", Drawn.clip());
    }
}
