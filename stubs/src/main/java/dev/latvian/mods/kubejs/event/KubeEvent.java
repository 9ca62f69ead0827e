// Stand-in for KubeJS's dev.latvian.mods.kubejs.event.KubeEvent: an event scripts handle.
package dev.latvian.mods.kubejs.event;

public interface KubeEvent {
}
