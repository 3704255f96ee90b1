/*
 * Checks AgentPolicy.classify, which sorts a destination and an optional live address into
 * ESPECTRAL, SERVER, LOCALHOST or ALLOWLISTED. It also checks which AgentTier levels each context
 * permits. apply is called through the class, not an instance, so the assertions after it run
 * against the new allowlist and the blocklist it kept.
 */
package es.belratix.menu.agent;

import static es.belratix.menu.agent.AgentPolicy.Context.ALLOWLISTED;
import static es.belratix.menu.agent.AgentPolicy.Context.ESPECTRAL;
import static es.belratix.menu.agent.AgentPolicy.Context.LOCALHOST;
import static es.belratix.menu.agent.AgentPolicy.Context.SERVER;
import static es.belratix.menu.agent.AgentPolicy.classify;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class AgentPolicyTest {

    @Test
    void destinationsAreClassifiedInOrder() {
        assertEquals(ESPECTRAL, classify("mc.host-a.example:25565", null), "blocked suffix");
        // The blocked suffix matches only after a dot, so a host that merely ends in the same
        // letters stays SERVER.
        assertEquals(SERVER, classify("badhost-a.example", null), "suffix match is dot-bounded");
        assertEquals(LOCALHOST, classify("127.0.0.1:25565", null));
        assertEquals(LOCALHOST, classify("[::1]:25565", null));
        // Text that only starts like a loopback address is not treated as one.
        assertEquals(SERVER, classify("1270.0.0.1", null));
        // The host name alone does not make a destination LOCALHOST; a non-loopback live address
        // in the second argument wins.
        assertEquals(SERVER, classify("localhost:25565", "10.0.0.5"), "the live address decides loopback");

        AgentPolicy.apply(JsonParser.parseString(
                "{\"allowed_servers\":[\" Play.Example.org:25566 \",5,\"\"],\"blocked_hosts\":[]}").getAsJsonObject());
        assertEquals(ALLOWLISTED, classify("play.example.org:25566", null));
        assertEquals(SERVER, classify("play.example.org:25565", null), "a port in the entry must match");
        // An empty blocked_hosts leaves the earlier blocklist in force rather than clearing it.
        assertEquals(ESPECTRAL, classify("host-b.example", null), "an empty blocklist keeps the old one");
        // The order puts blocked first: a blocked host stays ESPECTRAL even when its live address
        // is loopback.
        assertEquals(ESPECTRAL, classify("play.host-b.example:25566", "127.0.0.1"), "blocked beats loopback");
    }

    @Test
    void actAndCameraOnlyWhereTheContextAllows() {
        for (AgentPolicy.Context context : AgentPolicy.Context.values()) {
            assertTrue(AgentTier.OBSERVE.allows(context));
            assertTrue(AgentTier.CAPTURE.allows(context));
            // ACT and CAMERA are allowed only in LOCALHOST and ALLOWLISTED, while OBSERVE and
            // CAPTURE are allowed in every context but a null one.
            boolean open = context != ESPECTRAL && context != SERVER;
            assertEquals(open, AgentTier.ACT.allows(context), context.wireName());
            assertEquals(open, AgentTier.CAMERA.allows(context), context.wireName());
        }
        assertFalse(AgentTier.OBSERVE.allows(null));
    }
}
