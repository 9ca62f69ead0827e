/*
 * Drives the mod's config entry and the planning order editor on a running test server the way a
 * player would. It clicks widgets found by their translated labels and reads back the text each
 * frame draws. Every click is followed by a few server ticks, so a request reaches the server and
 * its reply updates the editor before anything is asserted. The tests compare the editor's
 * numbered rows and status line with the global PlanningAlgorithmOrderService. They cover saving
 * under a new revision, refusal without permission, restoring defaults, refreshing and a stale
 * revision.
 */
package git.chexson.chexsonsaeutils.client.gui.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.config.PlanningAlgorithmOrderService;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The mod's config entry, its home screen and the planning order editor, driven as a player does. */
class PlanningOrderScreenTest {
    /**
     * DEFAULT is the order a new world starts with; REVERSED is what one move of the first row
     * down makes of it.
     */
    private static final List<String> DEFAULT = List.of("GRAPH", "NATIVE");
    private static final List<String> REVERSED = List.of("NATIVE", "GRAPH");

    /**
     * Resolves a key under the mod's gui namespace in the current language, so expected labels and
     * status lines follow the translations; args fill placeholders such as the revision.
     */
    private static String text(String key, Object... args) {
        return Component.translatable("gui.chexsonsaeutils." + key, args).getString();
    }

    /** The home screen the mod list's config button opens. */
    private static ChexsonsaeutilsConfigHomeScreen openHome(StandInLauncher.Server server) {
        // Finds the mod's container by id and takes its config screen factory, the same path as
        // the mod list's config button; orElseThrow turns a missing registration into a test
        // failure.
        var container = TestGame.game().containers().stream().filter(mod -> mod.getModId().equals("chexsonsaeutils"))
                .findFirst().orElseThrow();
        var factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        // The factory gets null as the parent screen; the assertion below then checks that the
        // client switched to the home screen class.
        server.client().setScreen(factory.createScreen(container, null));
        return assertInstanceOf(ChexsonsaeutilsConfigHomeScreen.class, server.client().screen);
    }

    private static PlanningAlgorithmOrderScreen openEditor(StandInLauncher.Server server) {
        // The editor is reached through the home screen's button rather than built directly, so
        // the button's wiring is exercised too.
        press(openHome(server), text("config_home.planning_order"), server);
        var editor = assertInstanceOf(PlanningAlgorithmOrderScreen.class, server.client().screen);
        // Settles once more after the press's own ticks, so the editor's first load has been
        // answered before a test reads its rows.
        settle(server);
        return editor;
    }

