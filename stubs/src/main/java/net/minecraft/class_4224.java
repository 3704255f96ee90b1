/* Stand-in for Minecraft's sound source: a stream, volume and play state. */
package net.minecraft;

public class class_4224 {

    public class_4234 stream;
    public boolean relative;
    public boolean attenuated = true;
    public float volume = 1.0f;
    public boolean playing;
    public boolean paused;
    public boolean stopped;

    public void method_19643(class_4234 stream) {
        this.stream = stream;
    }

    public void method_19649(boolean relative) {
        this.relative = relative;
    }

    public void method_19657() {
        attenuated = false;
    }

    public void method_19647(float volume) {
        this.volume = volume;
    }

    public void method_19650() {
        playing = true;
        paused = false;
    }

    public void method_19653() {
        paused = true;
    }

    public void method_19654() {
        paused = false;
    }

    public void method_19655() {
        stopped = true;
        playing = false;
    }

    public boolean method_19656() {
        return stopped;
    }
}
