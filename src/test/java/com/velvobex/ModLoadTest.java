package com.velvobex;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvobex.config.ConfigManager;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import org.junit.jupiter.api.Test;

class ModLoadTest {

    @Test
    void modLoadedByTheLoaderStartsBothPartsAndALoginReachesBoth() throws Exception {
        ServerStartTest.deleteTree(Path.of("config"));
        TestDatabase.reset();
        Console.capture();
        MinecraftServer server = new MinecraftServer(Path.of(""));

        ModLoader.load(List.of(Path.of(VelvoBex.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        assertNotNull(ConfigManager.getConfig());
        try (Connection conn = TestDatabase.connect();
             PreparedStatement stmt = conn.prepareStatement("SELECT 1 FROM servers WHERE server_id = 'your_server_id_here'")) {
            assertTrue(stmt.executeQuery().next(), "the multi-server start registers the server");
        }

        server.getPlayerList().placeNewPlayer("Steve");
        Console.await("[Steve] §7Go to Discord and type: §e/verify ");
        Console.await("your_server_id_here | Player joined: Steve");
    }
}
