package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import punchy.client.animation.PunchyAnimationManager;
import standin.launch.StandInGame;

/** Switching the held item in the running game. */
class HandEquipStateMachineTest {

    @Test
    void switchingItemsLowersTheOldOneRaisesTheNewOneAndHidesTheOffhandMeanwhile() {
        StandInGame game = StandInGame.boot();
        // The sword and shield settle for 20 ticks. Then the main hand switches to the pickaxe.
        game.run("give main minecraft:diamond_sword", "give off minecraft:shield", "tick 20", "give main minecraft:iron_pickaxe");
        List<String> drawn = new ArrayList<>();
        boolean shieldBack = false;
        // NaN means not seen yet. rest is the arm while the sword is still held.
        float rest = rightArmX(game, Float.NaN), arm = rest, lastOut = Float.NaN, firstIn = Float.NaN;
        for (int i = 0; i < 20; i++) {
            // Output is cleared each tick, so every check sees that tick's lines only.
            game.clearOutput();
            game.run("tick 1");
            String phase = HandEquipStateMachine.getActiveType();
            // A tick with no right_arm line keeps the last value.
            arm = rightArmX(game, arm);
            lastOut = "hand_out".equals(phase) ? arm : lastOut;
            // Only the first hand_in frame is kept.
            firstIn = "hand_in".equals(phase) && Float.isNaN(firstIn) ? arm : firstIn;
            // A null phase means the switch is over. The shield has to be drawn again in one of
            // those ticks.
            if (phase == null) {
                shieldBack |= game.output().stream().anyMatch(line -> line.contains("item left: minecraft:shield"));
                continue;
            }
            assertEquals(phase, PunchyAnimationManager.POSE_HANDLER.getCurrentClip().getName());
            // While either phase runs, the offhand shield must not be drawn.
            assertTrue(game.output().stream().noneMatch(line -> line.contains("item left: minecraft:shield")), phase);
            game.output().stream().filter(line -> line.contains("item right: "))
                    .forEach(line -> drawn.add(phase + " " + line.replaceAll(".*item right: (\\S+).*", "$1")));
        }
        // The old item is lowered, then the new one raised.
        assertEquals(List.of("hand_out minecraft:diamond_sword", "hand_in minecraft:iron_pickaxe"), drawn.stream().distinct().toList());
        assertTrue(shieldBack);
        // The last hand_out frame keeps the arm lowered: it does not snap back toward rest before hand_in.
        assertTrue(Math.abs(lastOut - rest) >= Math.abs(firstIn - rest), rest + " " + lastOut + " " + firstIn);
    }

    /** The right arm's drawn X rotation in the last output, or {@code last} when it did not change. */
    private static float rightArmX(StandInGame game, float last) {
        // The last right_arm line wins. The number read is the first value inside "R(".
        return game.output().stream().filter(line -> line.contains("right_arm: ")).reduce((a, b) -> b)
                .map(line -> Float.parseFloat(line.replaceAll(".* R\\((-?[\\d.]+),.*", "$1"))).orElse(last);
    }
}
