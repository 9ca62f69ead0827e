// Stand-in for Minecraft's net.minecraft.client.gui.Font: a monospaced font, 6 px a character and 9 px a line.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, Math.min(text.codePointCount(0, text.length()), maxWidth / 6));
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** The text wrapped into lines of at most the width (at least one character each). */
    public java.util.List<net.minecraft.util.FormattedCharSequence> split(net.minecraft.network.chat.Component text, int maxWidth) {
        var lines = new java.util.ArrayList<net.minecraft.util.FormattedCharSequence>();
        String rest = text.getString();
        do {
            String line = plainSubstrByWidth(rest, Math.max(6, maxWidth));
            lines.add(net.minecraft.util.FormattedCharSequence.forward(line));
            rest = rest.substring(line.length());
        } while (!rest.isEmpty());
        return lines;
    }
}
