/*
 * Checks Ed25519 signatures with the JDK's provider while callers keep keys as 32 raw bytes.
 * rawPublicKeyFromSpki strips a fixed DER prefix off an encoded key. verify puts the same prefix
 * back in front of raw bytes, which rebuilds an encoding the KeyFactory accepts. Both directions
 * therefore depend on that one prefix.
 */
package es.belratix.menu.cosmetics;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/** Ed25519 signature checks on the JDK's own Ed25519, with keys as their 32 raw bytes. */
final class Ed25519Verify {

    /** The DER prefix of an Ed25519 SubjectPublicKeyInfo; the 32 key bytes follow it. */
    private static final byte[] SPKI_PREFIX = {
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00
    };

    private Ed25519Verify() {}

    /** The raw key of an Ed25519 SubjectPublicKeyInfo; anything else is refused. */
    static byte[] rawPublicKeyFromSpki(byte[] der) {
        // The only input accepted is exactly 44 bytes long with its first 12 bytes equal to the
        // prefix; a null, short or long array is refused before any comparison.
        if (der == null || der.length != SPKI_PREFIX.length + 32
                || !Arrays.equals(Arrays.copyOf(der, SPKI_PREFIX.length), SPKI_PREFIX)) {
            throw new IllegalArgumentException("not an Ed25519 public key");
        }
        return Arrays.copyOfRange(der, SPKI_PREFIX.length, der.length);
    }

    /** Whether the signature is the key's over the message; a malformed key or signature is not. */
    static boolean verify(byte[] rawPublicKey, byte[] message, byte[] signature) {
        // Wrong lengths give false instead of throwing, so callers treat bad input the same as a
        // failed check.
        if (rawPublicKey == null || rawPublicKey.length != 32 || signature == null || signature.length != 64) {
            return false;
        }
        try {
            // copyOf pads the prefix with 32 zero bytes, and the arraycopy then fills them with
            // the key.
            byte[] der = Arrays.copyOf(SPKI_PREFIX, SPKI_PREFIX.length + 32);
            System.arraycopy(rawPublicKey, 0, der, SPKI_PREFIX.length, 32);
            PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(message);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            // Any provider error, including a key the factory rejects, counts as not verified.
            return false;
        }
    }
}
