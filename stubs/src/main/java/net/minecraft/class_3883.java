/* Stand-in for Minecraft's feature renderer context: the renderer a layer belongs to, with its model. */
package net.minecraft;

public interface class_3883<S, M> {

    M method_4038();
}
