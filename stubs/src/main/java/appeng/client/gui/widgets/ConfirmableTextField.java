// Stand-in for AE2's appeng.client.gui.widgets.ConfirmableTextField: a text field that confirms on Enter.
package appeng.client.gui.widgets;

import net.minecraft.client.gui.Font;

import org.jetbrains.annotations.Nullable;

public class ConfirmableTextField extends AETextField {
    private @Nullable Runnable onConfirm;

    public ConfirmableTextField(Font font, int x, int y, int width, int height) {
        super(font, x, y, width, height);
    }

    public void setOnConfirm(@Nullable Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (isFocused() && onConfirm != null && (keyCode == 257 || keyCode == 335)) {
            onConfirm.run();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
