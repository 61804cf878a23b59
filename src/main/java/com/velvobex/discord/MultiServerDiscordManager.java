/*
 * Builds and holds the multi-server Discord client as static state, following the same steps as
 * DiscordManager but reading the token, endpoints and channel ids from ServerConfigManager. init
 * connects through DiscordManager.connectTo, attaches MultiServerDiscordEventListener and waits
 * for readiness. It then logs which guild, chat channel and server id the listener will work with.
 * No slash commands are registered here, and the getters pass straight through to
 * ServerConfigManager.
 */
package com.velvobex.discord;

import com.velvobex.config.ServerConfigManager;

import java.util.concurrent.CompletableFuture;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.OnlineStatus;
import net.dv8tion.jda.api.requests.GatewayIntent;

public class MultiServerDiscordManager {
    private static JDA jda;
    /**
     * True only once awaitReady has returned. Any failure before that leaves it false, and the
     * returned future still completes normally because init catches every exception.
     */
    private static boolean initialized = false;
    
    public static CompletableFuture<Void> init() {
        return CompletableFuture.runAsync(() -> {
            try {
                String token = ServerConfigManager.getDiscordToken();
                
                // A null token, or one equal to this literal, ends init before any client is
                // built.
                if (token == null || token.equals("YOUR_DISCORD_BOT_TOKEN")) {
                    System.err.println("[VelvoBex] Discord bot token not configured!");
                    return;
                }
                
                // Create JDA instance with all required intents
                ServerConfigManager.DiscordConfig discord = ServerConfigManager.getConfig().discord;
                jda = DiscordManager.connectTo(JDABuilder.createDefault(token), discord.restUrl, discord.gatewayUrl)
                    .setStatus(OnlineStatus.ONLINE)
                    .enableIntents(
                        GatewayIntent.DIRECT_MESSAGES,
                        GatewayIntent.MESSAGE_CONTENT,
                        GatewayIntent.GUILD_MESSAGES,
                        GatewayIntent.GUILD_MEMBERS
                    )
                    .addEventListeners(new MultiServerDiscordEventListener())
                    .build();
                
                // Wait for bot to be ready
                jda.awaitReady();
                
                // These values are read only for the log line. The listener reads the same
                // settings through ServerConfigManager on each message.
                long guildId = ServerConfigManager.getGuildId();
                long channelId = ServerConfigManager.getChatChannelId();
                String serverId = ServerConfigManager.getServerId();
                
                initialized = true;
                System.out.println("[VelvoBex] Discord bot connected!");
                System.out.println("[VelvoBex] Guild: " + guildId + " | Channel: " + channelId + " | Server: " + serverId);
                
            } catch (Exception e) {
                System.err.println("[VelvoBex] Failed to initialize Discord bot: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    
    public static JDA getJDA() {
        return jda;
    }
    
    public static boolean isInitialized() {
        return initialized;
    }
    
    public static void shutdown() {
        // Does nothing if init returned before building a client.
        if (jda != null) {
            jda.shutdown();
        }
    }
    
    public static long getChatChannelId() {
        return ServerConfigManager.getChatChannelId();
    }
    
    public static long getVerificationChannelId() {
        return ServerConfigManager.getVerificationChannelId();
    }
    
    public static long getLogsChannelId() {
        return ServerConfigManager.getLogsChannelId();
    }
    
    public static long getGuildId() {
        return ServerConfigManager.getGuildId();
    }
    
    public static String getPrefix() {
        return ServerConfigManager.getPrefix();
    }
}
