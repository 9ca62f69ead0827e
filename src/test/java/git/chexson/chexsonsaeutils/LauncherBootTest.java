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
        var game = TestGame.game();

        assertEquals(List.of(Chexsonsaeutils.class.getName(), ChexsonsaeutilsClient.class.getName()), game.modClasses());
        for (var register : List.of(ChexsonsaeutilsContent.BLOCKS, ChexsonsaeutilsContent.ITEMS,
                ChexsonsaeutilsContent.BLOCK_ENTITY_TYPES, ChexsonsaeutilsContent.MENUS, ChexsonsaeutilsContent.CREATIVE_MODE_TABS)) {
            register.getEntries().forEach(holder -> assertTrue(holder.isBound(), holder.getId() + " is not registered"));
        }
        assertEquals(ChexsonsaeutilsContent.MAIN_TAB.get(),
                BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.parse("chexsonsaeutils:main")));

        Map<ModConfig.Type, Object> specs = game.configs().stream()
                .collect(Collectors.toMap(ModConfig::getType, ModConfig::getSpec));
        assertEquals(Map.of(ModConfig.Type.COMMON, ChexsonsaeutilsCompatibilityConfig.SPEC,
                ModConfig.Type.SERVER, PlanningServerConfig.SPEC), specs);
        assertTrue(ChexsonsaeutilsCompatibilityConfig.SPEC.isLoaded(), "common config loads at boot");
    }
}
