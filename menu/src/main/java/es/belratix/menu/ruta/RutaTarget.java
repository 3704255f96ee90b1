package es.belratix.menu.ruta;

/** The destination of a Ruta tunnel for one server, with the grant that allows it. */
public final class RutaTarget {

    public final String serverKey;
    public final String destIp;
    public final int destPort;
    public final String grant;

    public RutaTarget(String serverKey, String destIp, int destPort, String grant) {
        this.serverKey = serverKey;
        this.destIp = destIp;
        this.destPort = destPort;
        this.grant = grant;
    }

    /** The handshake line sent for this destination. */
    public String handshakeLine() {
        // Rebuilt on each call from grant, IP and port; serverKey is not part of the line.
        return RutaProtocol.handshakeLine(grant, destIp, destPort);
    }

    @Override
    public String toString() {
        // The grant is left out of the string.
        return "ruta -> " + destIp + ":" + destPort + " for " + serverKey;
    }
}
