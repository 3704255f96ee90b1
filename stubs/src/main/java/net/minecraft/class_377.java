/* Stand-in for Minecraft's font storage: the glyph providers of a font. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_377 {

    private final List<class_390> providers = new ArrayList<>();

    public void method_2004(List<class_390> providers) {
        this.providers.clear();
        this.providers.addAll(providers);
    }

    public List<class_390> providers() {
        return providers;
    }
}
