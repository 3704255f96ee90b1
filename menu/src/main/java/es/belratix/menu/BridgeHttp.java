/*
 * Sends one signed POST to the launcher bridge and returns the reply only when its proof checks.
 * postSigned makes a fresh nonce and has BridgeAuth sign the method, target, nonce and body. It
 * streams the body with a fixed length and reads either the normal or the error body. It then
 * hands that body, the nonce and the proof header back to BridgeAuth. The same nonce ties the
 * request to its reply, so each call makes its own.
 */
package es.belratix.menu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * One signed POST to the launcher bridge, as {@link BridgeAuth} describes the exchange: the request
 * carries the bridge id, a fresh nonce and the request MAC; the reply counts only when its proof
 * checks against that nonce.
 */
public final class BridgeHttp {

    /** A proven reply: its status and body (the error body for 400 and above). */
    public static final class Response {
        public final int status;
        public final byte[] body;

        Response(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    private BridgeHttp() {}

    /** Posts the body; the reply, whatever its status, or null when its proof does not check. */
    public static Response postSigned(String url, BridgeAuth auth, byte[] body, int connectTimeoutMs,
            int readTimeoutMs) throws IOException {
        URI uri = URI.create(url);
        // One nonce per call: the request MAC and the later proof check must both see this exact
        // value.
        String nonce = BridgeAuth.newNonce();
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("x-espectral-client", "1");
            connection.setRequestProperty(BridgeAuth.ID_HEADER, auth.id());
            connection.setRequestProperty(BridgeAuth.NONCE_HEADER, nonce);
            connection.setRequestProperty(BridgeAuth.MAC_HEADER,
                    auth.requestMac("POST", BridgeAuth.target(uri), nonce, body));
            // Fixed-length mode declares body.length up front, so the write below must supply
            // exactly that many bytes.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // Status 400 and above reads from the error stream, anything else from the input
            // stream, so error bodies are proof-checked too.
            byte[] raw = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            // A failed proof gives null even for a 200, so callers cannot mistake an unproven
            // reply for a real status.
            if (!auth.proofOk(nonce, raw, connection.getHeaderField(BridgeAuth.PROOF_HEADER))) return null;
            return new Response(status, raw);
        } finally {
            // Runs on every path, including an IOException thrown while connecting, writing or
            // reading.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // A null stream, as an error status without a body can give, reads as an empty body, and
        // that empty body still goes through the proof check.
        if (in == null) return new byte[0];
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
