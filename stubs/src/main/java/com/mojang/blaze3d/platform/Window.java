// Stand-in for Mojang's com.mojang.blaze3d.platform.Window: the game window. The stand-in client opens no native
// window, so its handle is 0 (GLFW's "no window").
package com.mojang.blaze3d.platform;

public final class Window {
    public long getWindow() {
        return 0L;
    }
}
