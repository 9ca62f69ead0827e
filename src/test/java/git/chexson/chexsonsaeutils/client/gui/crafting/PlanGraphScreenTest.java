/*
 * Opens the crafting plan graph the way a player reaches it. It types an amount into AE2's craft
 * amount dialog, waits for the confirm screen's plan and clicks the graph button there. The tests
 * then inspect the graph only through rendered frames, reading drawn text and the tooltip at
 * chosen mouse positions. They cover focusing a missing item, search with Next, dragging and Fit,
 * PNG export into the screenshots folder, and the clipboard copy's refusal off Windows.
 */
package git.chexson.chexsonsaeutils.client.gui.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import appeng.api.stacks.AEItemKey;
import appeng.menu.me.crafting.CraftConfirmMenu;

import com.sun.jna.Platform;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestWorld;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The plan graph viewer opened from a confirm screen, driven as a player does. */
class PlanGraphScreenTest {
    /**
     * Display names are resolved once, in the test's language, for comparison with node tooltips.
     */
    private static final AEItemKey STICK = AEItemKey.of(Items.STICK);
    private static final String LOG = AEItemKey.of(Items.OAK_LOG).getDisplayName().getString();
    private static final String PLANKS = AEItemKey.of(Items.OAK_PLANKS).getDisplayName().getString();
    private static final String STICK_NAME = STICK.getDisplayName().getString();

    /**
     * The graph opened from AE2's confirm screen of 12 sticks (from planks, from logs) on a grid that stores one of the
     * two logs needed.
     */
    private static PlanGraphScreen openGraph(StandInLauncher.Server server) {
        TestWorld.openStickAmountDialog(server);
        var dialog = server.client().screen;
        // Types 12 into the dialog's first edit box before pressing Next.
        type(dialog, (EditBox) dialog.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow(), "12");
        click(dialog, "Next", server);
        var menu = (CraftConfirmMenu) server.client().player.containerMenu;
        // The plan is computed over server ticks; up to 500 ticks are allowed until the client's
        // menu holds a plan, and one more tick lets the confirm screen show it. If no plan
        // arrives, finding the graph button below fails.
        for (int i = 0; i < 500 && menu.getPlan() == null; i++) server.tick();
        server.tick();
        var confirm = server.client().screen;
        var open = confirm.children().stream().filter(PlanGraphOpenButton.class::isInstance).findFirst().orElseThrow();
        // Only a press is sent; the graph screen is asserted immediately afterwards, so the open
        // button must act on the press itself.
        confirm.mouseClicked(open.getX() + 1, open.getY() + 1, 0);
        var graph = assertInstanceOf(PlanGraphScreen.class, server.client().screen);
        server.tick();
        return graph;
    }

    private static void type(Screen screen, EditBox field, String text) {
        // Focuses the field, backspaces until it is empty, then sends each character, so the
        // screen's own key and char handling runs as it would for a player.
        screen.mouseClicked(field.getX() + 1, field.getY() + 1, 0);
        while (!field.getValue().isEmpty()) screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        text.chars().forEach(c -> screen.charTyped((char) c, 0));
    }

