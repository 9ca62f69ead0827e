// Stand-in for KubeJS's dev.latvian.mods.kubejs.event.EventHandler: one event; scripts listen to it and posting runs
// their handlers in order. A handler's error goes to the exception handler and, unless swallowed, is logged as a script
// error; the other handlers still run.
package dev.latvian.mods.kubejs.event;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class EventHandler {
    private static final Logger LOG = LogUtils.getLogger();

    private final String name;
    private final Supplier<Class<? extends KubeEvent>> eventType;
    private final List<IEventHandler> listeners = new CopyOnWriteArrayList<>();
    private @Nullable EventExceptionHandler exceptionHandler;

    EventHandler(String name, Supplier<Class<? extends KubeEvent>> eventType) {
        this.name = name;
        this.eventType = eventType;
    }

    public EventHandler exceptionHandler(EventExceptionHandler handler) {
        exceptionHandler = handler;
        return this;
    }

    /** What a script's {@code Group.event(handler)} call does. */
    public void listen(IEventHandler handler) {
        listeners.add(handler);
    }

    public void post(KubeEvent event) {
        if (!eventType.get().isInstance(event)) throw new IllegalArgumentException(name + " does not take " + event.getClass());
        for (IEventHandler listener : listeners) {
            try {
                listener.onEvent(event);
            } catch (Throwable error) {
                Throwable reported = exceptionHandler == null ? error : exceptionHandler.handle(event, listener, error);
                if (reported != null) LOG.error("Error in a script handler of {}", name, reported);
            }
        }
    }
}
