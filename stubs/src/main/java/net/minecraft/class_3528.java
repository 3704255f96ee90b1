/* Stand-in for Minecraft's lazy value. */
package net.minecraft;

import java.util.function.Supplier;

public class class_3528<T> {

    private Supplier<T> supplier;
    private T value;

    public class_3528(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public synchronized T method_15332() {
        if (supplier != null) {
            value = supplier.get();
            supplier = null;
        }
        return value;
    }
}
