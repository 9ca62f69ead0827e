// Stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants: GLFW's number of the right mouse button.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int MOUSE_BUTTON_RIGHT = 1;

    private InputConstants() {}
}
