/*
 * Loads a multi-server setup from servers.json in the Velvobex config folder: one shared Discord
 * bot and database block plus a list of per-server entries. init() parses the file, or saves a
 * starter list of six servers when it is missing. It then indexes every entry twice, by server id
 * and by Discord chat channel id, so a lookup from either side is a single map read. The static
 * CONFIG and both maps back the getters. The Discord getters fall back to 0 or null before init(),
 * and the map lookups find nothing.
 */
package com.velvobex.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

public class MultiServerConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get();
    private static final Path MOD_CONFIG_DIR = CONFIG_DIR.resolve("Velvobex");

    private static MultiServerConfig CONFIG;
    /**
     * Keyed by serverId and filled only in init().
     */
    private static final Map<String, ServerConfig> SERVER_CACHE = new HashMap<>();
    /**
     * Keyed by each server's discordChatChannelId, so a channel id can be mapped back to its
     * server entry.
     */
    private static final Map<Long, ServerConfig> CHANNEL_CACHE = new HashMap<>();

    public static class MultiServerConfig {
        public String discordToken;
        public long discordGuildId;
        public String discordPrefix = "!";
        public long discordVerificationChannelId;
        public long discordLogsChannelId;
        public DatabaseConfig database = new DatabaseConfig();
        public String language = "en";
        /**
         * Null when the JSON leaves out "servers"; init() and getAllServers() both check for that.
         */
        public List<ServerConfig> servers;
    }

    /**
     * Same shape as ConfigManager's database block but with its own defaults: database
     * Velvobex_multi and a pool of 20 with 10 idle.
     */
    public static class DatabaseConfig {
        public String host = "localhost";
        public int port = 3306;
        public String database = "Velvobex_multi";
        public String username = "root";
        public String password = "password";
        public int maxPoolSize = 20;
        public int minIdle = 10;
        public long connectionTimeout = 30000;
        public long idleTimeout = 600000;
        public long maxLifetime = 1800000;
    }

    public static class ServerConfig {
        public String serverId;
        public String minecraftIp;
        public int minecraftPort = 25565;
        public long discordChatChannelId;
        public VerificationConfig verification = new VerificationConfig();
        public SyncConfig sync = new SyncConfig();
    }

    public static class VerificationConfig {
        public boolean enabled = true;
        /**
         * Counted in minutes, unlike ConfigManager's verification timeout, which is in seconds.
         */
        public int codeExpirationMinutes = 5;
        public boolean kickUnverified = false;
    }

    public static class SyncConfig {
        public boolean syncChat = true;
        public boolean syncBans = true;
        public boolean syncMutes = true;
        public boolean syncPlayerStatus = true;
    }

    public static void init() {
        try {
            Files.createDirectories(MOD_CONFIG_DIR);

            Path configFile = MOD_CONFIG_DIR.resolve("servers.json");
            if (!Files.exists(configFile)) {
                CONFIG = createDefaultConfig();
                save();
            } else {
                CONFIG = GSON.fromJson(Files.readString(configFile), MultiServerConfig.class);
            }

            // 构建缓存
            if (CONFIG.servers != null) {
                // A later entry replaces an earlier one under the same key. The starter file gives
                // all six servers channel id 0, so CHANNEL_CACHE ends up with a single entry
                // pointing at server6 until real ids are set.
                for (ServerConfig server : CONFIG.servers) {
                    // A server without a serverId is stored under the null key, which HashMap
                    // allows.
                    SERVER_CACHE.put(server.serverId, server);
                    CHANNEL_CACHE.put(server.discordChatChannelId, server);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to initialize multi-server config", e);
        }
    }

    /**
     * Builds the starter file: zeroed Discord ids and the token placeholder, plus six servers
     * named server1 to server6 on mc1.example.com to mc6.example.com, port 25565. Each server has
     * verification on, kicking off and every sync flag on.
     */
    private static MultiServerConfig createDefaultConfig() {
        MultiServerConfig config = new MultiServerConfig();

        config.discordToken = "YOUR_DISCORD_BOT_TOKEN_HERE";
        config.discordGuildId = 0L;
        config.discordPrefix = "!";
        config.discordVerificationChannelId = 0L;
        config.discordLogsChannelId = 0L;

        config.database.host = "localhost";
        config.database.port = 3306;
        config.database.database = "Velvobex_multi";
        config.database.username = "root";
        config.database.password = "password";
        config.database.maxPoolSize = 20;
        config.database.minIdle = 10;

        config.language = "en";

        config.servers = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            ServerConfig server = new ServerConfig();
            server.serverId = "server" + i;
            server.minecraftIp = "mc" + i + ".example.com";
            server.minecraftPort = 25565;
            server.discordChatChannelId = 0L;
            server.verification.enabled = true;
            server.verification.codeExpirationMinutes = 5;
            server.verification.kickUnverified = false;
            server.sync.syncChat = true;
            server.sync.syncBans = true;
            server.sync.syncMutes = true;
            server.sync.syncPlayerStatus = true;
            config.servers.add(server);
        }

        return config;
    }

    public static void save() {
        try {
            Path configFile = MOD_CONFIG_DIR.resolve("servers.json");
            // Writes CONFIG only. The two lookup maps are not rebuilt, so changes made to the list
            // after init() don't show up in getServerConfig or getServerByChannelId.
            Files.writeString(configFile, GSON.toJson(CONFIG));
        } catch (IOException e) {
            throw new RuntimeException("Failed to save config", e);
        }
    }

    public static MultiServerConfig getConfig() {
        return CONFIG;
    }

    public static ServerConfig getServerConfig(String serverId) {
        // Returns null for an unknown id.
        return SERVER_CACHE.get(serverId);
    }

    public static Collection<ServerConfig> getAllServers() {
        // Returns the loaded list itself when there is one, and an empty immutable list when
        // "servers" is null.
        return CONFIG.servers != null ? CONFIG.servers : Collections.emptyList();
    }

    public static ServerConfig getServerByChannelId(long channelId) {
        return CHANNEL_CACHE.get(channelId);
    }

    /**
     * Null when no server uses this channel id.
     */
    public static String getServerIdByChannelId(long channelId) {
        ServerConfig server = getServerByChannelId(channelId);
        return server != null ? server.serverId : null;
    }

    /**
     * Returns 0 before init(), the same value the starter file uses for an unset id, so callers
     * can test against 0 either way.
     */
    public static long getDiscordGuildId() {
        return CONFIG != null ? CONFIG.discordGuildId : 0L;
    }

    public static String getDiscordToken() {
        return CONFIG != null ? CONFIG.discordToken : null;
    }

    public static long getVerificationChannelId() {
        return CONFIG != null ? CONFIG.discordVerificationChannelId : 0L;
    }

    public static long getLogsChannelId() {
        return CONFIG != null ? CONFIG.discordLogsChannelId : 0L;
    }
}
