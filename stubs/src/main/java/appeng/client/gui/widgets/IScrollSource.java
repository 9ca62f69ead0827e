// Stand-in for AE2's appeng.client.gui.widgets.IScrollSource: the row a scrolled list starts at.
package appeng.client.gui.widgets;

@FunctionalInterface
public interface IScrollSource {
    int getCurrentScroll();
}
