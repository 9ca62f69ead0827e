// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip: the text a widget shows when hovered; widgets
// do not keep it, as nothing is drawn.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    private Tooltip() {}

    public static Tooltip create(Component message) {
        return new Tooltip();
    }
}
