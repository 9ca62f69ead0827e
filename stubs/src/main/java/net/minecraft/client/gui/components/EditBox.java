// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a text field. It holds its text up to its
// maximum length and tells its responder of each change; while focused, typed characters are added at the end and
// Backspace removes the last one (the stand-in keeps no cursor).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class EditBox extends AbstractWidget {
    protected final Font font;
    private String value = "";
    private int maxLength = 32;
    private @Nullable Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void insertText(String text) {
        setValue(value + text);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) setValue(value);
    }

    public void setResponder(@Nullable Consumer<String> responder) {
        this.responder = responder;
    }

    /** The grey text shown while the field is empty; only drawn. */
    public void setHint(Component hint) {
    }

    /** Only drawn. */
    public void setTextColor(int color) {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || codePoint < ' ' || codePoint == 127) return false;
        insertText(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || keyCode != 259) return false;
        if (!value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        return true;
    }
}
