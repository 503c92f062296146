/*
 * Writes a Bedrock attachable, geometry and animation for one vanilla item into a temporary pack,
 * boots the game on it, then checks what the hand drew and how far the item's bone is turned.
 * drawn reduces the renderer's submitted nodes to comparable strings, and boneTurn reads the
 * rotation angle of the bone the system resolved for the item stack. The apple test compares a
 * boot without the pack against one with it; the crossbow test checks that only the shot fires the
 * clip, not charging.
 */
package punchy.client.bedrockitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.Drawn;
import punchy.client.modelparts.util.ModelPartMath;
import standin.launch.StandInGame;

/** Pack Bedrock items: loaded on reload, drawn for their item only, their bone turned by the clip of the use type. */
class BedrockItemSystemTest {

    /** What the hand drew: "item" for the host's item, the texture of each custom geometry. */
    private static List<String> drawn(StandInGame game) {
        // Any node that is neither a model part nor an item is cast to RenderType, so such nodes
        // must carry one as their subject.
        return game.minecraft().gameRenderer.getSubmitNodeStorage().nodes().stream()
                .filter(n -> !n.kind().equals("model_part"))
                .map(n -> n.kind().equals("item") ? "item" : ((RenderType) n.subject()).texture().toString()).toList();
    }

    /** Degrees the item's bone (named after the item) was last drawn turned by. */
    private static float boneTurn(String item) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(item)));
        // Parts are keyed by bone name, and bedrockItem names the one bone after the item.
        ModelPart bone = BedrockItemSystem.get().resolveDefinition(stack).getParts(HumanoidArm.RIGHT).get(item);
        return (float) Math.toDegrees(ModelPartMath.getLocalMatrix(bone).getNormalizedRotation(new Quaternionf()).angle());
    }

    /** Writes a pack's Bedrock item whose one bone turns 90 degrees halfway through its clip for the use type. */
    private static void bedrockItem(Path pack, String item, String type) throws IOException {
        // %1$s (the item) fills the identifier, texture and geometry names; %2$s maps the use type
        // key to the animation "animation.<item>_3d.<type>".
        write(pack, "attachables/" + item + ".json", """
                {"format_version": "1.10.0", "minecraft:attachable": {"description": {
                  "identifier": "minecraft:%1$s", "textures": {"default": "textures/items/%1$s_3d"},
                  "geometry": {"default": "geometry.%1$s_3d"}, "animations": {"%2$s": "animation.%1$s_3d.%2$s"}}}}"""
                .formatted(item, type));
        // One 2x2x2 cube on a bone pivoted at the origin, with a 16x16 texture.
        write(pack, "models/entity/" + item + "_3d.geo.json", """
                {"format_version": "1.12.0", "minecraft:geometry": [{"description": {"identifier": "geometry.%s_3d",
                  "texture_width": 16, "texture_height": 16},
                  "bones": [{"name": "%s", "pivot": [0, 0, 0], "cubes": [{"origin": [-1, 0, -1], "size": [2, 2, 2], "uv": [0, 0]}]}]}]}"""
                .formatted(item, item));
        // x rotation goes 0, 90 at 0.5 s, then back to 0 at 1.0 s.
        write(pack, "animations/" + item + "_3d.animation.json", """
                {"format_version": "1.8.0", "animations": {"animation.%s_3d.%s": {"animation_length": 1.0,
                  "bones": {"%s": {"rotation": {"0.0": [0, 0, 0], "0.5": [90, 0, 0], "1.0": [0, 0, 0]}}}}}}"""
                .formatted(item, type, item));
    }

    private static void write(Path pack, String path, String json) throws IOException {
        // Every pack file goes under the testpack namespace.
        Drawn.write(pack.resolve("assets/testpack/" + path), json);
    }

    @Test
    void aPackAppleEatsWithItsOwnClip(@TempDir Path pack) throws IOException {
        // Without the pack the apple draws only as the vanilla item.
        StandInGame game = StandInGame.boot();
        game.run("state food 10", "give main minecraft:apple 3", "tick 10");
        assertEquals(List.of("item"), drawn(game));

        bedrockItem(pack, "apple", "useeat");
        // With the pack the draw becomes the attachable's texture, with the testpack namespace and
        // a .png ending; bread has no definition, so resolving it gives null.
        game = StandInGame.boot(pack);
        game.run("tick 1");
        assertEquals(List.of("testpack:textures/items/apple_3d.png"), drawn(game));
        assertNull(BedrockItemSystem.get().resolveDefinition(new ItemStack(Items.BREAD)));
        assertEquals(0.0F, boneTurn("apple"), 1e-3F);
        // 11 ticks are 0.55 s, near the 0.5 s peak, so the bone reads about 90 degrees within 5.
        game.run("hold use", "tick 11");
        assertEquals(90.0F, boneTurn("apple"), 5.0F);
    }

    @Test
    void aPackCrossbowPlaysItsShotClipWhenTheChargedCrossbowFires(@TempDir Path pack) throws IOException {
        bedrockItem(pack, "crossbow", "usecrossbowshot");
        StandInGame game = StandInGame.boot(pack);
        // Arrows in the off hand, 28 ticks of holding use to charge, then release leaves the
        // crossbow charged; with no shot yet the bone is still at rest.
        game.run("give off minecraft:arrow 8", "give main minecraft:crossbow", "tick 10", "hold use", "tick 28",
                "release use", "tick 10");
        assertEquals(0.0F, boneTurn("crossbow"), 1e-3F);
        // A press of use fires the charged crossbow, and 11 ticks later the shot clip is near its
        // 0.5 s peak.
        game.run("press use", "tick 11");
        assertEquals(90.0F, boneTurn("crossbow"), 5.0F);
    }
}
