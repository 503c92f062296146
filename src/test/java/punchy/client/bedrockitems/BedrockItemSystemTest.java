package punchy.client.bedrockitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.client.modelparts.util.ModelPartMath;
import standin.launch.StandInGame;

/** A pack's Bedrock apple: loaded on reload, drawn for apples only, its bone turned by its useeat clip while eating. */
class BedrockItemSystemTest {

    /** What the hand drew: "item" for the host's item, the texture of each custom geometry. */
    private static List<String> drawn(StandInGame game) {
        return game.minecraft().gameRenderer.getSubmitNodeStorage().nodes().stream()
                .filter(n -> !n.kind().equals("model_part"))
                .map(n -> n.kind().equals("item") ? "item" : ((RenderType) n.subject()).texture().toString()).toList();
    }

    /** Degrees the apple bone's local matrix was last drawn turned by. */
    private static float appleBoneTurn() {
        ModelPart bone = BedrockItemSystem.get().resolveDefinition(new ItemStack(Items.APPLE)).getParts(HumanoidArm.RIGHT).get("apple");
        return (float) Math.toDegrees(ModelPartMath.getLocalMatrix(bone).getNormalizedRotation(new Quaternionf()).angle());
    }

    private static void write(Path pack, String path, String json) throws IOException {
        Path file = pack.resolve("assets/testpack/" + path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    @Test
    void aPackAppleEatsWithItsOwnClip(@TempDir Path pack) throws IOException {
        StandInGame game = StandInGame.boot();
        game.run("state food 10", "give main minecraft:apple 3", "tick 10");
        assertEquals(List.of("item"), drawn(game));

        write(pack, "attachables/apple.json", """
                {"format_version": "1.10.0", "minecraft:attachable": {"description": {
                  "identifier": "minecraft:apple", "textures": {"default": "textures/items/apple_3d"},
                  "geometry": {"default": "geometry.apple_3d"}, "animations": {"useeat": "animation.apple_3d.eat"}}}}""");
        write(pack, "models/entity/apple_3d.geo.json", """
                {"format_version": "1.12.0", "minecraft:geometry": [{"description": {"identifier": "geometry.apple_3d",
                  "texture_width": 16, "texture_height": 16},
                  "bones": [{"name": "apple", "pivot": [0, 0, 0], "cubes": [{"origin": [-1, 0, -1], "size": [2, 2, 2], "uv": [0, 0]}]}]}]}""");
        write(pack, "animations/apple_3d.animation.json", """
                {"format_version": "1.8.0", "animations": {"animation.apple_3d.eat": {"loop": true, "animation_length": 1.0,
                  "bones": {"apple": {"rotation": {"0.0": [0, 0, 0], "0.5": [90, 0, 0], "1.0": [0, 0, 0]}}}}}}""");
        game = StandInGame.boot(pack);
        game.run("tick 1");
        assertEquals(List.of("testpack:textures/items/apple_3d.png"), drawn(game));
        assertNull(BedrockItemSystem.get().resolveDefinition(new ItemStack(Items.BREAD)));
        assertEquals(0.0F, appleBoneTurn(), 1e-3F);
        game.run("hold use", "tick 11");
        assertEquals(90.0F, appleBoneTurn(), 5.0F);
    }
}
