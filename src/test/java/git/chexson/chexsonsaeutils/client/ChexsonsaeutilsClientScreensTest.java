/*
 * Starts the game and checks that every menu type registered under the chexsonsaeutils namespace
 * has a screen factory in MenuScreens. On failure it lists the ids of the menus that lack one.
 */
package git.chexson.chexsonsaeutils.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import git.chexson.chexsonsaeutils.TestGame;

import java.util.List;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

/** The mod's screen registration, as the client's start runs it. */
class ChexsonsaeutilsClientScreensTest {
    @Test
    void everyMenuTheModRegistersHasItsScreen() {
        TestGame.game();
        var menus = BuiltInRegistries.MENU.keySet().stream().filter(id -> id.getNamespace().equals("chexsonsaeutils")).toList();
        // Without this check, the next assertion would pass trivially if no menus were found.
        assertFalse(menus.isEmpty());
        // Comparing against an empty list makes a failure print the ids of the menus without a
        // screen.
        assertEquals(List.of(), menus.stream().filter(id -> MenuScreens.getScreenFactory(BuiltInRegistries.MENU.get(id)) == null)
                .map(Object::toString).toList());
    }
}
