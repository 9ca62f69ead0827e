// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: one overworld and the world's folder, which it is
// loaded from and saved to; the launcher drives it.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeManager;

public class MinecraftServer implements java.util.concurrent.Executor {
    private final Path worldDirectory;
    private final ServerLevel overworld;
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final java.util.concurrent.ConcurrentLinkedQueue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    public MinecraftServer(Path worldDirectory) {
        this.worldDirectory = worldDirectory;
        this.overworld = new ServerLevel(this);
    }

    /** Writes the level's blocks and saved data into the world folder, as the game does when it saves and stops. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean forced) {
        overworld.save();
        return true;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /** The level of a dimension; the overworld is the only one. */
    public @org.jetbrains.annotations.Nullable ServerLevel getLevel(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        return dimension == net.minecraft.world.level.Level.OVERWORLD ? overworld : null;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public RegistryAccess.Frozen registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    /** One server tick: queued tasks run on the server thread, the level's clock advances, then the players tick. */
    public void tickServer() {
        runAllTasks();
        overworld.tick();
        List.copyOf(players).forEach(ServerPlayer::tick);
    }

    /** Queues work for the server thread, as other threads hand results back to the game. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runAllTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
    }

    public boolean hasPendingTasks() {
        return !tasks.isEmpty();
    }

    public Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) {
        return worldDirectory.resolve(resource.getId());
    }

    public Commands getCommands() {
        return commands;
    }

    /** The players on the server; the launcher joins one operator. */
    public List<ServerPlayer> getPlayers() {
        return players;
    }
}
