// Stand-in for Minecraft 26.1 (net.minecraft.client.resources.language.LanguageManager): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Loads en_us: every pack's lang/en_us.json of every namespace, later packs overriding keys. */
public class LanguageManager {
    public void onResourceManagerReload(ResourceManager manager) {
        Map<String, String> translations = new HashMap<>();
        for (List<Resource> stack : manager.listResourceStacks("lang", id -> id.getPath().equals("lang/en_us.json")).values()) {
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    json.entrySet().forEach(e -> translations.put(e.getKey(), e.getValue().getAsString()));
                } catch (IOException e) {
                    // Unlike Minecraft, which logs an unreadable language file and skips it, this
                    // stub fails the whole reload on the first read error.
                    throw new UncheckedIOException(e);
                }
            }
        }
        Language.inject(new Language(translations));
    }
}
