// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization: chat components on the network, with
// their translation key, literal text, arguments (components, or other values as text), formats and siblings.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    /**
     * The game sends a component as NBT through its codec, but this stub writes its own layout of
     * a key flag, optional key, text, arguments, formats and siblings, so only this stub's reader
     * can decode these bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private ComponentSerialization() {}

    private static void write(RegistryFriendlyByteBuf buf, Component component) {
        MutableComponent value = component instanceof MutableComponent mutable ? mutable : Component.literal(component.getString());
        buf.writeBoolean(value.getKey() != null);
        if (value.getKey() != null) buf.writeUtf(value.getKey());
        buf.writeUtf(value.text());
        Object[] args = value.args();
        buf.writeVarInt(args.length);
        for (Object arg : args) write(buf, arg instanceof Component argument ? argument : Component.literal(String.valueOf(arg)));
        List<ChatFormatting> formats = value.formats();
        buf.writeVarInt(formats.size());
        formats.forEach(buf::writeEnum);
        List<Component> siblings = value.siblings();
        buf.writeVarInt(siblings.size());
        siblings.forEach(sibling -> write(buf, sibling));
    }

    private static Component read(RegistryFriendlyByteBuf buf) {
        String key = buf.readBoolean() ? buf.readUtf() : null;
        String text = buf.readUtf();
        Object[] args = new Object[buf.readVarInt()];
        for (int i = 0; i < args.length; i++) args[i] = read(buf);
        MutableComponent component = new MutableComponent(key, text, args);
        for (int i = buf.readVarInt(); i > 0; i--) component.withStyle(buf.readEnum(ChatFormatting.class));
        for (int i = buf.readVarInt(); i > 0; i--) component.append(read(buf));
        return component;
    }
}
