/*
 * Stand-in for Minecraft's server list pinger. The ping goes through the connection's connect (which
 * opens nothing in the stand-in); a server that resolves is answered from its entry as if it replied.
 */
package net.minecraft;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class class_644 {

    public void method_3003(class_642 entry, Runnable saver) throws UnknownHostException {
        class_639 address = class_639.method_2950(entry.field_3761);
        if (address == null) throw new UnknownHostException(entry.field_3761);
        InetAddress ip = class_6370.field_33746.method_36907(address)
                .orElseThrow(() -> new UnknownHostException(address.method_2952()))
                .method_36902().getAddress();
        long start = System.nanoTime();
        class_2535.method_10753(ip, address.method_2954(), false);
        // The ping is the time the connect call took, at least 1 ms; Minecraft times a status
        // query round trip.
        entry.field_3758 = Math.max(1, (System.nanoTime() - start) / 1_000_000L);
        entry.field_3754 = true;
        entry.method_55824(class_642.class_9083.field_47881);
        saver.run();
    }
}
