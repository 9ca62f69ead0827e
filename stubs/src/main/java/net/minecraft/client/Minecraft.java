// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client of this process: its player and level, the
// open screen, its font, options and keyboard, and the work queued for the client thread. Each tick is followed by a
// frame, in which the open screen renders; nothing is drawn. It runs in its game directory, with the item tints
// registered at start, a main render target the size of its window and, while it plays on a server, a connection.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

public class Minecraft implements Executor {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    private static Minecraft instance;

    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable Screen screen;
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final File gameDirectory;
    private final ItemColors itemColors;
    private final Window window = new Window();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget = new TextureTarget(427, 240, true, ON_OSX);
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** A client in the working directory with no item tints. */
    public Minecraft() {
        this(new File("."), new ItemColors());
    }

    public Minecraft(File gameDirectory, ItemColors itemColors) {
        this.gameDirectory = gameDirectory;
        this.itemColors = itemColors;
        RenderSystem.initRenderThread();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    public Window getWindow() {
        return window;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    /** The connection to the server the player plays on; null while the client plays on none. */
    public @Nullable ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null && this.screen != screen) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, 427, 240);
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: queued work runs, then the open screen ticks; then a frame renders the open screen. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (screen != null) {
            Screen rendered = screen;
            GuiGraphics graphics = new GuiGraphics();
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(rendered));
            rendered.render(graphics, 0, 0, 0);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(rendered));
        }
    }
}
