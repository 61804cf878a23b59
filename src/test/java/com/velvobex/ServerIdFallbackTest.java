/*
 * Starts the server with no serverId in config.json. It checks that a Discord link made then is
 * stored and read back under the same fallback id, through both API lookups.
 */
package com.velvobex;

import static com.velvobex.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvobex.api.VelvoBexAPI;

import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A config.json without serverId: the link is stored under the fallback id "server1". */
class ServerIdFallbackTest {

    @BeforeAll
    static void start() throws Exception {
        // Gson leaves out null fields by default, which is how the key goes missing from the
        // written file.
        TestServer.start("bot-token", "bot-token", null);
        TestServer.awaitBots();
    }

    @Test
    void aLinkMadeUnderTheFallbackServerIdIsFoundAgain() throws Exception {
        TestServer.joinLinked("Fallon", 451, "fallon");
        assertTrue(VelvoBexAPI.isPlayerVerified(uuid("Fallon")));
        assertEquals(Optional.of("451"), VelvoBexAPI.getLinkedDiscordId(uuid("Fallon")));
    }
}
