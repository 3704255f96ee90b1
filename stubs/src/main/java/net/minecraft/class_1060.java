/* Stand-in for Minecraft's texture manager: textures registered by identifier. */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class class_1060 implements class_3302 {

    private final Map<class_2960, class_1044> field_5286 = new HashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = field_5286.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public class_1044 method_4619(class_2960 id) {
        // An unknown id gives null here, whereas Minecraft's texture manager loads and registers a
        // resource texture for it.
        return field_5286.get(id);
    }

    public void method_4615(class_2960 id) {
        class_1044 old = field_5286.remove(id);
        if (old != null) old.close();
    }

    @Override
    public CompletableFuture<Void> method_25931(class_3302.class_4045 synchronizer, class_3300 manager,
            class_3695 prepareProfiler, class_3695 applyProfiler, Executor prepareExecutor, Executor applyExecutor) {
        return CompletableFuture.completedFuture(null);
    }
}
