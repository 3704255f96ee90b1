/* Stand-in for Minecraft's chat screen: a line typed and sent with Enter ("/" for a command). */
package net.minecraft;

public class class_408 extends class_437 {

    private final String field_18973;
    protected class_342 field_2382;

    public class_408(String originalChatText) {
        super(class_2561.method_43471("chat_screen.title"));
        this.field_18973 = originalChatText;
    }

    @Override
    protected void method_25426() {
        field_2382 = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43471("chat.editBox"));
        field_2382.method_1880(256);
        field_2382.method_1852(field_18973);
        method_25411(field_2382);
        method_25395(field_2382);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Enter sends the trimmed line, but unlike the game's chat screen nothing is added to the
        // sent-message history and no command suggestions are offered.
        if (keyCode == 257 || keyCode == 335) {
            String text = field_2382.method_1882().trim();
            class_634 handler = field_22787.method_1562();
            if (!text.isEmpty() && handler != null) {
                if (text.startsWith("/")) handler.method_45730(text.substring(1));
                else handler.method_45729(text);
            }
            field_22787.method_1507(null);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
