/*
 * Starts the server with a config token that the Discord stub refuses, and checks that the mod
 * still loads. The multi-server part registers the server in the database, and logins are logged.
 * Both bot logins fail, and a Discord command then reports the bot as not connected.
 */
package com.velvobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvobex.discord.DiscordManager;
import com.velvobex.discord.MultiServerDiscordManager;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModLoadTest {

    @BeforeAll
    static void start() throws Exception {
        // Every authorised REST call to the stub now gets 401.
        TestServer.start("wrong-token", "right-token");
    }

    @Test
    void modLoadedByTheLoaderStartsBothPartsAndALoginReachesBoth() throws Exception {
        try (Connection conn = TestDatabase.connect();
             PreparedStatement stmt = conn.prepareStatement("SELECT 1 FROM servers WHERE server_id = 'server1'")) {
            assertTrue(stmt.executeQuery().next(), "the multi-server start registers the server");
        }

        int mark = Console.mark();
        TestServer.join("Steve");
        Console.await(mark, "server1 | Player joined: Steve");
    }

    @Test
    void aWrongTokenIsRefusedAndTheServerStillRuns() throws Exception {
        // Polls for up to ten seconds, counting from the start mark, until both failure lines are
        // printed, then asserts exactly two.
        for (int i = 0; i < 100 && Console.count(TestServer.started, "Failed to initialize Discord bot: ") < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, Console.count(TestServer.started, "Failed to initialize Discord bot: "), "both bots are refused");
        assertFalse(DiscordManager.isInitialized());
        assertFalse(MultiServerDiscordManager.isInitialized());
        int mark = Console.mark();
        TestServer.run("nexus_verify");
        Console.await(mark, "§c[VelvoBex] Discord bot is not connected!");
    }
}