    private static void click(Screen screen, String label, StandInLauncher.Server server) {
        AbstractWidget button = screen.children().stream().filter(w -> w.getMessage().getString().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + label));
        screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
        screen.mouseReleased(button.getX() + 1, button.getY() + 1, 0);
        server.tick();
    }

    /**
     * The returned graphics holds both the text drawn in the frame and any tooltip shown for that
     * mouse position.
     */
    private static GuiGraphics frame(Screen screen, int mouseX, int mouseY) {
        var graphics = new GuiGraphics();
        screen.render(graphics, mouseX, mouseY, 0);
        return graphics;
    }

    /** The node under the middle of the canvas (left of the open details panel), where a focused node is put. */
    private static String centred(Screen screen) {
        // An empty tooltip means no node lies under (107, 151) and yields the empty string, which
        // matches no item name.
        var tooltip = frame(screen, 107, 151).tooltip();
        return tooltip.isEmpty() ? "" : tooltip.getFirst().getString();
    }

    /** The nodes a player finds by hovering over the canvas left of the details panel. */
    private static Set<String> inView(Screen screen) {
        Set<String> names = new HashSet<>();
        // Samples x from 0 to 212 and y from 62 to 214 in steps of 4, which is 54 by 39, or 2106
        // rendered frames, keeping the first tooltip line of each.
        for (int x = 0; x < 214; x += 4) {
            for (int y = 62; y < 216; y += 4) {
                var tooltip = frame(screen, x, y).tooltip();
                if (!tooltip.isEmpty()) names.add(tooltip.getFirst().getString());
            }
        }
        return names;
    }

    @Test
    void theConfirmScreensButtonOpensThePlansGraphWhereSearchNextMissingAndFitMoveTheView() {
        TestGame.withServer(server -> {
            var graph = openGraph(server);
            // Missing focuses the node whose item the grid can't fully supply.
            click(graph, "Missing", server);
            assertEquals(LOG, centred(graph), "one of the two logs is missing");
            var details = frame(graph, 0, 0).drawnText();
            // One log stored and one short, against the two logs the plan needs.
            assertTrue(details.containsAll(List.of("Stored: 1", "Short: 1")), details.toString());
            assertTrue(details.stream().anyMatch(line -> line.startsWith("→ " + PLANKS)), "the log goes into planks");

            // "oak" matches both the log and the planks; the first match is centred at once, Next
            // moves to the other, and the counter then reads 2/2.
            type(graph, (EditBox) graph.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow(), "oak");
            String first = centred(graph);
            click(graph, "Next", server);
            assertEquals(Set.of(LOG, PLANKS), Set.of(first, centred(graph)), "both oak items match, one after the other");
            assertTrue(frame(graph, 0, 0).drawnText().contains("2/2"));

            // A press, a 2000-pixel drag to the right and a release pan every node out of the
            // sampled area; Fit must then bring all three back into it.
            graph.mouseClicked(100, 100, 0);
            graph.mouseDragged(100, 100, 0, 2000, 0);
            graph.mouseReleased(2100, 100, 0);
            assertEquals(Set.of(), inView(graph), "dragged far off");
            click(graph, "Fit", server);
            assertEquals(Set.of(STICK_NAME, PLANKS, LOG), inView(graph));
        });
    }

    @Test
    void exportWritesThePlansGraphAsAPngUnderScreenshots() throws IOException {
        // A one-element array carries the path out of the lambda, since a lambda can only capture
        // effectively final locals; the file is read outside the server block.
        Path[] written = new Path[1];
        TestGame.withServer(server -> {
            var graph = openGraph(server);
            click(graph, "Export", server);
            String saved = "";
            // Ticks run for up to 20 seconds of wall time until a frame draws a line starting
            // "Saved to "; if none appears, saved stays empty and the substring below throws.
            long deadline = System.currentTimeMillis() + 20_000;
            while (saved.isEmpty() && System.currentTimeMillis() < deadline) {
                server.tick();
                Thread.onSpinWait();
                saved = frame(graph, 0, 0).drawnText().stream().filter(line -> line.startsWith("Saved to ")).findFirst().orElse("");
            }
            written[0] = Path.of(saved.substring("Saved to ".length()));
            // The file must land directly in the client's screenshots folder.
            assertEquals(server.client().gameDirectory.toPath().resolve("screenshots"), written[0].getParent());
        });
        BufferedImage image = ImageIO.read(written[0].toFile());
        assertNotNull(image, "a PNG");
        // The width is a multiple of 3 because the image is drawn at three times the layout's
        // size; a 400-pixel layout, for example, gives 1200 pixels.
        assertEquals(0, image.getWidth() % 3, "drawn at three times the layout's size");
        // Removes the exported file so that repeated runs leave nothing behind.
        Files.delete(written[0]);
    }

    @Test
    void copyingTheImageToTheClipboardNeedsWindowsAndSaysSoElsewhere() {
        // Skipped on Windows; elsewhere copy must throw an IOException carrying exactly this
        // message.
        assumeFalse(Platform.isWindows());
        var error = assertThrows(IOException.class,
                () -> PlanGraphClipboard.copy(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), 0L));
        assertEquals("当前平台尚未提供图片剪贴板接口", error.getMessage());
    }
}
