/* Stand-in for Minecraft's entity renderer factory, with its context. */
package net.minecraft;

public interface class_5617 {

    class_897<?> create(class_5618 context);

    /**
     * Holds only the dispatcher, unlike Minecraft's fuller context.
     */
    class class_5618 {
        private final class_898 dispatcher;

        public class_5618(class_898 dispatcher) {
            this.dispatcher = dispatcher;
        }

        public class_898 method_32166() {
            return dispatcher;
        }
    }
}
