// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent: what clicking a piece of chat text does; the
// stand-in client shows no chat, so nothing is kept.
package net.minecraft.network.chat;

public class ClickEvent {
    public ClickEvent(Action action, String value) {
    }

    public enum Action { OPEN_FILE }
}
