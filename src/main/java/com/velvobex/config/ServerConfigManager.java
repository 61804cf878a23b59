/*
 * Loads a single server's settings from config.json in the Velvobex config folder, the same path
 * ConfigManager uses. The Discord settings may come in either of two layouts: a nested "discord"
 * block, or flat discord* fields at the top level. After parsing, normalize() copies values
 * between the two layouts, so the flat fields read by the Discord getters are filled whichever
 * layout the file used. init() then repairs an empty serverId and saves the fix, and
 * validateConfig() checks the result. The getters return fixed fallbacks before init().
 */
package com.velvobex.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public class ServerConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get();
    private static final Path MOD_CONFIG_DIR = CONFIG_DIR.resolve("Velvobex");

    private static ServerConfiguration CONFIG;

    public static class ServerConfiguration {
        public String serverId = "server1";
        public String minecraftIp = "localhost";
        public int minecraftPort = 25565;

        public DiscordConfig discord = new DiscordConfig();

        /**
         * Flat copies of the discord block; the Discord getters read these, not discord.*.
         */
        public String discordBotToken;
        public long discordGuildId;
        public long discordChatChannelId;
        public long discordVerificationChannelId;
        public long discordLogsChannelId;
        public String discordPrefix;

        public DatabaseConfig database = new DatabaseConfig();
        public String language = "en";
        public VerificationConfig verification = new VerificationConfig();
        public SyncConfig sync = new SyncConfig();

        /**
         * The two copy steps run in order. First, nested goes to flat when discord.token is
         * non-empty, so the nested block wins when both layouts are set. Then flat goes to nested
         * when the nested token is still null. Example: a file with only discordBotToken "abc" and
         * discordGuildId 5 leaves discord.token null, so the second step sets discord.token to
         * "abc", guildId to 5 and prefix to "!". A file with only discord.token "abc" fills
         * discordBotToken from it instead.
         */
        public void normalize() {
            if (discord != null && discord.token != null && !discord.token.isEmpty()) {
                this.discordBotToken = discord.token;
                this.discordGuildId = discord.guildId;
                this.discordChatChannelId = discord.chatChannelId;
                this.discordVerificationChannelId = discord.verificationChannelId;
                this.discordLogsChannelId = discord.logsChannelId;
                // A null nested prefix leaves any flat prefix in place.
                if (discord.prefix != null) this.discordPrefix = discord.prefix;
            }
            // Runs before the flat-to-nested copy, so that copy never hands an empty prefix to the
            // nested block.
            if (this.discordPrefix == null || this.discordPrefix.isEmpty()) {
                this.discordPrefix = "!";
            }
            // Gson sets this field to null when the file says "discord": null; recreating it keeps
            // the next check from dereferencing null.
            if (this.discord == null) {
                this.discord = new DiscordConfig();
            }
            // An empty-string nested token is not null, so it is neither overwritten here nor
            // copied by the first step.
            if (this.discord.token == null && this.discordBotToken != null) {
                this.discord.token = this.discordBotToken;
                this.discord.guildId = this.discordGuildId;
                this.discord.chatChannelId = this.discordChatChannelId;
                this.discord.verificationChannelId = this.discordVerificationChannelId;
                this.discord.logsChannelId = this.discordLogsChannelId;
                this.discord.prefix = this.discordPrefix;
            }
        }
    }

    public static class DiscordConfig {
        public String token;
        public long guildId;
        public long chatChannelId;
        public long verificationChannelId;
        public long logsChannelId;
        public String prefix = "!";
        // Read from the same "discord" block as ConfigManager's; unset means Discord itself.
        public String restUrl;
        public String gatewayUrl;
    }

    /**
     * These fields have no initializers, so a key the file leaves out reads as null or 0; only
     * createDefaultConfig() supplies values.
     */
    public static class DatabaseConfig {
        public String host;
        public int port;
        public String database;
        public String username;
        public String password;
        public int maxPoolSize;
        public int minIdle;
        public long connectionTimeout;
        public long idleTimeout;
        public long maxLifetime;
    }

    /**
     * As with the database block, a missing key means false or 0. For example, a file with no
     * "sync" block leaves every sync flag false, and isChatSyncEnabled() then returns false.
     */
    public static class VerificationConfig {
        public boolean enabled;
        public int codeExpirationMinutes;
        public boolean kickUnverified;
    }

    public static class SyncConfig {
        public boolean syncChat;
        public boolean syncBans;
        public boolean syncMutes;
        public boolean syncPlayerStatus;
    }

    public static void init() {
        try {
            Files.createDirectories(MOD_CONFIG_DIR);

            Path configFile = MOD_CONFIG_DIR.resolve("config.json");
            // The starter config is saved without going through normalize(). In memory its nested
            // discord.token stays null while discordBotToken holds the placeholder, and both
            // layouts are written to the file.
            if (!Files.exists(configFile)) {
                CONFIG = createDefaultConfig();
                save();
                System.out.println("[VelvoBex] Created default config at: " + configFile);
            } else {
                // Gson skips keys with no matching field, such as ConfigManager's
                // verificationTimeoutSeconds, so any later save() leaves them out.
                CONFIG = GSON.fromJson(Files.readString(configFile), ServerConfiguration.class);
                CONFIG.normalize();
                System.out.println("[VelvoBex] Loaded config for server: " + CONFIG.serverId);
            }

            // Catches a serverId that is missing or empty in the file. The fix is written back at
            // once, so the next start loads server1 directly.
            if (CONFIG.serverId == null || CONFIG.serverId.isEmpty()) {
                System.err.println("[VelvoBex] ⚠️  WARNING: serverId was null, auto-generating default...");
                CONFIG.serverId = "server1";
                save();
                System.out.println("[VelvoBex] ✅ Auto-fixed serverId to: server1");
            }

            validateConfig();
        } catch (IOException e) {
            throw new RuntimeException("Failed to initialize config", e);
        }
    }

    /**
     * Throws only for a null config or an empty serverId. Every other problem is printed to
     * stderr, and loading goes on.
     */
    private static void validateConfig() {
        if (CONFIG == null) {
            throw new RuntimeException("[VelvoBex] ❌ CONFIG is null - failed to load configuration!");
        }

        if (CONFIG.serverId == null || CONFIG.serverId.isEmpty()) {
            throw new RuntimeException("[VelvoBex] ❌ serverId is required in config and cannot be auto-fixed!");
        }

        // Compares against these two exact strings. The starter placeholder matches the first one,
        // so a freshly created file always prints this warning, while any other placeholder text
        // or an empty token passes silently.
        if (CONFIG.discordBotToken == null || CONFIG.discordBotToken.equals("YOUR_DISCORD_BOT_TOKEN") || CONFIG.discordBotToken.equals("replace")) {
            System.err.println("[VelvoBex] ⚠️  WARNING: Discord bot token not properly configured!");
            System.err.println("[VelvoBex] ⚠️  Please set a valid Discord bot token in config.json");
        }

        // 0 is both the starter value and what Gson leaves when the key is absent.
        if (CONFIG.discordGuildId == 0) {
            System.err.println("[VelvoBex] ⚠️  WARNING: Discord guild ID not configured!");
        }

        if (CONFIG.discordChatChannelId == 0) {
            System.err.println("[VelvoBex] ⚠️  WARNING: Discord chat channel ID not configured!");
        }

        // Only reachable when the file says "database": null, because the field initializer
        // creates the block otherwise.
        if (CONFIG.database == null) {
            System.err.println("[VelvoBex] ⚠️  WARNING: Database configuration is missing!");
        } else if (CONFIG.database.host == null || CONFIG.database.host.isEmpty()) {
            System.err.println("[VelvoBex] ⚠️  WARNING: Database host not configured!");
        }
    }

    /**
     * Builds the starter configuration: serverId server1, Discord ids 0, the placeholder token and
     * prefix "!", a local database on port 3306 with a pool of 10 and 5 idle, and verification
     * plus every sync flag turned on. The nested discord block keeps its defaults.
     */
    private static ServerConfiguration createDefaultConfig() {
        ServerConfiguration config = new ServerConfiguration();

        config.serverId = "server1";
        config.minecraftIp = "localhost";
        config.minecraftPort = 25565;

        config.discordBotToken = "YOUR_DISCORD_BOT_TOKEN";
        config.discordGuildId = 0L;
        config.discordChatChannelId = 0L;
        config.discordVerificationChannelId = 0L;
        config.discordLogsChannelId = 0L;
        config.discordPrefix = "!";

        config.database = new DatabaseConfig();
        config.database.host = "localhost";
        config.database.port = 3306;
        config.database.database = "Velvobex";
        config.database.username = "root";
        config.database.password = "password";
        config.database.maxPoolSize = 10;
        config.database.minIdle = 5;
        config.database.connectionTimeout = 30000;
        config.database.idleTimeout = 600000;
        config.database.maxLifetime = 1800000;

        config.language = "en";

        config.verification = new VerificationConfig();
        config.verification.enabled = true;
        config.verification.codeExpirationMinutes = 5;
        config.verification.kickUnverified = false;

        config.sync = new SyncConfig();
        config.sync.syncChat = true;
        config.sync.syncBans = true;
        config.sync.syncMutes = true;
        config.sync.syncPlayerStatus = true;

        return config;
    }

    /**
     * Writes both the nested and the flat Discord fields, so once normalize() has linked them the
     * saved file holds the token twice.
     */
    public static void save() {
        try {
            Path configFile = MOD_CONFIG_DIR.resolve("config.json");
            Files.writeString(configFile, GSON.toJson(CONFIG));
        } catch (IOException e) {
            throw new RuntimeException("Failed to save config", e);
        }
    }

    public static ServerConfiguration getConfig() {
        return CONFIG;
    }

    /**
     * Before init() these getters return fixed fallbacks: "unknown", null, 0, "!", "en" or false.
     */
    public static String getServerId() {
        return CONFIG != null ? CONFIG.serverId : "unknown";
    }

    public static String getDiscordToken() {
        return CONFIG != null ? CONFIG.discordBotToken : null;
    }

    public static long getGuildId() {
        return CONFIG != null ? CONFIG.discordGuildId : 0;
    }

    public static long getChatChannelId() {
        return CONFIG != null ? CONFIG.discordChatChannelId : 0;
    }

    public static long getVerificationChannelId() {
        return CONFIG != null ? CONFIG.discordVerificationChannelId : 0;
    }

    public static long getLogsChannelId() {
        return CONFIG != null ? CONFIG.discordLogsChannelId : 0;
    }

    public static String getPrefix() {
        return CONFIG != null ? CONFIG.discordPrefix : "!";
    }

    public static String getLanguage() {
        return CONFIG != null ? CONFIG.language : "en";
    }

    /**
     * Reads the nested verification and sync blocks directly, not through normalize(), so their
     * values come straight from the file.
     */
    public static boolean isVerificationEnabled() {
        return CONFIG != null && CONFIG.verification.enabled;
    }

    public static boolean isChatSyncEnabled() {
        return CONFIG != null && CONFIG.sync.syncChat;
    }

    public static boolean isBanSyncEnabled() {
        return CONFIG != null && CONFIG.sync.syncBans;
    }

    public static boolean isMuteSyncEnabled() {
        return CONFIG != null && CONFIG.sync.syncMutes;
    }

    public static boolean isPlayerStatusSyncEnabled() {
        return CONFIG != null && CONFIG.sync.syncPlayerStatus;
    }
}
