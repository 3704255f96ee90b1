/* Stand-in for Minecraft's resource pack profile: a named pack offered to the pack list. */
package net.minecraft;

import java.util.function.Supplier;

public class class_3288 {

    private final Supplier<class_3262> packFactory;

    /**
     * Only the pack factory is kept; the name, always-enabled flag, position and source are
     * dropped, whereas Minecraft's profile stores them.
     */
    private class_3288(String name, boolean alwaysEnabled, Supplier<class_3262> packFactory, class_3289 position, class_5352 source) {
        this.packFactory = packFactory;
    }

    public static class_3288 method_14456(String name, boolean alwaysEnabled, Supplier<class_3262> packFactory,
            class_5351 profileFactory, class_3289 position, class_5352 source) {
        return profileFactory.create(name, alwaysEnabled, packFactory, position, source);
    }

    public class_3262 method_14458() {
        return packFactory.get();
    }

    public enum class_3289 {
        field_14280, field_14281
    }

    public interface class_5351 {
        class_3288 create(String name, boolean alwaysEnabled, Supplier<class_3262> packFactory, class_3289 position, class_5352 source);

        class_5351 PLAIN = class_3288::new;
    }
}
