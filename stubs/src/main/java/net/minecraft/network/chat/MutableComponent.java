// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: the text renders through Language.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import org.jetbrains.annotations.Nullable;

public class MutableComponent implements Component {
    private final @Nullable String key;
    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(@Nullable String key, String text, Object[] args) {
        this.key = key;
        this.text = text;
        this.args = args;
    }

    public @Nullable String getKey() {
        return key;
    }

    /** The parts ComponentSerialization writes: literal text, arguments, siblings and formats. */
    String text() {
        return text;
    }

    Object[] args() {
        return args.clone();
    }

    List<Component> siblings() {
        return List.copyOf(siblings);
    }

    List<ChatFormatting> formats() {
        return List.copyOf(formats);
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) {
        return append(Component.literal(sibling));
    }

    public MutableComponent withStyle(ChatFormatting... formatting) {
        formats.addAll(Arrays.asList(formatting));
        return this;
    }

    /** Styles are not kept (see Style). */
    public MutableComponent withStyle(java.util.function.UnaryOperator<Style> change) {
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : Language.getInstance().format(key, args));
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(key, text, args);
        copy.siblings.addAll(siblings);
        copy.formats.addAll(formats);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        // Formats are left out of equality and of the hash here, whereas Minecraft's
        // MutableComponent also compares the style.
        return o instanceof MutableComponent other && Objects.equals(key, other.key) && text.equals(other.text)
                && Arrays.equals(args, other.args) && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, text, Arrays.hashCode(args), siblings);
    }

    @Override
    public String toString() {
        // Gives the rendered text, whereas Minecraft's MutableComponent prints its contents, style
        // and siblings.
        return getString();
    }
}
