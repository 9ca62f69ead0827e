// Stand-in for AE2's appeng.client.gui.style.PaletteColor: the named colours a style document gives.
package appeng.client.gui.style;

public enum PaletteColor {
    TEXTFIELD_TEXT, TEXTFIELD_ERROR
}
