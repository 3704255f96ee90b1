package es.belratix.menu.ruta;

/**
 * Failure of the relay handshake. Carries the relay's error code.
 */
public final class RutaHandshakeException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private final String code;

    public RutaHandshakeException(String code, String message) {
        super(message != null ? message : ("Ruta Espectral: " + code));
        // A null code becomes proto, so code() never returns null.
        this.code = code != null ? code : "proto";
    }

    public String code() {
        return code;
    }
}
