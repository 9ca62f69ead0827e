// Stand-in for AE2's appeng.client.gui.me.common.ISortSource: how a terminal's list is sorted and filtered.
package appeng.client.gui.me.common;

import appeng.api.config.SortDir;
import appeng.api.config.SortOrder;
import appeng.api.config.ViewItems;
import appeng.api.stacks.AEKeyType;

import java.util.Set;

public interface ISortSource {
    SortOrder getSortBy();

    SortDir getSortDir();

    ViewItems getSortDisplay();

    Set<AEKeyType> getSortKeyTypes();
}
