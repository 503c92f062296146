package punchy.client.renderer.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.client.renderer.SubmitNodeStorage;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import standin.launch.StandInGame;

/** A per-item offset set in the Hand Editor moves that item only. */
class VanillaFirstPersonItemLayerTest {

    private static float drawnItemX(StandInGame game) {
        for (SubmitNodeStorage.Node node : game.minecraft().gameRenderer.getSubmitNodeStorage().nodes()) {
            if (node.kind().equals("item")) {
                return node.pose().getTranslation(new Vector3f()).x;
            }
        }
        throw new AssertionError("no item drawn");
    }

    @Test
    void aPerItemOffsetMovesOnlyThatItem() {
        StandInGame game = StandInGame.boot();
        game.run("give main minecraft:diamond_sword", "tick 10");
        float rest = drawnItemX(game);
        // "This Item" scope: the slider edits the sword's own profile (offX 1.2 at 0.8).
        game.run("open punchy.client.config.PunchyConfigScreen", "click Hand Editor", "slider offX 0.8", "tick 1");
        assertEquals(rest + 1.2F, drawnItemX(game), 0.01F);
        game.run("give main minecraft:iron_pickaxe", "tick 20");
        assertEquals(rest, drawnItemX(game), 0.01F);
        game.run("give main minecraft:diamond_sword", "tick 20");
        assertEquals(rest + 1.2F, drawnItemX(game), 0.01F);
    }
}
