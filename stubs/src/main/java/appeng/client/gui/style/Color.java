// Stand-in for AE2's appeng.client.gui.style.Color: a colour of a style document, written "#RRGGBB" or "#AARRGGBB".
package appeng.client.gui.style;

public record Color(int argb) {
    public static Color parse(String text) {
        if (!text.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) throw new IllegalArgumentException("Bad colour " + text);
        long value = Long.parseLong(text.substring(1), 16);
        return new Color((int) (text.length() == 7 ? value | 0xFF000000L : value));
    }

    public int toARGB() {
        return argb;
    }
}
