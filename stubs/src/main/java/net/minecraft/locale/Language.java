// Stand-in for Minecraft's net.minecraft.locale.Language: en_us strings read from every assets/*/lang/en_us.json
// on the class path, as the client loads them.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public final class Language {
    private static volatile Language instance;
    private final Map<String, String> strings;

    private Language(Map<String, String> strings) {
        this.strings = strings;
    }

    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load());
                current = instance;
            }
        }
        return current;
    }

    private static Map<String, String> load() {
        Map<String, String> strings = new HashMap<>();
        try {
            var loader = Language.class.getClassLoader();
            for (URL root : Collections.list(loader.getResources("assets"))) {
                // Only directory roots are read, which skips lang files in jars; the game loads
                // those from every resource pack.
                if (!"file".equals(root.getProtocol())) continue;
                var dirs = new java.io.File(root.toURI()).listFiles();
                if (dirs == null) continue;
                for (var namespace : dirs) {
                    var lang = new java.io.File(namespace, "lang/en_us.json");
                    if (!lang.isFile()) continue;
                    try (var reader = new InputStreamReader(lang.toURI().toURL().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        json.entrySet().forEach(entry -> strings.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return strings;
    }

    /** The translated pattern with its %s / %1$s arguments filled; an untranslated key prints as itself. */
    public String format(String key, Object... args) {
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            plain[i] = args[i] instanceof net.minecraft.network.chat.Component component ? component.getString() : args[i];
        }
        String pattern = strings.get(key);
        // The game shows an untranslated key without its arguments, and it leaves unfilled any
        // pattern with specifiers other than %s or %n$s, which String.format here would fill.
        if (pattern == null) return args.length == 0 ? key : key + java.util.Arrays.toString(plain);
        try {
            return String.format(pattern, plain);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}
