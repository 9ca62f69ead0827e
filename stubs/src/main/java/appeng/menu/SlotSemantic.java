// Stand-in for AE2's appeng.menu.SlotSemantic: what a group of a menu's slots is for, which the screen lays out.
package appeng.menu;

public record SlotSemantic(String id) {
}
