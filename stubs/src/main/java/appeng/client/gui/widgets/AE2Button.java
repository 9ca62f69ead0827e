// Stand-in for AE2's appeng.client.gui.widgets.AE2Button: AE2's plain button.
package appeng.client.gui.widgets;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class AE2Button extends Button {
    public AE2Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress);
    }
}
