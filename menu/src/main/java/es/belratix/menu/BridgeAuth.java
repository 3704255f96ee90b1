/*
 * Signs HTTP requests and checks signed responses with HMAC-SHA256, keyed by the UTF-8 bytes of a
 * shared token. A caller makes a nonce with newNonce and the signed path with target, then gets a
 * hex MAC from requestMac. To check a reply, it passes the same nonce, the response body and the
 * received proof to proofOk. Both signed messages include the hex SHA-256 of the body, so the
 * signature covers the body.
 */
package es.belratix.menu;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class BridgeAuth {
    public static final String TOKEN_ENV  = "ESPECTRAL_BRIDGE_TOKEN";
    public static final String ID_HEADER    = "x-espectral-bridge-id";
    public static final String NONCE_HEADER = "x-espectral-nonce";
    public static final String MAC_HEADER   = "x-espectral-bridge-mac";
    public static final String PROOF_HEADER = "x-espectral-proof";

    private static final HexFormat HEX = HexFormat.of();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] key;
    private final String id;

    public BridgeAuth(String token) {
        this.key = token.getBytes(StandardCharsets.UTF_8);
        // The id is the first 16 hex characters of the token's SHA-256, which names the key
        // without including the token itself.
        this.id = sha256Hex(key).substring(0, 16);
    }

    public static String tokenFromEnv() {
        String t = System.getenv(TOKEN_ENV);
        // An empty variable counts as unset, so callers only need a null check.
        return (t == null || t.isEmpty()) ? null : t;
    }

    public String id() { return id; }

    public static String newNonce() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return HEX.formatHex(b);
    }

    /** Ruta cruda con query (o "/" si no hay ruta), tal como entra en el MAC. */
    public static String target(URI uri) {
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
    }

    /** HMAC de la petición: "req\nMETHOD\nTARGET\nNONCE\nsha256(body)". */
    public String requestMac(String method, String target, String nonce, byte[] body) {
        // The method is upper-cased with Locale.ROOT, so "get" and "GET" sign alike. The "req"
        // prefix, unlike the "res" one, keeps a request MAC from matching as a response proof.
        String msg = "req\n" + method.toUpperCase(Locale.ROOT) + "\n" + target
                + "\n" + nonce + "\n" + sha256Hex(body);
        return hmacHex(key, msg.getBytes(StandardCharsets.UTF_8));
    }

    /** Verifica la prueba de la respuesta: "res\nNONCE\nsha256(body)" (tiempo-constante). */
    public boolean proofOk(String nonce, byte[] body, String proof) {
        if (proof == null) return false;
        String want = hmacHex(key, ("res\n" + nonce + "\n" + sha256Hex(body))
                .getBytes(StandardCharsets.UTF_8));
        // The proof is trimmed and lower-cased to match HexFormat's lower-case output, and
        // MessageDigest.isEqual compares every byte instead of stopping at the first difference.
        return MessageDigest.isEqual(want.getBytes(StandardCharsets.UTF_8),
                proof.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    }

    static String sha256Hex(byte[] data) {
        try { return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hmacHex(byte[] key, byte[] msg) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return HEX.formatHex(mac.doFinal(msg));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
