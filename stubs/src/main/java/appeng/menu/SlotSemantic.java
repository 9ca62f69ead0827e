// Stand-in for AE2's appeng.menu.SlotSemantic: what a group of a menu's slots is for, which the screen's style places.
package appeng.menu;

public record SlotSemantic(String id) {
}
