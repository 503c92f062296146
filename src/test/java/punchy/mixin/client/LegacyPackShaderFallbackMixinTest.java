/*
 * The test builds three folder packs in a temporary directory and stacks them with vanilla first
 * and file/legacy last. The later packs sit above vanilla. Only legacy holds a Punchy tuning file.
 * Its entity shader must still come from vanilla, through both getResource and listResources.
 * file/shaders has no Punchy file and keeps its own sky shader.
 */
package punchy.mixin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.Drawn;

/** A folder pack that holds Punchy files gets the vanilla pack's shaders; other folder packs keep their own. */
class LegacyPackShaderFallbackMixinTest {
    /**
     * ENTITY exists in both vanilla and legacy; SKY exists in both vanilla and file/shaders.
     */
    private static final Identifier ENTITY = Identifier.parse("minecraft:shaders/core/entity.vsh");
    private static final Identifier SKY = Identifier.parse("minecraft:shaders/core/sky.vsh");

    @TempDir
    Path packs;

    /**
     * Each file's content is its own relative path, which keeps the files distinct; the asserts
     * read only sourcePackId.
     */
    private void write(String path) throws IOException {
        Drawn.write(packs.resolve(path), path);
    }

    @Test
    void aLegacyPunchyPacksShaderGivesWayToVanillaWhenGotOrListedAndOtherFolderPacksKeepTheirs() throws IOException {
        write("vanilla/assets/minecraft/shaders/core/entity.vsh");
        write("vanilla/assets/minecraft/shaders/core/sky.vsh");
        write("shaders/assets/minecraft/shaders/core/sky.vsh");
        write("legacy/assets/minecraft/shaders/core/entity.vsh");
        // This tuning file is what marks legacy as a Punchy pack; file/shaders has none.
        write("legacy/assets/minecraft/punchy/compat/default_tuning.json");
        MultiPackResourceManager resources = new MultiPackResourceManager(List.of(
                new PathPackResources("vanilla", packs.resolve("vanilla")),
                new PathPackResources("file/shaders", packs.resolve("shaders")),
                new PathPackResources("file/legacy", packs.resolve("legacy"))));
        assertEquals("vanilla", resources.getResource(ENTITY).orElseThrow().sourcePackId());
        // The listing is checked as well as the single lookup, since the test expects the fallback
        // in both.
        Map<Identifier, Resource> listed = resources.listResources("shaders", id -> true);
        assertEquals("vanilla", listed.get(ENTITY).sourcePackId());
        // file/shaders sits above vanilla and holds no Punchy file, so its sky shader stays its
        // own.
        assertEquals("file/shaders", listed.get(SKY).sourcePackId());
    }
}
