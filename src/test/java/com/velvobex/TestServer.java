package com.velvobex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.velvobex.config.ConfigManager;
import com.velvobex.discordstub.DiscordStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;

/** The mod started as the stand-in server starts it, with its config pointing at a Discord stand-in. */
public final class TestServer {
    public static MinecraftServer server;
    public static DiscordStandIn discord;
    /** The mark taken as the start begins printing. */
    public static int started;

    private TestServer() {
    }

    public static MinecraftServer start(String configToken, String standInToken) throws Exception {
        return start(configToken, standInToken, "server1");
    }

    /**
     * Empty database and config folder, then the stand-in with its token and the mod with the
     * config's; a null server id leaves the key out of config.json.
     */
    public static MinecraftServer start(String configToken, String standInToken, String serverId) throws Exception {
        ServerStartTest.deleteTree(Path.of("config"));
        TestDatabase.reset();
        Console.capture();
        started = Console.mark();
        discord = new DiscordStandIn(standInToken, 0, 0);

        ConfigManager.ModConfig config = new ConfigManager.ModConfig();
        config.serverId = serverId;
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

        Files.deleteIfExists(Path.of("ops.json"));
        server = new MinecraftServer(Path.of(""));
        Main.start(server, List.of(Path.of(VelvoBex.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
        return server;
    }

    /** Waits for both bots to be ready on the Discord stand-in. */
    public static void awaitBots() throws InterruptedException {
        Console.await(started, "[slash command registered] /verify");
        Console.await(started, "[VelvoBex] Discord initialized!");
        Console.await(started, "[VelvoBex] Discord bot initialization complete");
    }

    /** Waits up to ten seconds for the condition. */
    public static void eventually(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The player logs in; returns the verification code the player is shown. */
    public static String join(String name) throws InterruptedException {
        int mark = Console.mark();
        server.getPlayerList().placeNewPlayer(name);
        return Console.awaitMatch(mark, Pattern.compile("\\[" + name + "\\] §7Go to Discord and type: §e/verify (\\w+)"));
    }

    /** The player logs in and links the account from Discord with the code shown. */
    public static void joinLinked(String name, long discordId, String discordName) throws InterruptedException {
        String code = join(name);
        int mark = Console.mark();
        discord.verify(discordId, discordName, code);
        Console.await(mark, "Verified player " + uuid(name) + " with Discord user " + discordId);
    }

    /** The player's offline-mode UUID, as the stand-in server gives it. */
    public static String uuid(String name) {
        return PlayerList.offlineUUID(name).toString();
    }

    public static void leave(String name) {
        server.getPlayerList().remove(server.getPlayerList().getPlayerByName(name));
    }

    public static void run(String command) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }
}
