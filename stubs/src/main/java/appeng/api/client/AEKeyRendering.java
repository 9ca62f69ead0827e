// Stand-in for AE2's appeng.api.client.AEKeyRendering: how a key is drawn (nothing is drawn here) and its tooltip,
// which starts with the key's name.
package appeng.api.client;

import appeng.api.stacks.AEKey;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class AEKeyRendering {
    private AEKeyRendering() {}

    public static void drawInGui(Minecraft minecraft, GuiGraphics graphics, int x, int y, AEKey what) {
    }

    public static List<Component> getTooltip(AEKey what) {
        return List.of(what.getDisplayName());
    }
}
