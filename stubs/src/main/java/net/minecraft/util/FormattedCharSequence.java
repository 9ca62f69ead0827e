// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: one line of text laid out for drawing; the
// stand-in keeps it as plain text.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
