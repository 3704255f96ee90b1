/* Stand-in for Minecraft's directions: the four horizontal ones, by name. */
package net.minecraft;

public enum class_2350 {
    field_11043("north"), field_11035("south"), field_11039("west"), field_11034("east");

    private final String name;

    class_2350(String name) {
        this.name = name;
    }

    public String method_10151() {
        return name;
    }

    /** The horizontal direction an entity with this yaw faces (0 south, 90 west, 180 north, 270 east). */
    public static class_2350 method_10150(double yaw) {
        int quarter = (int) Math.floor(yaw / 90.0 + 0.5) & 3;
        return new class_2350[] {field_11035, field_11039, field_11043, field_11034}[quarter];
    }
}
