package com.velvobex;

import com.google.gson.Gson;
import com.velvobex.config.ConfigManager;
import com.velvobex.discordstub.DiscordStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

/** The mod started as the stand-in server starts it, with its config pointing at a Discord stand-in. */
public final class TestServer {
    public static MinecraftServer server;
    public static DiscordStandIn discord;

    private TestServer() {
    }

    /** Empty database and config folder, then the stand-in with its token and the mod with the config's. */
    public static MinecraftServer start(String configToken, String standInToken) throws Exception {
        ServerStartTest.deleteTree(Path.of("config"));
        TestDatabase.reset();
        Console.capture();
        discord = new DiscordStandIn(standInToken, 0, 0);

        ConfigManager.ModConfig config = new ConfigManager.ModConfig();
        config.serverId = "server1";
        config.discord.token = configToken;
        config.discord.guildId = DiscordStandIn.GUILD_ID;
        config.discord.chatChannelId = DiscordStandIn.CHAT_CHANNEL_ID;
        config.discord.verificationChannelId = DiscordStandIn.VERIFICATION_CHANNEL_ID;
        config.discord.logsChannelId = DiscordStandIn.LOGS_CHANNEL_ID;
        config.discord.restUrl = discord.restUrl();
        config.discord.gatewayUrl = discord.gatewayUrl();
        config.verification.kickUnverifiedPlayers = false;
        Files.createDirectories(Path.of("config/Velvobex"));
        Files.writeString(Path.of("config/Velvobex/config.json"), new Gson().toJson(config));

        server = new MinecraftServer(Path.of(""));
        ModLoader.load(List.of(Path.of(VelvoBex.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    /** The player logs in; returns the verification code the player is shown. */
    public static String join(String name) throws InterruptedException {
        server.getPlayerList().placeNewPlayer(name);
        return Console.awaitMatch(Pattern.compile("\\[" + name + "\\] §7Go to Discord and type: §e/verify (\\w+)"));
    }

    public static void run(String command) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }

    public static void runAs(String name, String command) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }
}
