// Stand-in for KubeJS's dev.latvian.mods.kubejs.event.IEventHandler: a script's handler of one event.
package dev.latvian.mods.kubejs.event;

@FunctionalInterface
public interface IEventHandler {
    void onEvent(KubeEvent event);
}
