/*
 * Loads the mod's settings from config.json in the Velvobex folder under the loader's config
 * directory, or writes a starter file there when there is none. init() fills the static CONFIG in
 * one of two ways: it builds a ModConfig with a placeholder server id and token and saves it, or
 * it parses the existing file with Gson. getConfig() then returns that one shared object, and
 * save() writes it back in full. The nested static classes match the JSON blocks one to one.
 */
package com.velvobex.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Holds the settings read from config.json in the Velvobex config folder. CONFIG stays null
 * until init() runs, so getConfig() returns null before that.
 */
public class ConfigManager {
    /**
     * Pretty printing writes indented, multi-line JSON, which keeps the saved file editable by
     * hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get();
    private static final Path MOD_CONFIG_DIR = CONFIG_DIR.resolve("Velvobex");

    /**
     * Replaced as a whole on each init(); callers that kept the old reference keep the old values.
     */
    private static ModConfig CONFIG;

    /**
     * Gson fills these fields by name from the JSON. It builds the object through the no-argument
     * constructor first, so a key missing from the file keeps the initializer value shown here.
     */
    public static class ModConfig {
        public String serverId = "default";
        public DiscordConfig discord = new DiscordConfig();
        public DatabaseConfig database = new DatabaseConfig();
        public VerificationConfig verification = new VerificationConfig();
        public SyncConfig sync = new SyncConfig();
        public String language = "en";

        public static class DiscordConfig {
            public String token;
            public long guildId;
            public long chatChannelId;
            public long verificationChannelId;
            public long logsChannelId;
            public String prefix = "!";
            // Where the bot reaches Discord: the REST base URL and the gateway URL. Unset means
            // Discord itself.
            public String restUrl;
            public String gatewayUrl;
        }

        public static class DatabaseConfig {
            public String host = "localhost";
            public int port = 3306;
            public String database = "Velvobex";
            public String username = "root";
            public String password = "password";
            public int maxPoolSize = 10;
            public int minIdle = 5;
            public long connectionTimeout = 30000;
            public long idleTimeout = 600000;
            public long maxLifetime = 1800000;
        }

        public static class VerificationConfig {
            public boolean enabled = true;
            /**
             * Counted in seconds: 300 is five minutes.
             */
            public long verificationTimeoutSeconds = 300;
            public boolean kickUnverifiedPlayers = true;
        }

        public static class SyncConfig {
            public boolean syncBans = true;
            public boolean syncMutes = true;
            public boolean syncChat = true;
            public boolean syncPlayerStatus = true;
        }
    }

    public static void init() {
        try {
            Files.createDirectories(MOD_CONFIG_DIR);

            Path configFile = MOD_CONFIG_DIR.resolve("config.json");
            // Only a missing file triggers the starter config. An existing file is parsed as it is
            // and is never merged with the placeholders below.
            if (!Files.exists(configFile)) {
                CONFIG = new ModConfig();
                // The server id and token get marker values the user must replace; the other
                // assignments repeat the field defaults.
                CONFIG.serverId = "your_server_id_here";
                CONFIG.discord.token = "YOUR_DISCORD_BOT_TOKEN_HERE";
                CONFIG.database.host = "localhost";
                CONFIG.database.port = 3306;
                CONFIG.database.database = "Velvobex";
                CONFIG.database.username = "root";
                CONFIG.database.password = "password";
                CONFIG.verification.enabled = true;

                save();
            } else {
                // Gson skips keys that have no matching field, so a later save() leaves them out
                // of the file.
                CONFIG = GSON.fromJson(Files.readString(configFile), ModConfig.class);
            }
        } catch (IOException e) {
            // I/O failures from creating the folder, reading the file or the first save come out
            // as an unchecked RuntimeException that carries the cause.
            throw new RuntimeException("Failed to initialize config", e);
        }
    }

    public static void save() {
        try {
            Path configFile = MOD_CONFIG_DIR.resolve("config.json");
            // Rewrites the whole file from CONFIG each time; nothing is appended or merged.
            Files.writeString(configFile, GSON.toJson(CONFIG));
        } catch (IOException e) {
            throw new RuntimeException("Failed to save config", e);
        }
    }

    public static ModConfig getConfig() {
        return CONFIG;
    }
}
