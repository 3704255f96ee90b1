/*
 * Builds compact signed grants: a base64url header, payload and Ed25519 signature joined by dots,
 * made with a key pair of each test instance's own. It checks that GrantVerifier.verify accepts a
 * grant only when the header, every payload claim, the subject and the signature all match. The
 * raw public key and a fixed NOW are passed in, so expiry checks do not depend on the clock. The
 * two-argument verify uses the pinned key, so the test builds that grant's timestamps from the
 * current time.
 */
package es.belratix.menu.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Grants signed with a key of the test's own, handed to the verifier through its key parameter. */
class GrantVerifierTest {

    /**
     * NOW is fixed, in epoch seconds, so that every timestamp in a payload is repeatable.
     */
    private static final long NOW = 1_700_000_000L;
    private static final UUID PLAYER = UUID.fromString("0123abcd-4567-89ab-cdef-0123456789ab");
    private static final String SUB = GrantVerifier.subject(PLAYER);
    private static final String HEADER = "{\"alg\":\"EdDSA\",\"kid\":\"eid1\",\"typ\":\"ESG\"}";

    /**
     * Each test instance gets its own key pair. raw is its public key taken out of the SPKI
     * encoding, the form verify takes.
     */
    private final KeyPair key = newKey();
    private final byte[] raw = Ed25519Verify.rawPublicKeyFromSpki(key.getPublic().getEncoded());

    @Test
    void aGrantOfTheGivenKeyVerifiesAndKeepsOnlyTheKnownFlags() {
        // The default flags are Supporter, mvp, admin and MVP. Only supporter and mvp remain,
        // lower-cased with duplicates merged, and admin is dropped. expiresAt is the exp claim,
        // NOW + 600.
        GrantVerifier.Grant grant = GrantVerifier.verify(sign(HEADER, payload(Map.of())), SUB, raw, NOW);

        assertNotNull(grant);
        assertEquals(SUB, grant.subject());
        assertEquals(Set.of("supporter", "mvp"), grant.flags());
        assertEquals(NOW + 600, grant.expiresAt());
        assertNotNull(GrantVerifier.verify(sign(HEADER, payload(Map.of("iss", "\"https://id.legacy-issuer.example\""))),
                SUB, raw, NOW), "the former issuer is still accepted");
    }

    @Test
    void everyBrokenRuleRejectsTheGrant() {
        String good = sign(HEADER, payload(Map.of()));
        // split takes a regex, so the dot is escaped.
        String[] parts = good.split("\\.");
        String otherPayload = b64(payload(Map.of("flags", "[\"mvp\",\"supporter\",\"extra\"]")));
        Map<String, String> rejected = new LinkedHashMap<>();
        rejected.put("another key", sign(newKey(), HEADER, payload(Map.of())));
        // The new payload has valid claims and changes only flags, but it sits under the original
        // signature and must fail.
        rejected.put("payload changed after signing", parts[0] + "." + otherPayload + "." + parts[2]);
        rejected.put("signature cut short", parts[0] + "." + parts[1] + "." + parts[2].substring(4));
        rejected.put("two parts", parts[0] + "." + parts[1]);
        // Each entry breaks one rule of the good default. The header changes are alg, kid and typ.
        // The payload changes are v 2, another iss or aud, exp at NOW - 1, iat at NOW + 301, and a
        // sub with every 0 turned into 1.
        rejected.put("alg", sign(HEADER.replace("EdDSA", "ES256"), payload(Map.of())));
        rejected.put("kid", sign(HEADER.replace("eid1", "eid2"), payload(Map.of())));
        rejected.put("typ", sign(HEADER.replace("ESG", "JWT"), payload(Map.of())));
        rejected.put("version", sign(HEADER, payload(Map.of("v", "2"))));
        rejected.put("issuer", sign(HEADER, payload(Map.of("iss", "\"https://other.example\""))));
        rejected.put("audience", sign(HEADER, payload(Map.of("aud", "\"someone-else\""))));
        rejected.put("expired", sign(HEADER, payload(Map.of("exp", String.valueOf(NOW - 1)))));
        rejected.put("issued too far ahead", sign(HEADER, payload(Map.of("iat", String.valueOf(NOW + 301)))));
        rejected.put("another player", sign(HEADER, payload(Map.of("sub", "\"" + SUB.replace('0', '1') + "\""))));
        // LinkedHashMap keeps the listed order, and each key is its assertion's message.
        rejected.forEach((why, jws) -> assertNull(GrantVerifier.verify(jws, SUB, raw, NOW), why));

        // Both the claim and the expected subject are upper-cased so that they still match each
        // other, and verify still fails.
        String upper = SUB.toUpperCase();
        assertNull(GrantVerifier.verify(sign(HEADER, payload(Map.of("sub", "\"" + upper + "\""))), upper, raw, NOW),
                "the subject must be lower-case hex");
        // exp equal to NOW passes while NOW - 1 fails above.
        assertNotNull(GrantVerifier.verify(sign(HEADER, payload(Map.of("exp", String.valueOf(NOW)))), SUB, raw, NOW),
                "a grant is good up to its expiry second");
    }

    @Test
    void thePinnedKeyStaysInForce() {
        assertEquals(32, GrantVerifier.pinnedKey().length);
        long now = System.currentTimeMillis() / 1000L;
        // The grant is valid in every claim for the current time and fails only because the test
        // key signed it.
        String jws = sign(HEADER, payload(Map.of("iat", String.valueOf(now), "exp", String.valueOf(now + 600))));
        assertNull(GrantVerifier.verify(jws, PLAYER), "a grant of any other key fails against the pinned one");
    }

    /**
     * Builds the payload JSON by hand. Values are raw JSON text, so strings carry their own quotes
     * and numbers have none. An override replaces its default in place, so the field order stays
     * fixed.
     */
    private static String payload(Map<String, String> overrides) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("v", "1");
        p.put("iss", "\"https://id.issuer.example\"");
        p.put("aud", "\"espectral-client\"");
        p.put("sub", "\"" + SUB + "\"");
        p.put("iat", String.valueOf(NOW - 10));
        p.put("exp", String.valueOf(NOW + 600));
        p.put("flags", "[\"Supporter\",\"mvp\",\"admin\",\"MVP\"]");
        p.putAll(overrides);
        StringBuilder s = new StringBuilder("{");
        // A comma goes before every pair except the first, which is found when the builder holds
        // only the opening brace.
        p.forEach((k, v) -> s.append(s.length() > 1 ? "," : "").append('"').append(k).append("\":").append(v));
        return s.append('}').toString();
    }

    private String sign(String header, String payload) {
        return sign(key, header, payload);
    }

    /**
     * Signs the ASCII bytes of base64url(header).base64url(payload) and appends the unpadded
     * base64url signature. Checked exceptions become IllegalStateException, so callers in field
     * initialisers need no throws.
     */
    private static String sign(KeyPair with, String header, String payload) {
        try {
            String input = b64(header) + "." + b64(payload);
            Signature s = Signature.getInstance("Ed25519");
            s.initSign(with.getPrivate());
            s.update(input.getBytes(StandardCharsets.US_ASCII));
            return input + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(s.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Called from a field initialiser and from a map entry, so the checked exception is wrapped.
     */
    private static KeyPair newKey() {
        try {
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
