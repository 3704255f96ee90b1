package es.belratix.menu.ruta;

import es.belratix.menu.Lang;

/**
 * What the relay fails with, in the words the UI shows.
 *
 * Failure codes are the tokens from {@link RutaProtocol} plus the client's own;
 * each is resolved through {@link Lang}.
 */
public final class RutaMessages {

    private RutaMessages() {
    }

    /** The route's name in the UI. */
    public static String name() {
        return Lang.tr("espectral.ruta.name");
    }

    /** The sentence the failure code becomes. */
    public static String failure(String code) {
        // The code goes through key(), so the lookup always uses one of a fixed set of keys.
        return Lang.tr("espectral.ruta.err." + key(code));
    }

    /** {@link #failure} followed by the hint. */
    public static String failureWithHint(String code) {
        // The hint is appended after a single space.
        return failure(code) + " " + Lang.tr("espectral.ruta.hint");
    }

    /** The shortest label that still names the reason. */
    public static String shortReason(String code) {
        return Lang.tr("espectral.ruta.short." + key(code));
    }

    /** The status label for the tooltip. */
    public static String status(String code) {
        // The short reason is the argument of the status template.
        return Lang.tr("espectral.ruta.status", shortReason(code));
    }

    /**
     * Collapses anything unrecognised, and {@code null}, to {@code proto}, so an
     * unknown code still gets a message.
     */
    public static String key(String code) {
        // Unlike RutaProtocol.isKnownCode, this also accepts the client's own codes: unreachable,
        // nogrant, notmvp_local and timeout. Returning literals keeps the Lang key within this
        // list.
        if (code == null) return "proto";
        if (code.equals("proto")) return "proto";
        if (code.equals("auth")) return "auth";
        if (code.equals("expired")) return "expired";
        if (code.equals("notmvp")) return "notmvp";
        if (code.equals("dest")) return "dest";
        if (code.equals("limit")) return "limit";
        if (code.equals("connect")) return "connect";
        if (code.equals("busy")) return "busy";
        if (code.equals("unreachable")) return "unreachable";
        if (code.equals("nogrant")) return "nogrant";
        if (code.equals("notmvp_local")) return "notmvp_local";
        if (code.equals("timeout")) return "timeout";
        return "proto";
    }
}
