// Stand-in for Minecraft's net.minecraft.network.chat.Style: how a piece of text acts when clicked (the stand-in keeps
// no fonts or colours in it).
package net.minecraft.network.chat;

import org.jetbrains.annotations.Nullable;

public final class Style {
    public static final Style EMPTY = new Style(null);

    private final @Nullable ClickEvent clickEvent;

    private Style(@Nullable ClickEvent clickEvent) {
        this.clickEvent = clickEvent;
    }

    public @Nullable ClickEvent getClickEvent() {
        return clickEvent;
    }

    public Style withClickEvent(@Nullable ClickEvent clickEvent) {
        return new Style(clickEvent);
    }
}
