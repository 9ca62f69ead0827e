package git.chexson.chexsonsaeutils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLauncher;

/**
 * Boots the mod once per test run through the launcher's own path, on the client dist as a player's game does; with
 * the optional mods the build names for tests tagged "mods" or "ae2lt".
 */
public final class TestGame {
    /** Tag of the tests that run with the optional mods loaded. */
    public static final String MODS_TAG = "mods";
    /** Tag of the tests that run with AE2LT and Data Energistics loaded. */
    public static final String AE2LT_TAG = "ae2lt";
    private static final Set<String> MODS = java.util.Arrays.stream(System.getProperty("chexsonsaeutils.test.mods", "").split(","))
            .filter(id -> !id.isEmpty()).collect(java.util.stream.Collectors.toSet());
    private static StandInLauncher.Game game;
    private static Path root;
    private static net.minecraft.server.level.ServerLevel level;

    private TestGame() {}

    public static synchronized StandInLauncher.Game game() {
        if (game == null) {
            try {
                root = Files.createTempDirectory("chexsonsaeutils-game");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            game = StandInLauncher.boot(Dist.CLIENT, root, MODS);
        }
        return game;
    }

    /** Runs the body on a fresh server, stopping it afterwards. */
    public static void withServer(java.util.function.Consumer<StandInLauncher.Server> body) {
        withServer(newWorld(), body);
    }

    /** Runs the body on a server of the world, loading what an earlier run saved there; it saves on stopping. */
    public static void withServer(Path world, java.util.function.Consumer<StandInLauncher.Server> body) {
        var server = game().startServer(world);
        try {
            body.accept(server);
        } finally {
            server.stop();
        }
    }

    /** A level for things that only need one, such as grid nodes; its server is never started. */
    public static synchronized net.minecraft.server.level.ServerLevel level() {
        if (level == null) level = new net.minecraft.server.MinecraftServer(newWorld()).overworld();
        return level;
    }

    /** A new world folder whose data pack holds these recipe files, each an id then its JSON. */
    public static Path worldWithRecipes(String... idsAndJson) {
        Path world = newWorld();
        try {
            for (int i = 0; i < idsAndJson.length; i += 2) {
                var id = net.minecraft.resources.ResourceLocation.parse(idsAndJson[i]);
                Path file = world.resolve("datapacks/test/data/" + id.getNamespace() + "/recipe/" + id.getPath() + ".json");
                Files.createDirectories(file.getParent());
                Files.writeString(file, idsAndJson[i + 1]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return world;
    }

    /** A new world folder for one server run. */
    public static Path newWorld() {
        game();
        try {
            return Files.createTempDirectory(root, "world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
