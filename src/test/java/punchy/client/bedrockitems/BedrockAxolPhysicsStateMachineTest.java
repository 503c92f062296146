/*
 * Boots a game with no pack, puts an axolotl bucket in the main hand, and reads the right-arm
 * axolotl physics rotation at partial tick 1.0 three times: at rest, just after an attack swing,
 * and 40 ticks later.
 */
package punchy.client.bedrockitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.HumanoidArm;
import org.junit.jupiter.api.Test;
import standin.launch.StandInGame;

/** A swing of a held axolotl bucket sloshes the axolotl, which settles back to rest. */
class BedrockAxolPhysicsStateMachineTest {

    private static float tilt() {
        return BedrockItemSystem.get().getAxolPhysicsPose(HumanoidArm.RIGHT, 1.0F).rotX();
    }

    @Test
    void aSwingSloshesTheAxolotlThenItSettles() {
        StandInGame game = StandInGame.boot();
        game.run("give main minecraft:axolotl_bucket", "tick 10");
        assertEquals(0.0F, tilt(), 1e-3F);
        game.run("press attack", "tick 2");
        // Two ticks after the swing the tilt must be more than 5 degrees either way.
        assertTrue(Math.abs(tilt()) > 5, "tilt after swing " + tilt());
        game.run("tick 40");
        // The looser 0.1 tolerance allows for a small leftover after 40 ticks of settling.
        assertEquals(0.0F, tilt(), 0.1F);
    }
}
