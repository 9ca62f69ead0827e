// Stand-in for AE2's appeng.client.gui.AESubScreen: a screen shown over its parent screen's menu, laid out from its
// own style document; going back shows the parent again with the menu still open.
package appeng.client.gui;

import appeng.client.gui.style.StyleManager;
import appeng.menu.AEBaseMenu;

public class AESubScreen<M extends AEBaseMenu, P extends AEBaseScreen<M>> extends AEBaseScreen<M> {
    private final P parent;

    public AESubScreen(P parent, String stylePath) {
        super(parent.getMenu(), parent.getMenu().getPlayer().getInventory(), parent.getTitle(),
                StyleManager.loadStyleDoc(stylePath));
        this.parent = parent;
    }

    public void returnToParent() {
        if (minecraft != null) minecraft.setScreen(parent);
    }
}
