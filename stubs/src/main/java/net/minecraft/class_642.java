/*
 * Stand-in for Minecraft's server entry: name, address, the status line (MOTD), ping, protocol version
 * and status.
 */
package net.minecraft;

public class class_642 {

    public String field_3752;
    public String field_3761;
    public class_2561 field_3757 = class_2561.method_43473();
    public class_2561 field_3753 = class_2561.method_43473();
    public class_2561 field_3760 = class_2561.method_43473();
    public long field_3758 = -1L;
    public int field_3756;
    public boolean field_3754;
    private final boolean local;
    private class_9083 status = class_9083.field_47879;

    public class_642(String name, String address, boolean local) {
        this.field_3752 = name;
        this.field_3761 = address;
        this.local = local;
        this.field_3756 = class_155.method_16673().getProtocolVersion();
    }

    /** Whether the entry is a LAN world. */
    public boolean method_2994() {
        return local;
    }

    public class_9083 method_55825() {
        return status;
    }

    public void method_55824(class_9083 status) {
        this.status = status;
    }

    public enum class_9083 {
        field_47879, field_47880, field_47882, field_47883, field_47881
    }
}
