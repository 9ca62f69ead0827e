// Stand-in for KubeJS's dev.latvian.mods.kubejs.event.EventExceptionHandler: sees a handler's error; what it returns
// is reported as a script error, null swallows it.
package dev.latvian.mods.kubejs.event;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface EventExceptionHandler {
    @Nullable Throwable handle(KubeEvent event, IEventHandler handler, Throwable error);
}
