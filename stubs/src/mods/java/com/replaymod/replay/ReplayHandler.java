/* Stand-in for Replay Mod's handler of an open replay: ending it leaves the replay's world for the title screen. */
package com.replaymod.replay;

import net.minecraft.class_310;
import net.minecraft.class_442;

public class ReplayHandler {

    public void endReplay() {
        ReplayModReplay.instance.ended(this);
        class_310.method_1551().method_18096(new class_442());
    }
}
