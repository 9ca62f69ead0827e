// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: the recipes of the world's data packs by id,
// read when the server starts. It implements KubeJS's RecipeManagerKJS itself, as KubeJS's mixin makes the real one do.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.mojang.serialization.JsonOps;

import dev.latvian.mods.kubejs.core.RecipeManagerKJS;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;

public class RecipeManager implements RecipeManagerKJS {
    private Map<ResourceLocation, RecipeHolder<?>> byName = Map.of();

    /** Reads the recipe files of the world's data packs: {@code datapacks/<pack>/data/<namespace>/recipe/<path>.json}. */
    public void loadPacks(Path datapacks, HolderLookup.Provider registries) {
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        // Only folder packs under this directory are read, whereas the game also reads zipped
        // packs and its built-in vanilla data.
        if (Files.isDirectory(datapacks)) {
            try (var files = Files.walk(datapacks)) {
                for (Path file : files.filter(file -> file.toString().endsWith(".json")).sorted().toList()) {
                    Path relative = datapacks.relativize(file);
                    if (relative.getNameCount() < 5 || !relative.getName(1).toString().equals("data")
                            || !relative.getName(3).toString().equals("recipe")) continue;
                    String path = relative.subpath(4, relative.getNameCount()).toString().replace('\\', '/');
                    recipes.add(fromJson(ResourceLocation.fromNamespaceAndPath(relative.getName(2).toString(),
                            path.substring(0, path.length() - ".json".length())),
                            JsonParser.parseString(Files.readString(file)).getAsJsonObject(), registries));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        replaceRecipes(recipes);
    }

    /** Reads one data-pack recipe file, its serializer chosen by its "type". */
    static RecipeHolder<?> fromJson(ResourceLocation id, JsonObject json, HolderLookup.Provider registries) {
        // A recipe that fails to parse throws here and stops the whole load; the game logs the
        // error and skips only that recipe.
        return new RecipeHolder<>(id, Recipe.CODEC.parse(registries.createSerializationContext(JsonOps.INSTANCE), json).getOrThrow());
    }

    void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> replaced = new LinkedHashMap<>();
        for (RecipeHolder<?> recipe : recipes) {
            if (replaced.put(recipe.id(), recipe) != null) throw new IllegalStateException("Duplicate recipe " + recipe.id());
        }
        byName = replaced;
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return byName.values();
    }
}
