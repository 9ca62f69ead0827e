/*
 * Checks the planning algorithm order setting. The global service of a freshly started server
 * reads the order from the server config file, writes accepted updates back to that file, and
 * rejects an order that repeats a name. Persisted lists are normalised by trimming, upper-casing
 * and dropping unknown names, and they fall back to the default when incomplete. A directly built
 * service reports a negative revision and a failed save by status, without changing its revision
 * or order.
 */
package git.chexson.chexsonsaeutils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import git.chexson.chexsonsaeutils.TestGame;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlanningOrderSettingTest {
    @Test
    void serviceReadsTheOrderFromTheFileSavesItAndRefusesInvalidOrders() throws IOException {
        var world = TestGame.newWorld();
        // The file is written before the server starts, so the order read at startup comes from it
        // and not from the default.
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/chexsonsaeutils-server.toml"),
                "[planningAlgorithms]\n\torder = [\"NATIVE\", \"GRAPH\"]\n");
        var server = TestGame.game().startServer(world);
        try {
            var service = PlanningAlgorithmOrderService.global();
            assertEquals(List.of("NATIVE", "GRAPH"), service.order());

            // An update carries the revision it is based on; the first update uses the current
            // one.
            long revision = service.revision();
            assertTrue(service.update(List.of("GRAPH", "NATIVE"), revision).updated());
            assertTrue(Files.readString(world.resolve("serverconfig/chexsonsaeutils-server.toml"))
                    .contains("order = [\"GRAPH\", \"NATIVE\"]"), "the new order is saved to the file");

            // A repeated name throws instead of returning a status, and the order saved by the
            // previous update stays in place.
            assertThrows(IllegalArgumentException.class, () -> service.update(List.of("GRAPH", "GRAPH"), revision + 1));
            assertEquals(List.of("GRAPH", "NATIVE"), service.order());
        } finally {
            server.stop();
        }
    }

    @Test
    void persistedOrdersAreNormalisedAndIncompleteOnesFallBackToTheDefault() {
        // " graph" is trimmed and upper-cased, "native" is upper-cased and "X" is dropped, which
        // leaves a complete order different from the default.
        assertEquals(List.of("GRAPH", "NATIVE"),
                PlanningServerConfig.normalizeOrder(List.of(" graph", "native", "X"), List.of("NATIVE", "GRAPH")));
        // A list that names one algorithm twice is incomplete, so the default is returned.
        assertEquals(List.of("NATIVE", "GRAPH"),
                PlanningServerConfig.normalizeOrder(List.of("GRAPH", "GRAPH"), List.of("NATIVE", "GRAPH")));
        assertEquals(List.of("NATIVE", "GRAPH"), PlanningServerConfig.normalizeOrder(null, List.of("NATIVE", "GRAPH")));
    }

    @Test
    void aNegativeRevisionHasItsOwnStatusAndAFailedSaveLeavesTheRevision() {
        // The save callback throws on every call, so any update that passes validation ends in the
        // failed-save path.
        var service = new PlanningAlgorithmOrderService(List.of("GRAPH", "NATIVE"), order -> {
            throw new IllegalStateException("disk full");
        });
        // A revision of -1 gets its own status, distinct from the persistence failure below.
        assertEquals(PlanningAlgorithmOrderService.UpdateStatus.INVALID_REVISION,
                service.update(List.of("NATIVE", "GRAPH"), -1).status());
        var failed = service.update(List.of("NATIVE", "GRAPH"), 0);
        assertEquals(PlanningAlgorithmOrderService.UpdateStatus.PERSISTENCE_FAILED, failed.status());
        assertFalse(failed.updated());
        // The revision stays 0 and the old order remains, so a failed save leaves no visible
        // change.
        assertEquals(0, service.revision());
        assertEquals(List.of("GRAPH", "NATIVE"), service.order());
    }
}
