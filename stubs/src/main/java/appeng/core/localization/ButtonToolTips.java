// Stand-in for AE2's appeng.core.localization.ButtonToolTips: AE2's tooltip strings this mod shows.
package appeng.core.localization;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public enum ButtonToolTips {
    StoredAmount, RequestableAmount, Craftable, Serial;

    public String getTranslationKey() {
        return "gui.tooltips.ae2." + name();
    }

    public MutableComponent text(Object... args) {
        return Component.translatable(getTranslationKey(), args);
    }
}
