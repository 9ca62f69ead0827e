// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: the keyboard of the client. The stand-in client has no
// window, so no key is ever held, and what is copied to the clipboard is not kept.
package net.minecraft.client;

public class KeyboardHandler {
    public boolean isKeyDown(int key) {
        return false;
    }

    public void setClipboard(String text) {
    }
}
