/* Stand-in for Replay Mod's render settings: size, frame rate, output file and the encoder command. */
package com.replaymod.render;

import java.io.File;

import com.replaymod.lib.de.johni0702.minecraft.gui.utils.lwjgl.ReadableColor;

public class RenderSettings {

    public enum RenderMethod { DEFAULT }

    public enum EncodingPreset { MP4_CUSTOM }

    public enum AntiAliasing { NONE }

    private final int videoWidth;
    private final int videoHeight;
    private final int framesPerSecond;
    private final File outputFile;
    private final String exportCommand;
    private final String exportArguments;

    public RenderSettings(RenderMethod renderMethod, EncodingPreset encodingPreset, int videoWidth, int videoHeight,
            int framesPerSecond, int bitRate, File outputFile, boolean renderNameTags, boolean includeAlphaChannel,
            boolean stabilizeYaw, boolean stabilizePitch, boolean stabilizeRoll, ReadableColor chromaKeyingColor,
            int sphericalFovX, int sphericalFovY, boolean injectSphericalMetadata, boolean depthMap,
            boolean cameraPathExport, AntiAliasing antiAliasing, String exportCommand, String exportArguments,
            boolean highPerformance) {
        // Only size, frame rate, output file and encoder command are kept; the other arguments are
        // dropped, unlike Replay Mod, whose settings keep and expose them all.
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.framesPerSecond = framesPerSecond;
        this.outputFile = outputFile;
        this.exportCommand = exportCommand;
        this.exportArguments = exportArguments;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getFramesPerSecond() {
        return framesPerSecond;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public String getExportCommand() {
        return exportCommand;
    }

    public String getExportArguments() {
        return exportArguments;
    }
}
