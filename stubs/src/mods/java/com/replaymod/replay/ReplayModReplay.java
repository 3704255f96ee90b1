/* Stand-in for Replay Mod's replay module: opens a recording and knows the open replay. */
package com.replaymod.replay;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import net.minecraft.class_310;

public class ReplayModReplay {

    public static ReplayModReplay instance = new ReplayModReplay();

    private volatile ReplayHandler replayHandler;

    /** Opens the recording: its world loads on the game thread. */
    public ReplayHandler startReplay(File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            if (zip.getEntry("metaData.json") == null) throw new IOException("not a replay: " + file);
        }
        ReplayHandler handler = new ReplayHandler();
        replayHandler = handler;
        class_310 client = class_310.method_1551();
        client.execute(() -> client.joinPlainWorld(null));
        return handler;
    }

    public ReplayHandler getReplayHandler() {
        return replayHandler;
    }

    void ended(ReplayHandler handler) {
        if (replayHandler == handler) replayHandler = null;
    }
}
