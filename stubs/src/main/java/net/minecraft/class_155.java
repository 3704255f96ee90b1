/* Stand-in for Minecraft's shared constants: the game version and its protocol. */
package net.minecraft;

public final class class_155 {

    /** The game version. */
    public interface GameVersion {
        String getName();

        int getProtocolVersion();
    }

    private static final GameVersion VERSION = new GameVersion() {
        public String getName() {
            return "1.21 (stand-in)";
        }

        public int getProtocolVersion() {
            return 767;
        }
    };

    private class_155() {}

    public static GameVersion method_16673() {
        return VERSION;
    }
}
