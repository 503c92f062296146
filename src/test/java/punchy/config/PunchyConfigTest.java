package punchy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.Test;
import standin.launch.StandInGame;

/** Settings in the loader's config folder, read back by the mod on a resource reload; the item blacklist. */
class PunchyConfigTest {
    private final StandInGame game = StandInGame.boot();

    @Test
    void savedSettingsAreReadBackOnReload() {
        PunchyConfig.Data data = PunchyConfig.snapshot();
        data.animationSpeed = 2.0F;
        data.enableSwimAnimation = false;
        data.itemBlacklist = List.of("minecraft:bow");
        data.blacklistApplyDualHanded = Map.of("minecraft:bow", true);
        PunchyConfig.applyAndSave(data);
        game.run("reload");
        // load() replaces the live settings with the file's or with the defaults: these came from the file.
        PunchyConfig.Data loaded = PunchyConfig.snapshot();
        assertEquals(2.0F, PunchyConfig.getAnimationSpeed());
        assertFalse(PunchyConfig.enableSwimAnimation());
        assertEquals(List.of("minecraft:bow"), loaded.itemBlacklist);
        assertEquals(Map.of("minecraft:bow", true), loaded.blacklistApplyDualHanded);
    }

    @Test
    void aBrokenFileGivesTheDefaults() throws Exception {
        PunchyConfig.Data data = PunchyConfig.snapshot();
        data.animationSpeed = 2.0F;
        PunchyConfig.applyAndSave(data);
        Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("punchy.json"), "{\"animationSpeed\": [");
        game.run("reload");
        assertEquals(new PunchyConfig.Data().animationSpeed, PunchyConfig.getAnimationSpeed());
        assertTrue(PunchyConfig.enableSwimAnimation());
    }

    @Test
    void blacklistMatchesIdNamespaceAndWildcard() {
        game.run("give main minecraft:diamond_sword", "give off minecraft:apple");
        Player player = game.minecraft().player;
        blacklist(List.of("minecraft:diamond_sword"), Map.of());
        assertTrue(PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND));
        assertFalse(PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND));
        blacklist(List.of("minecraft:*_sw?rd"), Map.of());
        assertTrue(PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND));
        assertFalse(PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND));
        blacklist(List.of("other:*", "minecraft:iron_*"), Map.of());
        assertFalse(PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND));
        blacklist(List.of("minecraft"), Map.of());
        assertTrue(PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND));
    }

    @Test
    void dualHandedEntryAlsoBlocksTheOtherHand() {
        game.run("give main minecraft:bow", "give off minecraft:shield");
        Player player = game.minecraft().player;
        blacklist(List.of("minecraft:shield"), Map.of());
        assertFalse(PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND));
        blacklist(List.of("minecraft:shield"), Map.of("minecraft:shield", true));
        assertTrue(PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND));
        assertTrue(PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND));
    }

    private static void blacklist(List<String> entries, Map<String, Boolean> dualHanded) {
        PunchyConfig.Data data = PunchyConfig.snapshot();
        data.itemBlacklist = entries;
        data.blacklistApplyDualHanded = dualHanded;
        PunchyConfig.applyAndSave(data);
    }
}
