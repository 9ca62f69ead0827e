/*
 * Checks the replay workflow against a running test server. Capture is switched on through system
 * properties, and a real planning session is solved so that a JSON capture is written under the
 * world's logs directory. The test then waits for that file and drives the `replay list`, `run`
 * and `report` commands on its id. It also covers an unknown id and an unreadable file. The
 * properties are set before each test and cleared after it, so they do not leak into other tests
 * in the same JVM.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.replay;

import static git.chexson.chexsonsaeutils.TestNetwork.pattern;
import static git.chexson.chexsonsaeutils.TestNetwork.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.stacks.AEItemKey;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanCapture;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningEngine;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningSession;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReplayCommandTest {
    /**
     * No warmups and a single sample keep the replay that the command starts short.
     */
    @BeforeEach
    void capture() {
        System.setProperty(GraphPlanCapture.CAPTURE_PROPERTY, "true");
        System.setProperty(ReplayCommand.WARMUPS_PROPERTY, "0");
        System.setProperty(ReplayCommand.SAMPLES_PROPERTY, "1");
    }

    @AfterEach
    void reset() {
        System.clearProperty(GraphPlanCapture.CAPTURE_PROPERTY);
        System.clearProperty(ReplayCommand.WARMUPS_PROPERTY);
        System.clearProperty(ReplayCommand.SAMPLES_PROPERTY);
    }

    @Test
    void capturesAreListedReplayedAndReported() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            var network = new TestNetwork(level)
                    .pattern(pattern(stack(Items.OAK_PLANKS, 4), stack(Items.OAK_LOG, 1)))
                    .pattern(pattern(stack(Items.STICK, 4), stack(Items.OAK_PLANKS, 2)))
                    .stock(AEItemKey.of(Items.OAK_LOG), 1);
            var grid = network.grid();
            GraphPlanningSession session = GraphPlanningEngine.createSession(grid.getCraftingService(),
                    grid.getStorageService().getCachedInventory(), AEItemKey.of(Items.STICK),
                    CalculationStrategy.REPORT_MISSING_ITEMS, 0, level, true, grid.getStorageService().getInventory(), grid);
            // Solving is what causes the capture file to be written, so this must succeed before
            // the logs directory is searched.
            assertTrue(session.solve(8).handled());

            Path logs = server.server().getWorldPath(LevelResource.ROOT).resolve("logs").normalize();
            Path captured = awaitCapture(logs);
            // The capture id is the file name without its `.json` suffix. The list, run and report
            // commands all take this id.
            String capturedId = captured.getFileName().toString().replace(".json", "");

            var listed = server.run("/chexsonsaeutils replay list");
            assertEquals(1, listed.size(), listed.toString());
            assertTrue(listed.getFirst().startsWith(capturedId + " - schema=2"), listed.toString());

            // The run reply only confirms the start. The completion line arrives later and is
            // collected by `settle`.
            var started = server.run("/chexsonsaeutils replay run " + capturedId);
            assertTrue(started.getFirst().startsWith("Started replay " + capturedId + " with linear"), started.toString());
            assertTrue(started.getFirst().contains("authoritative=true"), "a whole capture is authoritative: " + started);
            var finished = server.settle(2000, 60_000);
            assertTrue(finished.stream().anyMatch(line -> line.startsWith("Replay " + capturedId + " completed")), finished.toString());
            var report = server.run("/chexsonsaeutils replay report " + capturedId);
            assertTrue(report.getFirst().contains("\"success\": true"), report.toString());

            assertEquals(List.of("Replay capture not found: nothing"), server.run("/chexsonsaeutils replay run nothing"));
            assertEquals(List.of("Replay capture not found: nothing"), server.run("/chexsonsaeutils replay report nothing"));
            try {
                // A lone `{` is unparseable JSON. Running it by its full file name must report a
                // read failure, not the not-found message used for "nothing".
                Files.writeString(logs.resolve("broken.json"), "{");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            var broken = server.run("/chexsonsaeutils replay run broken.json");
            assertTrue(broken.getFirst().startsWith("Failed to read replay capture broken.json: "), broken.toString());
        });
    }

    /**
     * Polls for up to ten seconds and tolerates the directory not existing yet. It returns the
     * first `.json` file that the listing yields. With several captures present, which file comes
     * first depends on the directory listing order. If nothing appears in time, it fails the test
     * with an `AssertionError`.
     */
    private static Path awaitCapture(Path directory) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            if (Files.isDirectory(directory)) {
                try (Stream<Path> files = Files.list(directory)) {
                    var found = files.filter(file -> file.getFileName().toString().endsWith(".json")).findFirst();
                    if (found.isPresent()) return found.get();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            Thread.onSpinWait();
        }
        throw new AssertionError("no capture written to " + directory);
    }
}
