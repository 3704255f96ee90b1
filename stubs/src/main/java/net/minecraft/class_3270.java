/* Stand-in for Minecraft's resource metadata reader: a section key and its JSON reader. */
package net.minecraft;

import com.google.gson.JsonObject;

public interface class_3270<T> {

    String method_14420();

    T method_14421(JsonObject json);
}
