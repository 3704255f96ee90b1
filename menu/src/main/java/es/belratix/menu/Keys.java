package es.belratix.menu;

import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Utilidades de teclado (códigos de tecla GLFW) para los bindings.
 */
public final class Keys {

    private Keys() {
    }

    /** Tipo de entrada para un binding de teclado. */
    public static class_3675.class_307 keyboard() {
        return class_3675.class_307.field_1668;
    }

    /** ¿La tecla está pulsada ahora mismo? */
    public static boolean isDown(final class_310 minecraft, final int code) {
        // With no minecraft or no method_22683 result, the key is reported as up.
        if (minecraft == null || minecraft.method_22683() == null) return false;
        return class_3675.method_15987(minecraft.method_22683().method_4490(), code);
    }

    /**
     * Busca el código de tecla cuyo nombre, en la distribución de teclado actual,
     * coincide con el caracter dado.
     *
     * <p>Devuelve -1 si ninguna tecla imprime ese caracter.
     */
    public static int forCharacter(final int codePoint) {
        // The match ignores case: both the code point and each key name are lowercased.
        final String wanted = new String(Character.toChars(codePoint)).toLowerCase(Locale.ROOT);
        // The scan runs from 32 through maxCode() inclusive and returns the first match, so the
        // lowest code wins.
        for (int code = 32; code <= maxCode(); code++) {
            // Scancode 0 makes GLFW name the key code itself. Keys without a printable name give
            // null.
            final String name = GLFW.glfwGetKeyName(code, 0);
            if (name != null && name.toLowerCase(Locale.ROOT).equals(wanted)) {
                return code;
            }
        }
        return -1;
    }

    /** Último código de tecla GLFW. */
    public static int maxCode() {
        return GLFW.GLFW_KEY_LAST;
    }
}
