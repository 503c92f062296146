package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.client.animation.PunchyAnimationManager;
import standin.launch.StandInGame;

/** Two packs offer "attack"; picking the lower pack's variant in Mix Packs makes an attack play that variant. */
class MixThePacksScreenTest {
    @TempDir
    static Path packs;

    /** A pack folder whose "attack" clip lasts the given time. */
    private static Path pack(String name, String length) throws IOException {
        Path dir = packs.resolve(name);
        Path file = dir.resolve("assets/minecraft/punchy/animations/attack.animation.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"format_version\":\"1.8.0\",\"animations\":{\"attack\":{\"animation_length\":" + length
                + ",\"bones\":{\"right_arm\":{\"rotation\":{\"0\":[0,0,0],\"0.1\":[-60,0,0]}}}}}}");
        return dir;
    }

    @Test
    void aPickedVariantPlays() throws IOException {
        StandInGame game = StandInGame.boot(pack("packa", "0.75"), pack("packb", "0.5"));
        game.run("press key.punchy.mix_packs", "tick");
        assertInstanceOf(MixThePacksScreen.class, game.minecraft().screen);
        game.run("click attack", "click attack");
        assertEquals(List.of("attack: file/packa", "Done"), game.minecraft().screen.children().stream()
                .map(w -> ((AbstractWidget) w).getMessage().getString()).toList());
        game.run("click Done", "press attack", "tick 2");
        PunchyAnimationManager.ClipResolution picked =
                PunchyAnimationManager.resolveNamedClipWithSource("attack", game.minecraft(), null, null);
        assertEquals("pack:file/packa", picked.optionId());
        assertSame(picked.clip(), PunchyAnimationManager.POSE_HANDLER.getCurrentClip());
        assertEquals(0.75F, picked.clip().getLength());
    }
}
