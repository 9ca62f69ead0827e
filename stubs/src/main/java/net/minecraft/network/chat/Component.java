// Stand-in for Minecraft's net.minecraft.network.chat.Component: plain or translated text with appended parts.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(null, text, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
