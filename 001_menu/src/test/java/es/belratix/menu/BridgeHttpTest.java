package es.belratix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import standin.bridge.BridgeStandIn;

class BridgeHttpTest {

    @Test
    void aReplyCountsOnlyWithItsProof() throws Exception {
        BridgeStandIn bridge = BridgeStandIn.start(0, "bridge-key", new PrintStream(new ByteArrayOutputStream()));
        try {
            String base = "http://127.0.0.1:" + bridge.port();
            byte[] body = "{\"uuids\":[]}".getBytes(StandardCharsets.UTF_8);
            BridgeHttp.Response ok = BridgeHttp.postSigned(base + "/visible", new BridgeAuth("bridge-key"), body, 2000, 2000);
            assertEquals(200, ok.status);
            assertEquals("{\"players\":[]}", new String(ok.body, StandardCharsets.UTF_8));

            BridgeHttp.Response missing = BridgeHttp.postSigned(base + "/nothing?x=1", new BridgeAuth("bridge-key"), body, 2000, 2000);
            assertEquals(404, missing.status, "a proven error reply comes back with its body");

            assertNull(BridgeHttp.postSigned(base + "/visible", new BridgeAuth("other-key"), body, 2000, 2000));
        } finally {
            bridge.stop();
        }
    }
}
