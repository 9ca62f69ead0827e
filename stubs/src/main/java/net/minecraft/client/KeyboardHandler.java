// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: the keyboard of the client. It keeps the keys held
// and the clipboard, and hands key presses and typed characters to the open screen.
package net.minecraft.client;

import java.util.HashSet;
import java.util.Set;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private final Set<Integer> held = new HashSet<>();
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key event from the window: action 1 presses, 2 repeats, 0 releases. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        if (action == 0) held.remove(key);
        else held.add(key);
        if (action != 0 && minecraft.screen != null) minecraft.screen.keyPressed(key, scanCode, modifiers);
    }

    public void charTyped(long window, int codePoint, int modifiers) {
        if (minecraft.screen != null) minecraft.screen.charTyped((char) codePoint, modifiers);
    }

    public boolean isKeyDown(int key) {
        return held.contains(key);
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }
}
