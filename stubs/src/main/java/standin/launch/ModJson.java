// Stand-in launcher for the Fabric loader: reads fabric.mod.json from the class path, not Fabric code.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** One mod's fabric.mod.json: id, name, client entrypoints, mixin configs, and where the file is. */
record ModJson(String id, String name, List<String> clientEntrypoints, List<String> mixins, URL source) {
    private static List<ModJson> all;

    /** Every fabric.mod.json on the system class path, in class path order. */
    static synchronized List<ModJson> all() {
        if (all == null) {
            List<ModJson> found = new ArrayList<>();
            try {
                Enumeration<URL> urls = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
                Set<String> seen = new LinkedHashSet<>();
                for (URL url : Collections.list(urls)) {
                    if (seen.add(url.toString())) {
                        found.add(read(url));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read fabric.mod.json", e);
            }
            all = List.copyOf(found);
        }
        return all;
    }

    static Set<String> mixinConfigs() {
        Set<String> names = new LinkedHashSet<>();
        all().forEach(mod -> names.addAll(mod.mixins()));
        return names;
    }

    private static ModJson read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String id = json.get("id").getAsString();
            String name = json.has("name") ? json.get("name").getAsString() : id;
            List<String> client = new ArrayList<>();
            JsonObject entrypoints = json.getAsJsonObject("entrypoints");
            // Only client entrypoints are gathered; Fabric Loader also runs main and server ones.
            // From an object entry only value is read, and its adapter key is ignored.
            if (entrypoints != null && entrypoints.has("client")) {
                for (JsonElement e : entrypoints.getAsJsonArray("client")) {
                    client.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
                }
            }
            List<String> mixins = new ArrayList<>();
            if (json.has("mixins")) {
                for (JsonElement e : json.getAsJsonArray("mixins")) {
                    // The environment key of an object entry is ignored, so a config meant for one
                    // side is collected on every side. Fabric Loader applies such a config only on
                    // its side.
                    mixins.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
                }
            }
            return new ModJson(id, name, List.copyOf(client), List.copyOf(mixins), url);
        }
    }

    /** The config with every mixin whose class file is not on the class path left out (and reported). */
    static String withoutMissingMixins(String configName, String text, ClassLoader loader) {
        JsonObject config = JsonParser.parseString(text).getAsJsonObject();
        String pkg = config.has("package") ? config.get("package").getAsString() + "." : "";
        for (String side : List.of("mixins", "client", "server")) {
            if (!config.has(side)) {
                continue;
            }
            JsonArray kept = new JsonArray();
            for (JsonElement e : config.getAsJsonArray(side)) {
                String className = pkg + e.getAsString();
                if (loader.getResource(className.replace('.', '/') + ".class") != null) {
                    kept.add(e);
                } else {
                    System.out.println("[standin] mixin " + className + " (" + configName + ") is not in the build: skipped");
                }
            }
            config.add(side, kept);
        }
        return config.toString();
    }
}
