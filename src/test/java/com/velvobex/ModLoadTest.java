package com.velvobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvobex.config.ConfigManager;
import com.velvobex.discord.DiscordManager;
import com.velvobex.discord.MultiServerDiscordManager;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModLoadTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start("wrong-token", "right-token");
    }

    @Test
    void modLoadedByTheLoaderStartsBothPartsAndALoginReachesBoth() throws Exception {
        assertNotNull(ConfigManager.getConfig());
        try (Connection conn = TestDatabase.connect();
             PreparedStatement stmt = conn.prepareStatement("SELECT 1 FROM servers WHERE server_id = 'server1'")) {
            assertTrue(stmt.executeQuery().next(), "the multi-server start registers the server");
        }

        TestServer.join("Steve");
        Console.await("server1 | Player joined: Steve");
    }

    @Test
    void aWrongTokenIsRefusedAndTheServerStillRuns() throws Exception {
        for (int i = 0; i < 100 && Console.count("Failed to initialize Discord bot: ") < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, Console.count("Failed to initialize Discord bot: "), "both bots are refused");
        assertFalse(DiscordManager.isInitialized());
        assertFalse(MultiServerDiscordManager.isInitialized());
        TestServer.run("nexus_verify");
        Console.await("§c[VelvoBex] Discord bot is not connected!");
    }
}
