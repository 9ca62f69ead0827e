// Stand-in for AE2's appeng.menu.ISubMenu: a menu opened from another host's main menu.
package appeng.menu;

import appeng.api.storage.ISubMenuHost;

public interface ISubMenu {
    ISubMenuHost getHost();
}
