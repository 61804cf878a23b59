/*
 * Starts the mod by hand on an empty config folder and an empty database, without the Discord
 * stub. The first start must write a default config.json, create every table the mod uses, and
 * load translations. It then checks that failed queries hand their pooled connections back, so a
 * working query still gets one.
 */
package com.velvobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvobex.config.ConfigManager;
import com.velvobex.database.DatabaseManager;
import com.velvobex.i18n.I18n;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import org.junit.jupiter.api.Test;

class ServerStartTest {

    @Test
    void singleServerStartOnAnEmptyConfigFolderWritesConfigAndCreatesTables() throws Exception {
        Path configDir = Path.of("config");
        deleteTree(configDir);
        TestDatabase.reset();

        // The mod is built on a fresh bus and started by posting ServerStartingEvent directly,
        // instead of going through Main.start as TestServer does.
        new VelvoBex(BusBuilder.builder().build());
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(new MinecraftServer(Path.of(""))));

        Path configFile = configDir.resolve("Velvobex/config.json");
        assertTrue(Files.exists(configFile));
        // The placeholder server id shows that the config came from defaults.
        assertEquals("your_server_id_here", ConfigManager.getConfig().serverId);
        try (Connection conn = TestDatabase.connect()) {
            assertTrue(TestDatabase.tables(conn).containsAll(List.of(
                "servers", "players", "bans", "mutes", "chat_logs", "verification_codes", "warns", "sync_logs")));
        }
        // The result depends on the language the default config names and on that language's
        // resource file.
        assertEquals("**Steve** : hi", I18n.formatNamed("chat.broadcast", Map.of("player", "Steve", "message", "hi")));

        // More failed queries than the pool holds connections, then one that works.
        for (int i = 0; i < 11; i++) {
            assertThrows(CompletionException.class, () -> DatabaseManager.query("SELECT * FROM no_such_table").join());
        }
        try (ResultSet rs = DatabaseManager.query("SELECT 1").join()) {
            assertTrue(rs.next());
            // Closing the ResultSet does not close its connection, so the connection is closed
            // here to return it before shutdown.
            rs.getStatement().getConnection().close();
        }
        DatabaseManager.shutdown();
    }

    static void deleteTree(Path dir) throws Exception {
        if (Files.exists(dir)) {
            try (var paths = Files.walk(dir)) {
                // Reverse order puts children before their parent directories, which File.delete
                // needs, because it removes only empty directories.
                paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
    }
}
