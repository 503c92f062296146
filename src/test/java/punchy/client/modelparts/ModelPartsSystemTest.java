/*
 * Writes a model-parts JSON for bone meal, and in the second test a tuning file as well, into a
 * temporary pack, boots the game on it, and compares the render nodes and bone poses with a boot
 * without the pack. The first test checks that the model replaces only bone meal's draw and that
 * its right_arm bone turns with the attack clip. The second test checks that particles tied to a
 * bone add a draw that disappears when the particles setting is turned off.
 */
package punchy.client.modelparts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.Drawn;
import punchy.client.modelparts.util.ModelPartMath;
import standin.launch.StandInGame;

/** A pack's model-parts bone meal: loaded on reload, drawn for bone meal only, its right_arm bone swung by the arm clip. */
class ModelPartsSystemTest {

    /** What the hand drew: "item" for the host's item, the texture of each custom geometry. */
    private static List<String> drawn(StandInGame game) {
        return game.minecraft().gameRenderer.getSubmitNodeStorage().nodes().stream()
                .filter(n -> !n.kind().equals("model_part"))
                .map(n -> n.kind().equals("item") ? "item" : ((RenderType) n.subject()).texture().toString()).toList();
    }

    /** The right_arm bone's local rotation as last drawn. */
    private static Quaternionf boneRotation() {
        // Looked up by model id minecraft:item/bone_meal; parts are keyed by group name.
        ModelPart bone = ModelPartsSystem.get().getItemModel(Identifier.withDefaultNamespace("item/bone_meal"))
                .getPose(HumanoidArm.RIGHT).getParts().get("right_arm");
        return ModelPartMath.getLocalMatrix(bone).getNormalizedRotation(new Quaternionf());
    }

    @Test
    void aPackItemModelFollowsTheArmClip(@TempDir Path pack) throws IOException {
        StandInGame game = StandInGame.boot();
        game.run("give main minecraft:bone_meal", "tick 10");
        assertEquals(List.of("item"), drawn(game));

        // "animation_source": "arm" ties the model's bones to the arm clip, and the group is named
        // right_arm so that it follows the right arm.
        Drawn.write(pack.resolve("assets/minecraft/punchy/models/item/bone_meal.json"), """
                {"animation_source": "arm", "textures": {"0": "item/bone_meal_part"},
                 "elements": [{"from": [7, 0, 7], "to": [9, 10, 9], "faces": {"north": {"uv": [0, 0, 2, 10], "texture": "#0"},
                   "south": {"uv": [0, 0, 2, 10], "texture": "#unset"}}}],
                 "groups": [{"name": "right_arm", "origin": [8, 0, 8], "children": [0]}]}""");
        Path texture = pack.resolve("assets/minecraft/textures/item/bone_meal_part.png");
        Files.createDirectories(texture.getParent());
        // Four bytes are written so that a file exists at the texture path the model names.
        Files.write(texture, new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        game = StandInGame.boot(pack);
        game.run("tick 1");
        // The model's parts draw through the items atlas texture instead of as the vanilla item.
        assertEquals(List.of("minecraft:textures/atlas/items.png"), drawn(game));
        game.run("give main minecraft:diamond_sword", "tick 20");
        // The diamond sword has no model here, so it draws as the vanilla item.
        assertEquals(List.of("item"), drawn(game));

        game.run("give main minecraft:bone_meal", "tick 20");
        // The rest rotation is read after 20 ticks of holding, before any swing.
        Quaternionf rest = boneRotation();
        game.run("press attack", "tick 2");
        // difference gives the rotation from rest to the current pose; its angle in degrees must
        // exceed 30 two ticks into the attack.
        float degrees = (float) Math.toDegrees(rest.difference(boneRotation(), new Quaternionf()).angle());
        assertTrue(degrees > 30, "bone turned " + degrees + " degrees");
    }

    @Test
    void bonesEmitTheTuningsParticlesUntilTheParticlesSettingIsTurnedOff(@TempDir Path pack) throws IOException {
        // The group "tip" has its origin at the top of the element, at y 10.
        Drawn.write(pack.resolve("assets/minecraft/punchy/models/item/bone_meal.json"), """
                {"textures": {"0": "item/bone_meal_part"},
                 "elements": [{"from": [7, 0, 7], "to": [9, 10, 9], "faces": {"north": {"uv": [0, 0, 2, 10], "texture": "#0"}}}],
                 "groups": [{"name": "tip", "origin": [8, 10, 8], "children": [0]}]}""");
        // Right-hand particles named "dust" come from the "tip" bone at rate 1 and use the part
        // texture; the left side is empty.
        Drawn.write(pack.resolve("assets/minecraft/punchy/compat/default_tuning.json"), """
                {"itemSpecific": {"minecraft:bone_meal": {"kind": "INGREDIENT",
                  "right": {"particles": [{"name": "dust", "bone": "tip", "texture": "minecraft:item/bone_meal_part", "rate": 1}]},
                  "left": {}}}}""");
        Path texture = pack.resolve("assets/minecraft/textures/item/bone_meal_part.png");
        Files.createDirectories(texture.getParent());
        Files.write(texture, new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        StandInGame game = StandInGame.boot(pack);
        game.run("give main minecraft:bone_meal", "tick 10");
        // Two atlas draws: the model itself and its particles.
        assertEquals(List.of("minecraft:textures/atlas/items.png", "minecraft:textures/atlas/items.png"), drawn(game));
        // Clicking Particles toggles the setting off; after Done and 30 ticks only the model's
        // draw is left.
        game.run("press key.punchy.settings", "tick 1", "click Animation", "click Particles", "click Done", "tick 30");
        assertEquals(List.of("minecraft:textures/atlas/items.png"), drawn(game));
    }
}
