// Stand-in for AE2's appeng.client.gui.widgets.NumberEntryWidget: a number field between a row of +1/+10/+100/+1000
// buttons and a row of the matching minus buttons (1/8/64/512 while shift or control is held). The field shows the
// amount in its type's units, has an error tooltip (and colour, only drawn) while its text is not a valid amount, and
// confirms on Enter when it is.
package appeng.client.gui.widgets;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.ICompositeWidget;
import appeng.client.gui.NumberEntryType;
import appeng.client.gui.style.PaletteColor;
import appeng.client.gui.style.ScreenStyle;
import appeng.client.gui.style.WidgetStyle;
import appeng.core.localization.GuiText;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class NumberEntryWidget implements ICompositeWidget {
    private final ScreenStyle style;
    private final List<Button> buttons = new ArrayList<>();
    private NumberEntryType type;
    private @Nullable WidgetStyle textFieldStyle;
    private @Nullable Runnable onConfirm;
    private @Nullable ConfirmableTextField textField;
    private int x;
    private int y;

    public NumberEntryWidget(ScreenStyle style, NumberEntryType type) {
        this.style = style;
        this.type = type;
    }

    public void setType(NumberEntryType type) {
        this.type = type;
    }

    public void setOnConfirm(Runnable callback) {
        this.onConfirm = callback;
    }

    /** The icon beside the field that shows whether the text is valid; it is only drawn. */
    public void setHideValidationIcon(boolean hide) {
    }

    public void setTextFieldStyle(WidgetStyle style) {
        this.textFieldStyle = style;
    }

    @Override
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void populateScreen(Consumer<AbstractWidget> addWidget, Rect2i bounds, AEBaseScreen<?> screen) {
        Rect2i place = textFieldStyle != null ? textFieldStyle.resolve(bounds) : new Rect2i(x, y + 24, 94, 12);
        textField = new ConfirmableTextField(Minecraft.getInstance().font, place.getX(), place.getY(), place.getWidth(), place.getHeight());
        textField.setResponder(text -> validate());
        textField.setOnConfirm(() -> {
            if (getLongValue().isPresent() && onConfirm != null) onConfirm.run();
        });
        addWidget.accept(textField);
        buttons.clear();
        for (int i = 0; i < 8; i++) {
            int index = i;
            Button button = new AE2Button(x + i % 4 * 24, y + (i < 4 ? 0 : 42), 22, 20, Component.empty(),
                    ignored -> addQty(steps()[index % 4] * (index < 4 ? 1 : -1)));
            buttons.add(button);
            addWidget.accept(button);
        }
        updateLabels();
        validate();
    }

    @Override
    public void updateBeforeRender() {
        updateLabels();
    }

    /** The entered amount in base amounts, if the text is a positive amount that fits a long. */
    public OptionalLong getLongValue() {
        if (textField == null) return OptionalLong.empty();
        try {
            long value = new BigDecimal(textField.getValue().trim()).multiply(BigDecimal.valueOf(type.amountPerUnit())).longValueExact();
            return value > 0 ? OptionalLong.of(value) : OptionalLong.empty();
        } catch (NumberFormatException | ArithmeticException e) {
            return OptionalLong.empty();
        }
    }

    public void setLongValue(long value) {
        if (textField == null) throw new IllegalStateException("The widget is not on a screen yet");
        textField.setValue(BigDecimal.valueOf(value).divide(BigDecimal.valueOf(type.amountPerUnit())).stripTrailingZeros().toPlainString());
    }

    private static int[] steps() {
        return Screen.hasShiftDown() || Screen.hasControlDown() ? new int[] {1, 8, 64, 512} : new int[] {1, 10, 100, 1000};
    }

    private void updateLabels() {
        for (int i = 0; i < buttons.size(); i++) buttons.get(i).setMessage(Component.literal((i < 4 ? "+" : "-") + steps()[i % 4]));
    }

    private void addQty(long units) {
        setLongValue(Math.max(type.amountPerUnit(), getLongValue().orElse(0) + units * type.amountPerUnit()));
    }

    private void validate() {
        boolean valid = getLongValue().isPresent();
        textField.setTextColor(style.getColor(valid ? PaletteColor.TEXTFIELD_TEXT : PaletteColor.TEXTFIELD_ERROR).toARGB());
        textField.setTooltipMessage(valid ? List.of() : List.of(GuiText.InvalidNumber.text()));
    }
}
