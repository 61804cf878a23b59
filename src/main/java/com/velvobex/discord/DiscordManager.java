/*
 * Holds the single-server Discord client as static state and builds it off the caller's thread.
 * init reads the token and endpoint URLs from ConfigManager, connects with the message and member
 * intents, attaches DiscordEventListener, waits for the ready signal and registers the guild's
 * /verify command. The MinecraftServer reference stored here is what the listener uses for chat
 * relay. connectTo is shared with MultiServerDiscordManager, and the channel and guild getters
 * read the config on every call.
 */
package com.velvobex.discord;

import com.velvobex.config.ConfigManager;

import java.util.concurrent.CompletableFuture;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.OnlineStatus;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;
import net.minecraft.server.MinecraftServer;

public class DiscordManager {
    private static JDA jda;
    /**
     * Set only after the client is ready and the commands are queued. It can stay false while
     * getJDA returns a built client, if awaitReady threw.
     */
    private static boolean initialized = false;
    private static MinecraftServer minecraftServer;
    
    public static void setMinecraftServer(MinecraftServer server) {
        minecraftServer = server;
    }
    
    public static MinecraftServer getMinecraftServer() {
        return minecraftServer;
    }
    
    public static CompletableFuture<Void> init() {
        // runAsync with no executor runs on the common fork-join pool, and awaitReady blocks that
        // thread until the gateway is ready. Every exception is caught and logged, so the returned
        // future completes normally even when connecting fails.
        return CompletableFuture.runAsync(() -> {
            try {
                String token = ConfigManager.getConfig().discord.token;
                
                // A token equal to this literal ends init with only a log line: no client is built
                // and initialized stays false.
                if (token.equals("YOUR_DISCORD_BOT_TOKEN_HERE")) {
                    System.err.println("[VelvoBex] Discord token not configured!");
                    return;
                }
                
                // Create JDA instance with all required intents
                jda = connectTo(JDABuilder.createDefault(token), ConfigManager.getConfig().discord.restUrl, ConfigManager.getConfig().discord.gatewayUrl)
                    .setStatus(OnlineStatus.ONLINE)
                    .enableIntents(
                        GatewayIntent.DIRECT_MESSAGES,
                        GatewayIntent.MESSAGE_CONTENT,
                        GatewayIntent.GUILD_MESSAGES,
                        GatewayIntent.GUILD_MEMBERS
                    )
                    .addEventListeners(new DiscordEventListener())
                    .build();
                
                // Wait for bot to be ready
                jda.awaitReady();
                
                // Register slash commands
                registerSlashCommands();
                
                initialized = true;
                System.out.println("[VelvoBex] Discord bot connected!");
                
            } catch (Exception e) {
                System.err.println("[VelvoBex] Failed to initialize Discord bot: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Points the bot at the REST base URL and the gateway URL the config names; either left unset
     * keeps Discord's own.
     */
    static JDABuilder connectTo(JDABuilder builder, String restUrl, String gatewayUrl) {
        if (restUrl != null) {
            builder.setRestConfig(new RestConfig().setBaseUrl(restUrl));
        }
        if (gatewayUrl != null) {
            // The session controller is asked for the gateway address when connecting. Returning
            // gatewayUrl here replaces the default lookup.
            builder.setSessionController(new SessionControllerAdapter() {
                @Override
                public String getGateway() {
                    return gatewayUrl;
                }
            });
        }
        return builder;
    }

    private static void registerSlashCommands() {
        if (jda == null) return;
        
        long guildId = ConfigManager.getConfig().discord.guildId;
        
        try {
            // getGuildById reads JDA's cache, which awaitReady has filled by the time init calls
            // this. A guildId the bot is not in gives null and only an error line.
            Guild guild = jda.getGuildById(guildId);
            if (guild != null) {
                // Registered per guild with the code option optional, so /verify with no code is
                // accepted too. DiscordEventListener passes the event to VerificationManager
                // either way.
                guild.upsertCommand("verify", "Verify your Minecraft account")
                    .addOption(OptionType.STRING, "code", "Your verification code", false)
                    .queue();
                
                // queue is asynchronous, so this line prints before Discord confirms the upsert,
                // and a rejection there is not caught by this try.
                System.out.println("[VelvoBex] Registered /verify slash command");
            } else {
                System.err.println("[VelvoBex] Guild not found with ID: " + guildId);
            }
        } catch (Exception e) {
            System.err.println("[VelvoBex] Error registering slash commands: " + e.getMessage());
        }
    }
    
    public static JDA getJDA() {
        return jda;
    }
    
    public static boolean isInitialized() {
        return initialized;
    }
    
    public static void shutdown() {
        // Does nothing when init never built a client, for example after the token check returned
        // early.
        if (jda != null) {
            jda.shutdown();
        }
    }
    
    public static long getChatChannelId() {
        return ConfigManager.getConfig().discord.chatChannelId;
    }
    
    public static long getVerificationChannelId() {
        return ConfigManager.getConfig().discord.verificationChannelId;
    }
    
    public static long getLogsChannelId() {
        return ConfigManager.getConfig().discord.logsChannelId;
    }
    
    public static long getGuildId() {
        return ConfigManager.getConfig().discord.guildId;
    }
}
