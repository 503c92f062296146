package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.StandInGame;

/** A resource pack's tuning entry, read on the reload, is what the resolver finds for its item. */
class CustomAnimationResolverTest {
    @TempDir
    Path pack;

    @Test
    void findsAPackEntryForItsItemOnly() throws Exception {
        Path file = pack.resolve("assets/minecraft/punchy/compat/default_tuning.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
                {"customAnimation": [{"type": "use_bow_shot", "items": ["minecraft:crossbow"], "animation": "pack_crossbow_shot"}]}""");
        StandInGame game = StandInGame.boot(pack);
        game.run("give main minecraft:crossbow", "give off minecraft:apple");
        ItemStack crossbow = game.minecraft().player.getMainHandItem();
        assertEquals("pack_crossbow_shot", CustomAnimationResolver.findEntry(crossbow, "use_bow_shot", false).animation);
        assertEquals("pack_crossbow_shot", CustomAnimationResolver.resolveSingleName(CustomAnimationResolver.findEntry(crossbow, "use_bow_shot")));
        assertNull(CustomAnimationResolver.findEntry(game.minecraft().player.getOffhandItem(), "use_bow_shot"));
    }
}
