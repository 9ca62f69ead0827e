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
    private static final String HANDMADE = """
            {
              "schemaVersion": 2, "captureId": "handmade", "target": 1, "amount": 4,
              "keys": ["{\\"#t\\":\\"ae2:i\\",id:\\"minecraft:oak_log\\"}", "{\\"#t\\":\\"ae2:i\\",id:\\"minecraft:oak_planks\\"}",
                       "{\\"#t\\":\\"ae2:i\\",id:\\"minecraft:paper\\"}"],
              "stock": [[0, 1]], "craftables": [1], "emittable": [],
              "patterns": [{"definition": 2, "outputs": [[1, 4]],
                            "inputs": [{"candidates": [[0, 1]], "multiplier": 1, "acceptsKnown": false,
                                        "accepts": [], "remainders": [-1]}]}],
              "craftingFor": [[1, [0]]], "fuzzyCraftable": [],
              "integrity": {"complete": true, "serviceClosureCaptured": true, "stockComplete": true,
                            "validityCaptured": false, "errors": []}
            }
            """;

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
            assertTrue(session.solve(8).handled());

            Path logs = server.server().getWorldPath(LevelResource.ROOT).resolve("logs").normalize();
            Path captured = awaitCapture(logs);
            write(logs.resolve("handmade.json"), HANDMADE);
            String capturedId = captured.getFileName().toString().replace(".json", "");

            var listed = server.run("/chexsonsaeutils replay list");
            assertEquals(2, listed.size(), listed.toString());
            assertTrue(listed.stream().anyMatch(line -> line.startsWith("handmade - schema=2, target=1, amount=4")), listed.toString());
            assertTrue(listed.stream().anyMatch(line -> line.startsWith(capturedId + " - schema=2")), listed.toString());

            for (String id : List.of(capturedId, "handmade")) {
                var started = server.run("/chexsonsaeutils replay run " + id);
                assertTrue(started.getFirst().startsWith("Started replay " + id + " with linear"), started.toString());
                var finished = server.settle(2000, 60_000);
                assertTrue(finished.stream().anyMatch(line -> line.startsWith("Replay " + id + " completed")), finished.toString());
                var report = server.run("/chexsonsaeutils replay report " + id);
                assertTrue(report.getFirst().contains("\"success\": true"), report.toString());
            }

            assertEquals(List.of("Replay capture not found: nothing"), server.run("/chexsonsaeutils replay run nothing"));
        });
    }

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

    private static void write(Path file, String text) {
        try {
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
