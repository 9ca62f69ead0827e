/*
 * Defines an AE2 icon button that shows the craft-hammer icon with a translated label and runs the
 * given callback when pressed.
 */
package git.chexson.chexsonsaeutils.client.gui.crafting;

import appeng.client.gui.Icon;
import appeng.client.gui.widgets.IconButton;

import net.minecraft.network.chat.Component;

/** 打开合成图的图标按钮。 */
public final class PlanGraphOpenButton extends IconButton {
    public PlanGraphOpenButton(Runnable open) {
        super(ignored -> open.run());
        setMessage(Component.translatable("gui.chexsonsaeutils.graph.open"));
    }

    @Override
    protected Icon getIcon() {
        return Icon.CRAFT_HAMMER;
    }

}
