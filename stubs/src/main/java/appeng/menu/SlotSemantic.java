// Stand-in for AE2's appeng.menu.SlotSemantic: what a menu slot is for, which places it on the screen.
package appeng.menu;

public record SlotSemantic(String id) {
}
