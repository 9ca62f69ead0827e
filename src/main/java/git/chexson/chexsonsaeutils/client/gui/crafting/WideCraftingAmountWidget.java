/*
 * Keeps AE2's number entry layout but parses its text field into one BigInteger base-unit amount
 * with CraftingAmountExpression, allowing a leading "=". populateScreen captures the text field
 * and swaps each AE2 step button for one that changes the BigInteger through addExact.
 * validateExact recolours the field and sets its tooltip whenever the text changes and on every
 * frame. Until populateScreen runs, the field is null and exactValue returns the stored initial
 * amount.
 */
package git.chexson.chexsonsaeutils.client.gui.crafting;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.NumberEntryType;
import appeng.client.gui.style.PaletteColor;
import appeng.client.gui.style.ScreenStyle;
import appeng.client.gui.widgets.AE2Button;
import appeng.client.gui.widgets.ConfirmableTextField;
import appeng.client.gui.widgets.NumberEntryWidget;
import appeng.core.localization.GuiText;

import git.chexson.chexsonsaeutils.crafting.request.CraftingAmountExpression;
import git.chexson.chexsonsaeutils.crafting.request.CraftingAmountExpressionImpl;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Number entry widget that keeps AE2's button/layout machinery but stores one
 * unbounded base-unit amount expression.
 */
public final class WideCraftingAmountWidget extends NumberEntryWidget {
    private final CraftingAmountExpression expression = new CraftingAmountExpressionImpl();
    private final int normalColor;
    private final int errorColor;
    /**
     * Each replaced button's label is copied from its original every frame; index i in both lists
     * refers to the same button.
     */
    private final List<net.minecraft.client.gui.components.Button> originals = new ArrayList<>();
    private final List<net.minecraft.client.gui.components.Button> replacements = new ArrayList<>();
    private ConfirmableTextField field;
    private NumberEntryType exactType = NumberEntryType.UNITLESS;
    /**
     * The amount the field is reset to when populateScreen builds it; setExactValue updates it.
     */
    private BigInteger initial = BigInteger.ONE;
    @Nullable
    private Runnable confirm;

    public WideCraftingAmountWidget(ScreenStyle style) {
        super(style, NumberEntryType.UNITLESS);
        this.normalColor = style.getColor(PaletteColor.TEXTFIELD_TEXT).toARGB();
        this.errorColor = style.getColor(PaletteColor.TEXTFIELD_ERROR).toARGB();
        setHideValidationIcon(true);
    }

    public Optional<BigInteger> exactValue() {
        if (this.field == null) return Optional.of(this.initial);
        var value = this.field.getValue();
        // The "=" marker is stripped before parsing, so "=64" and "64" give the same amount,
        // scaled by the current type's units per amount.
        return this.expression.parse(value.startsWith("=") ? value.substring(1) : value,
                this.exactType.amountPerUnit());
    }

    /** Whether the text carries the leading "=" marker, which asks for only the missing amount. */
    public boolean startsWithEquals() {
        return this.field != null && this.field.getValue().startsWith("=");
    }

    public void setExactValue(BigInteger amount) {
        this.initial = amount;
        // The text is formatted in the current type's units, so setType must come before this call
        // for the field to show the right unit.
        if (this.field != null) this.field.setValue(this.expression.format(amount, this.exactType.amountPerUnit()));
    }

    public void restore(BigInteger amount, boolean missing) {
        setExactValue(amount);
        // Before the field exists, only the amount is kept and the "=" marker is not applied.
        if (this.field != null && missing) {
            this.field.setValue("=" + this.field.getValue());
        }
    }

    @Override
    public void setType(NumberEntryType type) {
        this.exactType = type;
        super.setType(type);
    }

    @Override
    public void setOnConfirm(Runnable callback) {
        // Stored here rather than passed to the parent, and run from the field's confirm only when
        // the text parses.
        this.confirm = callback;
    }

    @Override
    public void populateScreen(Consumer<net.minecraft.client.gui.components.AbstractWidget> addWidget, Rect2i bounds,
            AEBaseScreen<?> screen) {
        this.originals.clear();
        this.replacements.clear();
        // Every widget the parent creates passes through here: the text field is kept, each Button
        // is replaced by an AE2Button at the same spot that calls addExact with its creation
        // index, and anything else is added unchanged.
        super.populateScreen(widget -> {
            if (widget instanceof ConfirmableTextField text) {
                this.field = text;
                addWidget.accept(widget);
            } else if (widget instanceof net.minecraft.client.gui.components.Button button) {
                int index = this.replacements.size();
                var exactButton = new AE2Button(button.getX(), button.getY(), button.getWidth(),
                        button.getHeight(), button.getMessage(), ignored -> addExact(index));
                this.originals.add(button);
                this.replacements.add(exactButton);
                addWidget.accept(exactButton);
            } else {
                addWidget.accept(widget);
            }
        }, bounds, screen);
        // Allows long expressions; addExact separately caps its own results at 4096 digits.
        this.field.setMaxLength(8192);
        this.field.setResponder(value -> validateExact());
        this.field.setOnConfirm(() -> {
            if (exactValue().isPresent() && this.confirm != null) this.confirm.run();
        });
        // The field was just created, so the stored amount is written into it and validated at
        // once.
        setExactValue(this.initial);
        validateExact();
    }

    @Override
    public void updateBeforeRender() {
        super.updateBeforeRender();
        for (int i = 0; i < this.replacements.size(); i++) {
            this.replacements.get(i).setMessage(this.originals.get(i).getMessage());
        }
        validateExact();
    }

    private void validateExact() {
        var value = exactValue();
        this.field.setTextColor(value.isPresent() ? this.normalColor : this.errorColor);
        this.field.setTooltipMessage(value.isPresent() ? List.of(
                Component.literal("= " + this.expression.format(value.get(), this.exactType.amountPerUnit())
                        + (this.exactType.unit() == null ? "" : " " + this.exactType.unit())),
                Component.translatable("gui.chexsonsaeutils.wide_request.exact_amount", value.get().toString()))
                : List.of(GuiText.InvalidNumber.text()));
    }

    private void addExact(int index) {
        // Holding shift or control switches the steps from powers of 10 to powers of 8.
        int[] increments = Screen.hasShiftDown() || Screen.hasControlDown()
                ? new int[] {1, 8, 64, 512}
                : new int[] {1, 10, 100, 1000};
        long units = increments[index % 4];
        // Buttons from index 4 onward repeat the four steps as decrements, so index 5 is minus 10
        // or minus 8.
        if (index >= 4) units = -units;
        // Unparseable text counts as zero.
        var current = exactValue().orElse(BigInteger.ZERO);
        var base = BigInteger.valueOf(this.exactType.amountPerUnit());
        var next = current.add(base.multiply(BigInteger.valueOf(units)));
        // When the value is exactly one unit, a larger step lands on that step instead. With one
        // base unit per unit, 1 + 10 gives 11, which becomes 10.
        if (current.equals(base) && units > 1) next = next.subtract(base);
        // The result never drops below one unit: with one base unit per unit, 5 - 10 gives -5,
        // which is raised to 1.
        next = next.max(base);
        // A result longer than 4096 digits is ignored, and the field keeps its current text.
        if (next.toString().length() <= 4096) setExactValue(next);
    }
}
