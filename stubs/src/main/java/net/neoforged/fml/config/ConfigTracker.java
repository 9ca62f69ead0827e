// Stand-in for NeoForge's net.neoforged.fml.config.ConfigTracker: reads each registered config from its TOML file
// (a plain subset: tables, strings, numbers, booleans, arrays), writes back corrected or missing values, and posts
// the load events on the owning mod's bus.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.event.config.ModConfigEvent;

/**
 * These are static methods here, unlike NeoForge, whose ConfigTracker is used through its
 * INSTANCE.
 */
public final class ConfigTracker {
    private ConfigTracker() {}

    public static void loadConfigs(Collection<ModConfig> configs, ModConfig.Type type, Path directory) {
        for (ModConfig config : configs) {
            if (config.getType() != type) continue;
            Path file = directory.resolve(config.getFileName());
            config.setFullPath(file);
            boolean corrected = config.getSpec().load(read(file), () -> write(config));
            if (corrected || !Files.exists(file)) write(config);
            config.getContainer().getEventBus().post(new ModConfigEvent.Loading(config));
        }
    }

    public static void unloadConfigs(Collection<ModConfig> configs, ModConfig.Type type) {
        for (ModConfig config : configs) {
            if (config.getType() != type || !config.getSpec().isLoaded()) continue;
            config.getContainer().getEventBus().post(new ModConfigEvent.Unloading(config));
            config.getSpec().unload();
        }
    }

    static Map<String, Object> read(Path file) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (!Files.exists(file)) return values;
        try {
            String table = "";
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[")) {
                    table = line.substring(1, line.indexOf(']')).strip();
                    continue;
                }
                int equals = line.indexOf('=');
                if (equals < 0) continue;
                String key = line.substring(0, equals).strip();
                values.put(table.isEmpty() ? key : table + "." + key, new Parser(line.substring(equals + 1)).value());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return values;
    }

    static void write(ModConfig config) {
        Path file = config.getFullPath();
        if (file == null) return;
        StringBuilder out = new StringBuilder();
        String table = null;
        Map<String, String> comments = config.getSpec().comments();
        for (var entry : config.getSpec().values().entrySet()) {
            String path = entry.getKey();
            int dot = path.lastIndexOf('.');
            String owner = dot < 0 ? "" : path.substring(0, dot);
            if (!owner.equals(table)) {
                table = owner;
                if (!owner.isEmpty()) {
                    comment(out, comments.get(owner), "");
                    out.append('[').append(owner).append("]\n");
                }
            }
            comment(out, comments.get(path), "\t");
            out.append(owner.isEmpty() ? "" : "\t").append(path.substring(dot + 1)).append(" = ")
                    .append(format(entry.getValue())).append('\n');
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void comment(StringBuilder out, String comment, String indent) {
        if (comment == null) return;
        for (String line : comment.split("\n")) out.append(indent).append("#").append(line).append('\n');
    }

    private static String format(Object value) {
        if (value instanceof String text) return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        if (value instanceof List<?> list) {
            List<String> parts = new ArrayList<>();
            list.forEach(element -> parts.add(format(element)));
            return "[" + String.join(", ", parts) + "]";
        }
        return String.valueOf(value);
    }

    private static final class Parser {
        private final String text;
        private int at;

        Parser(String text) {
            this.text = text;
        }

        /**
         * Only a plain subset of TOML is read here: multi-line strings, inline tables and hex
         * numbers, which NeoForge reads through NightConfig, are not understood.
         */
        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    // A backslash keeps the next character as it is, so \n reads as n, while TOML
                    // turns such escapes into control characters.
                    if (text.charAt(at) == '\\') at++;
                    out.append(text.charAt(at));
                }
                at++;
                return out.toString();
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skip();
                while (text.charAt(at) != ']') {
                    list.add(value());
                    skip();
                    if (text.charAt(at) == ',') at++;
                    skip();
                }
                at++;
                return list;
            }
            int start = at;
            while (at < text.length() && ",]#".indexOf(text.charAt(at)) < 0 && !Character.isWhitespace(text.charAt(at))) at++;
            String token = text.substring(start, at);
            if (token.equals("true") || token.equals("false")) return Boolean.parseBoolean(token);
            try {
                return Long.parseLong(token.replace("_", ""));
            } catch (NumberFormatException notLong) {
                return Double.parseDouble(token);
            }
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }
    }
}
