// Stand-in for Minecraft's net.minecraft.network.chat.Component (not served): plain text only, translations kept as their key.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent translatable(String key, Object... args) {
        StringBuilder text = new StringBuilder(key);
        for (Object arg : args) {
            text.append(' ').append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
        }
        return new MutableComponent(text.toString());
    }

    static Component empty() {
        return literal("");
    }
}
