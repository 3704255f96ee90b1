package es.belratix.menu.ruta;

import es.belratix.menu.Compat;

import net.minecraft.class_124;
import net.minecraft.class_2561;

/**
 * Translated copy for the Ruta Espectral surface — one place maps a relay error code to its
 * lang key. Every message is returned as a translatable component.
 */
public final class RutaMessages {

    private RutaMessages() {
    }

    /**
     * A translatable component for why Ruta Espectral refused a connect. Unknown codes fall
     * back to the generic proto line.
     */
    public static class_2561 failure(String code) {
        return Compat.translatable("espectral.ruta.err." + key(code));
    }

    /** {@link #failure} followed by the general hint line. */
    public static class_2561 failureWithHint(String code) {
        class_2561 base = failure(code);
        // The separator is a literal space between the translated failure and the translated hint.
        return Compat.append(Compat.append(base, Compat.literal(" ")), Compat.translatable("espectral.ruta.hint"));
    }

    /** The short status badge for a routing failure code. */
    public static class_2561 status(String code) {
        return Compat.styled(Compat.translatable("espectral.ruta.status", Compat.translatable("espectral.ruta.short." + key(code))), class_124.field_1079);
    }

    /** The feature name. */
    public static class_2561 name() {
        return Compat.translatable("espectral.ruta.name");
    }

    /** Collapse a code onto the known {@code err.} key set; unknown codes → proto. */
    static String key(String code) {
        // This accepts the relay codes from RutaProtocol plus the local ones: nogrant,
        // notmvp_local, unreachable and timeout. A new code needs a case here and matching lang
        // keys, or it shows as proto.
        if (code == null) return "proto";
        switch (code) {
            case "proto":
            case "auth":
            case "expired":
            case "notmvp":
            case "dest":
            case "limit":
            case "connect":
            case "busy":
            case "unreachable":
            case "nogrant":
            case "notmvp_local":
            case "timeout":
                return code;
            default:
                return "proto";
        }
    }

}
