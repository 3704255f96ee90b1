/*
 * Stand-in for Minecraft's server name resolver. Only literal IP addresses resolve (the stand-in looks
 * nothing up); anything else gives no address.
 */
package net.minecraft;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Optional;

public class class_6370 {

    public static final class_6370 field_33746 = new class_6370();

    public Optional<class_6368> method_36907(class_639 address) {
        String host = address.method_2952();
        if (!host.matches("[0-9.]+|[0-9a-fA-F:]+")) return Optional.empty();
        try {
            return Optional.of(new class_6368(new InetSocketAddress(InetAddress.getByName(host), address.method_2954())));
        } catch (java.net.UnknownHostException e) {
            return Optional.empty();
        }
    }
}
