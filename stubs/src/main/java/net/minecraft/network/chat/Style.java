// Stand-in for Minecraft's net.minecraft.network.chat.Style: how a piece of text looks and acts when clicked; the
// stand-in keeps none of it, since no text is drawn or clicked.
package net.minecraft.network.chat;

import org.jetbrains.annotations.Nullable;

public final class Style {
    private Style() {}

    public Style withClickEvent(@Nullable ClickEvent clickEvent) {
        return this;
    }
}
