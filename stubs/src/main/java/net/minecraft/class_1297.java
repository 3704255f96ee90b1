/* Stand-in for Minecraft's entity: id, uuid, position and the flags the mod reads, as plain fields. */
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class class_1297 {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int field_5986 = NEXT_ID.getAndIncrement();
    protected UUID field_6021;
    public double x;
    public double y;
    public double z;
    public float field_6031;
    public boolean field_5988;
    public boolean field_5952 = true;
    public boolean invisible;
    public int field_6012;
    public class_243 velocity = class_243.field_1353;
    public class_4050 pose = class_4050.field_18076;
    public boolean sneaking;
    public boolean sprinting;
    public boolean onFire;
    /** What the entity's eyes are in: none, water or lava. */
    public class_5636 submersion = class_5636.field_27888;

    public class_1297(UUID uuid) {
        this.field_6021 = uuid;
    }

    public int method_5628() {
        return field_5986;
    }

    public UUID method_5667() {
        return field_6021;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public class_2350 method_5735() {
        return class_2350.method_10150(field_6031);
    }

    public boolean method_24828() {
        return field_5952;
    }

    public boolean method_5767() {
        return invisible;
    }

    public boolean method_5805() {
        // This is always true, whereas Minecraft's entity counts as alive until it is removed.
        return true;
    }

    public boolean method_7325() {
        return false;
    }

    public class_243 method_18798() {
        return velocity;
    }

    public class_4050 method_18376() {
        return pose;
    }

    public boolean method_18276() {
        return sneaking;
    }

    public boolean method_5624() {
        return sprinting;
    }

    public boolean method_5809() {
        return onFire;
    }

    /** One tick of the entity: only its age moves on; there is no world simulation. */
    public void method_5773() {
        field_6012++;
    }
}
