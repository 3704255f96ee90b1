/*
 * Checks a three-part signed token against one pinned Ed25519 public key and turns it into a Grant
 * for a given player. The UUID form of verify builds the 32-char subject, fetches the lazily
 * decoded key and the current time in seconds, then delegates to the four-argument verify. That
 * method accepts a token only if the header, signature, payload claims and subject all pass, in
 * that order. Inside it every rejection, including any decode or parse exception, comes back as
 * null. The key is decoded once and cached in a volatile field shared by all callers.
 */
package es.belratix.menu.cosmetics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class GrantVerifier {

    /**
     * The header's kid must equal this exactly, so a token naming any other key id is rejected
     * before its signature is checked.
     */
    public static final String KEY_ID = "eid1";

    /**
     * Base64 of the DER SubjectPublicKeyInfo for the verifying key; pinnedKey() decodes it and
     * extracts the raw key bytes on first use.
     */
    private static final String SPKI_B64 =
            "MCowBQYDK2VwAyEA77kg5+/Nn6NvArCPuDvLYu3E4rvmYJHzaCGxwyvdlCI=";

    /**
     * How far, in seconds, iat may lie ahead of the verifier's clock: with now = 1000 a token
     * issued at 1300 passes and one issued at 1301 is rejected.
     */
    private static final long MAX_IAT_SKEW_S = 300L;

    private static final String REQUIRED_ALG = "EdDSA";
    private static final String REQUIRED_TYP = "ESG";
    // Emisor actual y emisor anterior, ambos aceptados.
    private static final String REQUIRED_ISS = "https://id.issuer.example";
    private static final String LEGACY_ISS   = "https://id.legacy-issuer.example";
    private static final String REQUIRED_AUD = "espectral-client";

    /**
     * Null until pinnedKey() succeeds; volatile so the unlocked first read in pinnedKey() sees a
     * fully assigned array.
     */
    private static volatile byte[] pinnedKey;

    public static final class Grant {
        private final String subject;
        private final Set<String> flags;
        private final long expiresAt;

        public Grant(String subject, Set<String> flags, long expiresAt) {
            this.subject = subject;
            this.flags = flags;
            this.expiresAt = expiresAt;
        }

        public String subject() { return subject; }
        public Set<String> flags() { return flags; }
        public long expiresAt() { return expiresAt; }
        /**
         * Exact, case-sensitive lookup; verify stores flags lowercased, so callers must ask for
         * "mvp" or "supporter" in lowercase.
         */
        public boolean hasFlag(String flag) { return flags.contains(flag); }
    }

    private GrantVerifier() {
    }

    /**
     * Double-checked lazy init: the fast path reads the volatile once, and the lock lets only one
     * thread decode at a time. If decoding throws, the field stays null and an
     * IllegalStateException escapes, so the next call tries again; verify(jws, UUID) does not
     * catch it.
     */
    public static byte[] pinnedKey() {
        byte[] cached = pinnedKey;
        if (cached == null) {
            synchronized (GrantVerifier.class) {
                if (pinnedKey == null) {
                    try {
                        byte[] der = Base64.getDecoder().decode(SPKI_B64);
                        pinnedKey = Ed25519Verify.rawPublicKeyFromSpki(der);
                    } catch (Exception e) {
                        throw new IllegalStateException(
                                "pinned espectral-id key failed to decode", e);
                    }
                }
                cached = pinnedKey;
            }
        }
        return cached;
    }

    /**
     * A null UUID is rejected here because subject(uuid) would otherwise dereference it.
     */
    public static Grant verify(String jws, UUID subjectUuid) {
        if (subjectUuid == null) {
            return null;
        }
        return verify(jws, subject(subjectUuid), pinnedKey(),
                System.currentTimeMillis() / 1000L);
    }

    public static Grant verify(String jws, String subject, byte[] rawPubKey, long nowSeconds) {
        if (jws == null || jws.isEmpty() || subject == null || rawPubKey == null) {
            return null;
        }
        // The -1 limit keeps trailing empty segments, so "a.b." splits into three parts with an
        // empty signature and is rejected below, instead of collapsing to two parts.
        String[] parts = jws.split("\\.", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            return null;
        }
        try {
            JsonObject header = parseJson(Base64.getUrlDecoder().decode(parts[0]));
            if (header == null) {
                return null;
            }
            if (!REQUIRED_ALG.equals(str(header, "alg"))) {
                return null;
            }
            if (!KEY_ID.equals(str(header, "kid"))) {
                return null;
            }
            if (!REQUIRED_TYP.equals(str(header, "typ"))) {
                return null;
            }

            // The signature covers the header and payload segments exactly as received, not
            // re-encoded JSON, and is checked before the payload is decoded, so no claim is read
            // from unsigned bytes.
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            byte[] signingInput = (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
            if (!Ed25519Verify.verify(rawPubKey, signingInput, signature)) {
                return null;
            }

            JsonObject payload = parseJson(Base64.getUrlDecoder().decode(parts[1]));
            if (payload == null) {
                return null;
            }
            if (num(payload, "v", -1L) != 1L) {
                return null;
            }
            String iss = str(payload, "iss");
            if (!REQUIRED_ISS.equals(iss) && !LEGACY_ISS.equals(iss)) {
                return null;
            }
            if (!REQUIRED_AUD.equals(str(payload, "aud"))) {
                return null;
            }
            // A missing exp defaults to Long.MIN_VALUE and a missing iat to Long.MAX_VALUE, so
            // both claims are in effect required; an exp equal to now still passes.
            if (num(payload, "exp", Long.MIN_VALUE) < nowSeconds) {
                return null;
            }
            if (num(payload, "iat", Long.MAX_VALUE) > nowSeconds + MAX_IAT_SKEW_S) {
                return null;
            }

            String sub = str(payload, "sub");
            if (!subject.equals(sub)) {
                return null;
            }
            // Only 32 lowercase hex characters pass, which is the shape subject(uuid) produces.
            if (!isHex32(sub)) {
                return null;
            }

            // Flags are lowercased and filtered to the two known values, so "MVP" becomes "mvp",
            // unknown strings and non-strings are dropped, and duplicates collapse while
            // first-seen order is kept.
            Set<String> flags = new LinkedHashSet<>(2);
            JsonElement flagsEl = payload.get("flags");
            if (flagsEl != null && flagsEl.isJsonArray()) {
                for (JsonElement f : flagsEl.getAsJsonArray()) {
                    if (f.isJsonPrimitive() && f.getAsJsonPrimitive().isString()) {
                        String flag = f.getAsString().toLowerCase(Locale.ROOT);
                        if (flag.equals("supporter") || flag.equals("mvp")) {
                            flags.add(flag);
                        }
                    }
                }
            }
            return new Grant(sub, Collections.unmodifiableSet(flags), num(payload, "exp", 0L));
        } catch (Exception any) {
            return null;
        }
    }

    /**
     * The UUID's lowercase string with the hyphens removed, e.g.
     * 123e4567-e89b-12d3-a456-426614174000 gives 123e4567e89b12d3a456426614174000.
     */
    public static String subject(UUID uuid) {
        return uuid.toString().replace("-", "");
    }

    /**
     * Returns null for text that does not parse or whose top-level value is not an object, such as
     * an array or a bare string.
     */
    private static JsonObject parseJson(byte[] bytes) {
        try {
            com.google.gson.JsonElement el = new com.google.gson.JsonParser()
                    .parse(new String(bytes, StandardCharsets.UTF_8));
            return (el != null && el.isJsonObject()) ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only JSON string primitives count; a number or boolean under the key reads as null, so
     * "alg": 1 fails the header check.
     */
    private static String str(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
            return null;
        }
        return el.getAsString();
    }

    /**
     * Returns the fallback when the key is missing, is not a number or fails to convert, so each
     * caller picks a default that makes its check fail.
     */
    private static long num(JsonObject obj, String key, long fallback) {
        JsonElement el = obj.get(key);
        try {
            if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) {
                return fallback;
            }
            return el.getAsLong();
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean isHex32(String s) {
        if (s == null || s.length() != 32) {
            return false;
        }
        for (int i = 0; i < 32; i++) {
            char c = s.charAt(i);
            boolean lower = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f');
            if (!lower) {
                return false;
            }
        }
        return true;
    }
}
