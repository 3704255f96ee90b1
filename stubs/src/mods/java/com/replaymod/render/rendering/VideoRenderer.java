/*
 * Stand-in for Replay Mod's video renderer: it asks for every frame of the timeline (blank: nothing is
 * drawn) and pipes them as raw BGRA into the encoder command of the settings, whose arguments name the
 * output file (%WIDTH%, %HEIGHT%, %FPS%, %FILTERS%, %FILENAME% filled in). The encoder's output goes to
 * export.log beside the video.
 */
package com.replaymod.render.rendering;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.replaymod.render.RenderSettings;
import com.replaymod.replay.ReplayHandler;
import com.replaymod.replaystudio.pathing.path.Timeline;

public class VideoRenderer {

    private final RenderSettings settings;
    private final int totalFrames;
    private volatile int framesDone;
    private volatile boolean failed;

    public VideoRenderer(RenderSettings settings, ReplayHandler replayHandler, Timeline timeline) {
        this.settings = settings;
        this.totalFrames = (int) (timeline.getDuration() * settings.getFramesPerSecond() / 1000);
    }

    /** Renders every frame into the encoder; true when the video was written. */
    public boolean renderVideo() throws IOException, InterruptedException {
        File output = settings.getOutputFile();
        String args = settings.getExportArguments()
                .replace("%WIDTH%", Integer.toString(settings.getVideoWidth()))
                .replace("%HEIGHT%", Integer.toString(settings.getVideoHeight()))
                .replace("%FPS%", Integer.toString(settings.getFramesPerSecond()))
                .replace("%FILTERS%", "")
                .replace("%FILENAME%", output.getAbsolutePath());
        List<String> command = new ArrayList<>();
        command.add(settings.getExportCommand());
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(args);
        while (m.find()) command.add(m.group(1) != null ? m.group(1) : m.group(2));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(output.getAbsoluteFile().getParentFile(), "export.log")).start();
        // Every frame is this one blank buffer of width × height × 4 bytes, unlike Replay Mod,
        // which captures each frame from the replay's world.
        byte[] frame = new byte[settings.getVideoWidth() * settings.getVideoHeight() * 4];
        try (OutputStream in = process.getOutputStream()) {
            for (int i = 0; i < totalFrames; i++) {
                in.write(frame);
                framesDone = i + 1;
            }
        } catch (IOException e) {
            failed = true;
        }
        failed |= process.waitFor() != 0;
        return !failed;
    }

    public boolean hasFailed() {
        return failed;
    }

    public int getFramesDone() {
        return framesDone;
    }

    public int getTotalFrames() {
        return totalFrames;
    }
}
