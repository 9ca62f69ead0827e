/*
 * Boots the shared test game and checks what the mod put into the game's registries and which
 * configs it registered. registeredIds turns the game's registry keys and ids into strings, so one
 * assertEquals compares the whole expectation and fails on any extra, missing or reordered id. It
 * then checks that the creative tab holder and the registry agree, and that one common spec and
 * one server spec are registered.
 */
package git.chexson.chexsonsaeutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;
import git.chexson.chexsonsaeutils.config.PlanningServerConfig;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

class LauncherBootTest {
    @Test
    void bootConstructsTheModFillsItsRegistersAndRegistersItsConfigs() {
        // TestGame.game() boots at most once per run and then returns the same game, so this test
        // sees the registrations of the one boot that every other test shares.
        var game = TestGame.game();

        // Map equality ignores the order of registries, but each value is a List, so the ids
        // within a registry must match in order as well as in content. Reordering or adding one
        // registration changes the expected lists here.
        assertEquals(Map.ofEntries(
                Map.entry("minecraft:block", List.of("chexsonsaeutils:ae2_parallel_cpu_tool",
                        "chexsonsaeutils:ae_direct_processing_machine", "chexsonsaeutils:custom_pattern_provider",
                        "chexsonsaeutils:extreme_assembler", "chexsonsaeutils:pattern_transmitter",
                        "chexsonsaeutils:self_powered_controller")),
                Map.entry("minecraft:item", List.of("chexsonsaeutils:ae2_parallel_cpu_tool",
                        "chexsonsaeutils:ae_direct_processing_machine", "chexsonsaeutils:bigint_crafting_terminal",
                        "chexsonsaeutils:custom_pattern", "chexsonsaeutils:custom_pattern_provider",
                        "chexsonsaeutils:custom_pattern_provider_part", "chexsonsaeutils:extreme_assembler",
                        "chexsonsaeutils:infinity_cell", "chexsonsaeutils:matter_mass", "chexsonsaeutils:matter_mass_pattern",
                        "chexsonsaeutils:multi_level_emitter", "chexsonsaeutils:pattern_transmitter",
                        "chexsonsaeutils:player_simulation_plane", "chexsonsaeutils:remote_pattern",
                        "chexsonsaeutils:self_powered_controller")),
                Map.entry("minecraft:block_entity_type", List.of("chexsonsaeutils:ae2_parallel_cpu_tool",
                        "chexsonsaeutils:ae_direct_processing_machine", "chexsonsaeutils:custom_pattern_provider",
                        "chexsonsaeutils:extreme_assembler", "chexsonsaeutils:pattern_transmitter")),
                Map.entry("minecraft:menu", List.of("chexsonsaeutils:ae2_parallel_cpu_tool_cpu",
                        "chexsonsaeutils:ae_direct_processing_machine", "chexsonsaeutils:bigint_crafting_terminal",
                        "chexsonsaeutils:custom_pattern_encoder", "chexsonsaeutils:custom_pattern_provider",
                        "chexsonsaeutils:custom_pattern_upgrade", "chexsonsaeutils:extreme_assembler",
                        "chexsonsaeutils:matter_mass_pattern_provider", "chexsonsaeutils:matter_mass_view",
                        "chexsonsaeutils:multi_level_emitter", "chexsonsaeutils:pattern_transmitter",
                        "chexsonsaeutils:player_simulation_plane", "chexsonsaeutils:simulation_amount",
                        "chexsonsaeutils:wide_craft_confirm")),
                Map.entry("minecraft:creative_mode_tab", List.of("chexsonsaeutils:main")),
                Map.entry("minecraft:data_component_type", List.of("chexsonsaeutils:custom_pattern_pages",
                        "chexsonsaeutils:encoded_custom_pattern", "chexsonsaeutils:encoded_matter_mass_pattern",
                        "chexsonsaeutils:infinity_cell_contents", "chexsonsaeutils:matter_mass_uuid")),
                Map.entry("minecraft:recipe_type", List.of("chexsonsaeutils:direct_processing",
                        "chexsonsaeutils:direct_processing_mock")),
                Map.entry("minecraft:recipe_serializer", List.of("chexsonsaeutils:direct_processing",
                        "chexsonsaeutils:direct_processing_mock"))),
                registeredIds(game));
        // The deferred holder's value must equal what the built-in creative tab registry returns
        // for the same id, so the holder is bound to the registered tab.
        assertEquals(ChexsonsaeutilsContent.MAIN_TAB.get(),
                BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.parse("chexsonsaeutils:main")));

        // Collectors.toMap throws IllegalStateException on a duplicate key, so two configs of one
        // type fail here before the comparison below.
        Map<ModConfig.Type, Object> specs = game.configs().stream()
                .collect(Collectors.toMap(ModConfig::getType, ModConfig::getSpec));
        // Map.of equality also rejects any further config type, such as a client config, being
        // registered.
        assertEquals(Map.of(ModConfig.Type.COMMON, ChexsonsaeutilsCompatibilityConfig.SPEC,
                ModConfig.Type.SERVER, PlanningServerConfig.SPEC), specs);
        // Only the common spec's loaded state is asserted; the server spec's is not checked here.
        assertTrue(ChexsonsaeutilsCompatibilityConfig.SPEC.isLoaded(), "common config loads at boot");
    }

    /**
     * Each registry key and each id is turned into its "namespace:path" string, keeping the list
     * order the game reports; toMap would throw if two keys gave the same string.
     */
    private static Map<String, List<String>> registeredIds(net.neoforged.fml.loading.StandInLauncher.Game game) {
        return game.registered().entrySet().stream().collect(Collectors.toMap(entry -> entry.getKey().toString(),
                entry -> entry.getValue().stream().map(ResourceLocation::toString).toList()));
    }
}
