// Stand-in for KubeJS loading the plugins of other mods: each kubejs.plugins.txt on the class path names plugin
// classes, one a line, optionally followed by the mod ids they need. The launcher loads this class when KubeJS is
// loaded; it constructs the plugins, has them register their event groups and recipe schemas (which no script reads
// here, so they are not kept), and runs their recipe-loading hook as the server loads its recipes (at server start, the
// stand-in server having no data-pack reloads).
package dev.latvian.mods.kubejs.plugin;

import com.mojang.logging.LogUtils;

import dev.latvian.mods.kubejs.recipe.RecipesKubeEvent;
import dev.latvian.mods.kubejs.recipe.schema.RecipeSchemaRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.slf4j.Logger;

public final class KubeJSPlugins {
    private static final Logger LOG = LogUtils.getLogger();
    private static final List<KubeJSPlugin> PLUGINS = new ArrayList<>();
    private static final RecipeSchemaRegistry SCHEMAS = new RecipeSchemaRegistry();

    static {
        try {
            for (URL url : Collections.list(KubeJSPlugins.class.getClassLoader().getResources("kubejs.plugins.txt"))) {
                try (InputStream in = url.openStream()) {
                    for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) load(line);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        PLUGINS.forEach(plugin -> plugin.registerEvents(group -> {}));
        PLUGINS.forEach(plugin -> plugin.registerRecipeSchemas(SCHEMAS));
        NeoForge.EVENT_BUS.addListener(KubeJSPlugins::loadRecipes);
    }

    private KubeJSPlugins() {}

    private static void load(String line) {
        String[] parts = line.split("#", 2)[0].trim().split("\\s+");
        if (parts[0].isEmpty() || !Arrays.stream(parts).skip(1).allMatch(ModList.get()::isLoaded)) return;
        try {
            PLUGINS.add((KubeJSPlugin) Class.forName(parts[0]).getConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load KubeJS plugin " + parts[0], e);
        }
    }

    private static void loadRecipes(ServerStartingEvent event) {
        for (KubeJSPlugin plugin : PLUGINS) {
            try {
                plugin.beforeRecipeLoading(new RecipesKubeEvent(), event.getServer().getRecipeManager(), Map.of());
            } catch (RuntimeException e) {
                LOG.error("KubeJS plugin {} failed before recipe loading", plugin.getClass().getName(), e);
            }
        }
    }
}
