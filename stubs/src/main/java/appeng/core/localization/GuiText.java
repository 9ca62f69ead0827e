// Stand-in for AE2's appeng.core.localization.GuiText: AE2's GUI strings this mod shows.
package appeng.core.localization;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public enum GuiText {
    BytesUsed, CraftingPlan, FromStorage, Missing, ToCraft, CalculatingWait, Next, Start, Cancel, InvalidNumber, InvalidPattern, Produces, With, And, Set;

    public String getTranslationKey() {
        return "gui.ae2." + name();
    }

    public MutableComponent text(Object... args) {
        return Component.translatable(getTranslationKey(), args);
    }
}
