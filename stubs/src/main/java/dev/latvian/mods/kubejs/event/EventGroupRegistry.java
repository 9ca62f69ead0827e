// Stand-in for KubeJS's dev.latvian.mods.kubejs.event.EventGroupRegistry: where plugins add their event groups.
package dev.latvian.mods.kubejs.event;

public interface EventGroupRegistry {
    void register(EventGroup group);
}
