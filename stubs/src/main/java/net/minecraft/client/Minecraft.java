// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client of this process: its player and level, the
// open screen, its font, options and keyboard, and the work queued for the client thread. Each tick is followed by a
// frame, in which the open screen renders; nothing is drawn.
package net.minecraft.client;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

public class Minecraft implements Executor {
    private static Minecraft instance;

    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable Screen screen;
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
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
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(rendered, graphics));
            rendered.render(graphics, 0, 0, 0);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(rendered, graphics));
        }
    }
}
