// Stand-in for Minecraft's net.minecraft.util.FastColor: packed colour helpers.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {}

    public static final class ARGB32 {
        private ARGB32() {}

        /** The RGB colour with full alpha. */
        public static int opaque(int color) {
            return color | 0xFF000000;
        }
    }
}
