// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ScreenEvent: posted on NeoForge's bus around a screen's
// life; after a screen's init, listeners may add widgets to it, and rendering is framed by Render.Pre and Render.Post.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public abstract static class Init extends ScreenEvent {
        private final Consumer<AbstractWidget> add;

        protected Init(Screen screen, Consumer<AbstractWidget> add) {
            super(screen);
            this.add = add;
        }

        public void addListener(AbstractWidget listener) {
            add.accept(listener);
        }

        /** The screen has just laid out its own widgets. */
        public static class Post extends Init {
            public Post(Screen screen, Consumer<AbstractWidget> add) {
                super(screen, add);
            }
        }
    }

    public abstract static class Render extends ScreenEvent {
        protected Render(Screen screen) {
            super(screen);
        }

        public static class Pre extends Render {
            public Pre(Screen screen) {
                super(screen);
            }
        }

        public static class Post extends Render {
            public Post(Screen screen) {
                super(screen);
            }
        }
    }
}
