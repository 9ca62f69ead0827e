// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: one overworld, a tick counter and the world's
// folder; the launcher drives it. Messages sent to the server console are kept so the launcher can print them.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class MinecraftServer implements CommandSource, java.util.concurrent.Executor {
    private final ServerLevel overworld = new ServerLevel(this);
    private final Path worldDirectory;
    private final List<Component> console = new ArrayList<>();
    private final Commands commands = new Commands();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final java.util.concurrent.ConcurrentLinkedQueue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer(Path worldDirectory) {
        this.worldDirectory = worldDirectory;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld);
    }

    public RegistryAccess.Frozen registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: queued tasks run on the server thread, then the level's clock advances. */
    public void tickServer() {
        runAllTasks();
        tickCount++;
        overworld.tick();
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

    public Path getServerDirectory() {
        return worldDirectory.getParent() == null ? worldDirectory : worldDirectory.getParent();
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld, 4, "Server", this, null);
    }

    /** The players on the server; the launcher joins one operator. */
    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Override
    public void sendSystemMessage(Component message) {
        console.add(message);
    }

    public List<Component> consoleMessages() {
        return console;
    }
}
