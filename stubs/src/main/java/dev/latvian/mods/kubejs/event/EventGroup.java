// Stand-in for KubeJS's dev.latvian.mods.kubejs.event.EventGroup: a named set of events scripts listen to.
package dev.latvian.mods.kubejs.event;

import java.util.function.Supplier;

public final class EventGroup {
    private final String name;

    private EventGroup(String name) {
        this.name = name;
    }

    public static EventGroup of(String name) {
        return new EventGroup(name);
    }

    /** A server-script event of this group. */
    public EventHandler server(String name, Supplier<Class<? extends KubeEvent>> eventType) {
        return new EventHandler(this.name + "." + name, eventType);
    }
}
