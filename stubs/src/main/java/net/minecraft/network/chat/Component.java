// Stand-in for Minecraft's net.minecraft.network.chat.Component (not served): plain text only, translations shown as their key.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) {
        return new Component() {
            public String getString() {
                return text;
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }

    /** Untranslated: the key followed by its arguments. */
    static Component translatable(String key, Object... args) {
        StringBuilder text = new StringBuilder(key);
        for (Object arg : args) {
            text.append(' ').append(arg instanceof Component component ? component.getString() : arg);
        }
        return literal(text.toString());
    }
}