    private static void press(Screen screen, String label, StandInLauncher.Server server) {
        // Takes the first child whose message equals the label; an absent label fails with its
        // name. Pressing and releasing one pixel inside the corner lets widgets that act on either
        // event fire.
        AbstractWidget button = screen.children().stream().filter(w -> w.getMessage().getString().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + label));
        screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
        screen.mouseReleased(button.getX() + 1, button.getY() + 1, 0);
        settle(server);
    }

    /** Clicks the first row's down arrow, placed by the last frame. */
    private static void moveFirstRowDown(PlanningAlgorithmOrderScreen editor, StandInLauncher.Server server) {
        var list = (PlanningAlgorithmOrderList) editor.children().stream()
                .filter(PlanningAlgorithmOrderList.class::isInstance).findFirst().orElseThrow();
        // In each row the down arrow is the second child (index 1); its position is wherever the
        // last rendered frame put it, so a frame must have rendered since the rows last changed.
        var down = (AbstractWidget) list.children().getFirst().children().get(1);
        editor.mouseClicked(down.getX() + 1, down.getY() + 1, 0);
        editor.mouseReleased(down.getX() + 1, down.getY() + 1, 0);
        settle(server);
    }

    /** A few ticks: a request reaches the server, its answer the client, and a frame renders. */
    private static void settle(StandInLauncher.Server server) {
        // The count is fixed rather than waited on, so an exchange needing more ticks would leave
        // the assertions reading the earlier state.
        for (int i = 0; i < 3; i++) server.tick();
    }

    private static List<String> shown(Screen screen) {
        // Renders one frame with the mouse at (0, 0) into a fresh GuiGraphics and returns all text
        // drawn; status lines are checked by membership in this list.
        var graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0);
        return graphics.drawnText();
    }

    /** The algorithms as the editor lists them. */
    private static List<String> rows(Screen screen) {
        // Row lines are a single digit, a period, a space and a name, such as "1. " then a name;
        // buttons and status text don't match, and two algorithms never need a second digit.
        return shown(screen).stream().filter(line -> line.matches("\\d\\. .*")).toList();
    }

    private static List<String> rowsOf(List<String> order) {
        // Reads only indices 0 and 1; for REVERSED this gives "1. " with NATIVE's translated name
        // and "2. " with GRAPH's.
        return List.of("1. " + name(order.get(0)), "2. " + name(order.get(1)));
    }

    private static String name(String id) {
        // The id is lower-cased into the key, so GRAPH looks up
        // planning_algorithm.chexsonsaeutils.graph.
        return Component.translatable("planning_algorithm.chexsonsaeutils." + id.toLowerCase()).getString();
    }

    @Test
    void theConfigEntryOpensTheHomeScreenWhoseChoicesOpenNeoForgesConfigScreenAndTheEditor() {
        TestGame.withServer(server -> {
            var home = openHome(server);
            // The general choice opens NeoForge's ConfigurationScreen, whose Done must lead back
            // to this same home screen instance.
            press(home, text("config_home.general"), server);
            assertInstanceOf(ConfigurationScreen.class, server.client().screen);
            press(server.client().screen, "Done", server);
            assertSame(home, server.client().screen, "NeoForge's screen goes back to the home screen");

            // The editor's Cancel must likewise return to the same home screen instance.
            press(home, text("config_home.planning_order"), server);
            assertInstanceOf(PlanningAlgorithmOrderScreen.class, server.client().screen);
            press(server.client().screen, "Cancel", server);
            assertSame(home, server.client().screen);
        });
    }

    @Test
    void theEditorLoadsTheServersOrderAndAMovedRowIsSavedUnderANewRevision() {
        TestGame.withServer(server -> {
            var service = PlanningAlgorithmOrderService.global();
            // Taken before the editor opens, so it holds the order and revision the editor is
            // expected to load.
            var loaded = service.snapshot();
            var editor = openEditor(server);
            assertEquals(rowsOf(loaded.order()), rows(editor));
            assertTrue(shown(editor).contains(text("planning_order.status.loaded_editable", loaded.revision())));

            // The move swaps the two rows locally and marks the editor changed; nothing reaches
            // the server until Save.
            moveFirstRowDown(editor, server);
            assertTrue(shown(editor).contains(text("planning_order.status.changed")));
            press(editor, text("planning_order.save"), server);
            // A successful save raises the revision by exactly one and stores the swapped order:
            // from revision r holding GRAPH, NATIVE, the server ends at r + 1 with NATIVE, GRAPH.
            assertEquals(loaded.revision() + 1, service.revision());
            assertEquals(List.of(loaded.order().get(1), loaded.order().get(0)), service.order());
            assertTrue(shown(editor).contains(text("planning_order.status.saved")));
            assertEquals(rowsOf(service.order()), rows(editor));
        });
    }

    @Test
    void aPlayerWhoLostThePermissionIsRefusedAndTheEditorSaysSo() {
        TestGame.withServer(server -> {
            var service = PlanningAlgorithmOrderService.global();
            var loaded = service.snapshot();
            var editor = openEditor(server);
            // A new player with permission level 0 is connected in the client's place, so the save
            // below is judged against a player without the permission.
            var guest = new ServerPlayer(server.server(), server.server().overworld(), "Guest", 0);
            NetworkRegistry.connect(guest, server.client().player, server.client());

            moveFirstRowDown(editor, server);
            press(editor, text("planning_order.save"), server);
            // Order and revision both must survive the refused save unchanged.
            assertEquals(loaded, service.snapshot(), "the server keeps its order");
            assertTrue(shown(editor).contains(text("planning_order.status.not_authorized")));
            // After the refusal the editor drops the local move and shows the loaded order again.
            assertEquals(rowsOf(loaded.order()), rows(editor), "the editor shows the server's order again");
        });
    }

    @Test
    void restoreDefaultsUndoesTheMovesAndRefreshShowsTheServersNewOrder() {
        TestGame.withServer(server -> {
            var service = PlanningAlgorithmOrderService.global();
            assertEquals(DEFAULT, service.order(), "a new world starts with the default order");
            var editor = openEditor(server);
            moveFirstRowDown(editor, server);
            // One move turns the default rows into REVERSED on the client only; the server still
            // holds DEFAULT.
            assertEquals(rowsOf(REVERSED), rows(editor));
            // Restore puts the default rows back on the client and reports them as pending,
            // without saving them.
            press(editor, text("planning_order.restore"), server);
            assertEquals(rowsOf(DEFAULT), rows(editor));
            assertTrue(shown(editor).contains(text("planning_order.status.defaults_pending")));

            // Updating the service directly with its current revision as the base acts as a save
            // from elsewhere; Refresh must then replace the pending rows and report the new
            // revision.
            service.update(REVERSED, service.revision());
            press(editor, text("planning_order.refresh"), server);
            assertEquals(rowsOf(REVERSED), rows(editor));
            assertTrue(shown(editor).contains(text("planning_order.status.loaded_editable", service.revision())));
        });
    }

    @Test
    void aSaveBasedOnAnOlderRevisionIsRefusedAsStale() {
        TestGame.withServer(server -> {
            var service = PlanningAlgorithmOrderService.global();
            var editor = openEditor(server);
            // The server's order changes after the editor loaded it, so the editor's save carries
            // an older revision; the snapshot after the update is kept to show the refused save
            // left it alone.
            var changed = service.update(REVERSED, service.revision()).snapshot();

            moveFirstRowDown(editor, server);
            press(editor, text("planning_order.save"), server);
            assertEquals(changed, service.snapshot());
            assertTrue(shown(editor).contains(text("planning_order.status.stale")));
            // The editor's rows end as the server's current order, REVERSED.
            assertEquals(rowsOf(REVERSED), rows(editor));
        });
    }
}
