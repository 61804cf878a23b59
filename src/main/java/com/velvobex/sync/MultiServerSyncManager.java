/*
 * Records bans and mutes in a per-server database and mirrors them to one Discord guild whose ID
 * comes from ServerConfigManager; it also posts join and leave notices to a chat channel. Each
 * moderation method writes to the database first. Ban and unban then queue the matching guild
 * action on a background task when a Discord ID is given and the Discord manager is initialized,
 * while mute and unmute only post a line to the logs channel. Exceptions thrown while syncing are
 * caught and printed, so the returned futures complete normally. All methods are static and the
 * class keeps no state of its own.
 */
package com.velvobex.sync;

import com.velvobex.config.ServerConfigManager;
import com.velvobex.database.MultiServerDatabaseManager;
import com.velvobex.discord.MultiServerDiscordManager;

import java.sql.Timestamp;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.UserSnowflake;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

/**
 * MultiServerSyncManager - Handles all sync operations for multi-server setup
 * 
 * Features:
 * - Ban/mute sync between MC and Discord
 * - Player status broadcasting
 */
public class MultiServerSyncManager {

    /**
     * Ban a player on Minecraft and sync to Discord
     */
    public static CompletableFuture<Void> banPlayer(String serverId, String uuid, String playerName, Long discordId, String reason, String bannedBy) {
        // When ban sync is off, not even the database row is written; the caller gets a future
        // that is already complete.
        if (!ServerConfigManager.isBanSyncEnabled()) {
            return CompletableFuture.completedFuture(null);
        }

        // Record ban in this server's database
        MultiServerDatabaseManager.recordBan(serverId, uuid, discordId, reason, bannedBy, "both");

        // Sync to Discord
        if (discordId != null && MultiServerDiscordManager.isInitialized()) {
            // The returned future completes once the ban request has been queued, not once Discord
            // has applied it, because queue() is asynchronous.
            return syncBanToDiscord(serverId, discordId, playerName, reason);
        }
        return CompletableFuture.completedFuture(null);
    }

    private static CompletableFuture<Void> syncBanToDiscord(String serverId, Long discordId, String playerName, String reason) {
        return CompletableFuture.runAsync(() -> {
            try {
                long guildId = ServerConfigManager.getGuildId();
                Guild guild = MultiServerDiscordManager.getJDA().getGuildById(guildId);
                
                // getGuildById returns null when the configured guild is not in JDA's cache, for
                // example when the ID is wrong.
                if (guild == null) {
                    System.err.println("[VelvoBex] Guild not found for server: " + serverId);
                    return;
                }

                // Ban in Discord
                guild.ban(UserSnowflake.fromId(discordId), 0, TimeUnit.DAYS)
                     .reason("[VelvoBex] Ban sync from Minecraft: " + reason)
                     .queue();

                // Log to logs channel
                logToLogsChannel("🚫 **Ban Sync** | Player: " + playerName + " | Reason: " + reason);
                System.out.println("[VelvoBex] " + serverId + " | Synced ban to Discord: " + playerName);

            } catch (Exception e) {
                System.err.println("[VelvoBex] Failed to sync ban to Discord: " + e.getMessage());
            }
        });
    }

    /**
     * Mute a player on Minecraft and sync to Discord
     */
    public static CompletableFuture<Void> mutePlayer(String serverId, String uuid, String playerName, Long discordId, String reason, String mutedBy, long durationMinutes) {
        if (!ServerConfigManager.isMuteSyncEnabled()) {
            return CompletableFuture.completedFuture(null);
        }

        // A positive duration gives an expiry time, for example 30 minutes adds 30*60*1000 =
        // 1,800,000 ms to now; zero or a negative value stores null, which the log line reports as
        // permanent.
        Timestamp mutedUntil = durationMinutes > 0 
            ? new Timestamp(System.currentTimeMillis() + (durationMinutes * 60 * 1000))
            : null;

        MultiServerDatabaseManager.recordMute(serverId, uuid, discordId, reason, mutedBy, "both", mutedUntil);

        // No mute is applied in Discord; the mute is only logged
        if (discordId != null && MultiServerDiscordManager.isInitialized()) {
            // Reached only with a Discord ID and an initialized manager, although the message
            // itself does not use the ID.
            logToLogsChannel("🔇 **Mute Sync** | Player: " + playerName + (durationMinutes > 0 ? " | Duration: " + durationMinutes + "min" : " | Permanent"));
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Unban a player and sync to Discord
     */
    public static CompletableFuture<Void> unbanPlayer(String serverId, String uuid, String playerName, Long discordId) {
        // Remove from this server's database
        MultiServerDatabaseManager.unban(serverId, uuid);

        // Unban in Discord
        if (discordId != null && MultiServerDiscordManager.isInitialized()) {
            // Unban has no sync-enabled check, so the database row is removed even when ban sync
            // is turned off.
            return syncUnbanToDiscord(serverId, discordId, playerName);
        }
        return CompletableFuture.completedFuture(null);
    }

    private static CompletableFuture<Void> syncUnbanToDiscord(String serverId, Long discordId, String playerName) {
        return CompletableFuture.runAsync(() -> {
            try {
                long guildId = ServerConfigManager.getGuildId();
                Guild guild = MultiServerDiscordManager.getJDA().getGuildById(guildId);
                
                // A missing guild ends the task without the error print that the ban path uses.
                if (guild == null) return;

                guild.unban(UserSnowflake.fromId(discordId))
                     .reason("[VelvoBex] Unban sync from Minecraft")
                     .queue();

                logToLogsChannel("✅ **Unban Sync** | Player: " + playerName);
                System.out.println("[VelvoBex] " + serverId + " | Synced unban to Discord: " + playerName);

            } catch (Exception e) {
                System.err.println("[VelvoBex] Failed to sync unban to Discord: " + e.getMessage());
            }
        });
    }

    /**
     * Unmute a player
     */
    public static CompletableFuture<Void> unmutePlayer(String serverId, String uuid, String playerName, Long discordId) {
        // Unmute checks neither the mute-sync setting nor the Discord ID; if the logs post throws,
        // logToLogsChannel catches the exception.
        MultiServerDatabaseManager.unmute(serverId, uuid);
        logToLogsChannel("🔊 **Unmute Sync** | Player: " + playerName);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Check if player is banned (from this server's DB)
     */
    public static CompletableFuture<Boolean> isBanned(String serverId, String uuid) {
        // The answer comes only from this server's database and does not involve Discord.
        return MultiServerDatabaseManager.isBanned(serverId, uuid);
    }

    /**
     * Check if player is muted (from this server's DB)
     */
    public static CompletableFuture<Boolean> isMuted(String serverId, String uuid) {
        return MultiServerDatabaseManager.isMuted(serverId, uuid);
    }

    private static void logToLogsChannel(String message) {
        // Null or empty messages are dropped before any config or Discord lookup.
        if (message == null || message.isEmpty()) return;
        
        try {
            long logsChannelId = ServerConfigManager.getLogsChannelId();
            // A logs channel ID of 0 is treated as "not configured", so nothing is posted.
            if (logsChannelId == 0) return;
            
            TextChannel channel = MultiServerDiscordManager.getJDA().getTextChannelById(logsChannelId);
            // If the channel is not found in JDA's cache, the message is skipped without an error.
            if (channel != null) {
                channel.sendMessage(message).queue();
            }
        } catch (Exception e) {
            // The error is printed, not rethrown, so a failed log post does not break the ban,
            // mute or unban that called it.
            System.err.println("[VelvoBex] Failed to log to Discord: " + e.getMessage());
        }
    }

    /**
     * Broadcast player join to chat channel
     */
    public static void broadcastPlayerJoin(String serverId, String playerName) {
        // The config checks and the JDA lookup are inside the try, so an exception from either
        // only prints an error.
        try {
            if (!ServerConfigManager.isPlayerStatusSyncEnabled()) return;
            
            long chatChannelId = ServerConfigManager.getChatChannelId();
            TextChannel channel = MultiServerDiscordManager.getJDA().getTextChannelById(chatChannelId);
            
            if (channel != null) {
                channel.sendMessage("🟢 **" + playerName + "** joined the server").queue();
            }
        } catch (Exception e) {
            System.err.println("[VelvoBex] Failed to broadcast player join: " + e.getMessage());
        }
    }

    /**
     * Broadcast player leave to chat channel
     */
    public static void broadcastPlayerLeave(String serverId, String playerName) {
        // Same flow as broadcastPlayerJoin; only the message text differs.
        try {
            if (!ServerConfigManager.isPlayerStatusSyncEnabled()) return;
            
            long chatChannelId = ServerConfigManager.getChatChannelId();
            TextChannel channel = MultiServerDiscordManager.getJDA().getTextChannelById(chatChannelId);
            
            if (channel != null) {
                channel.sendMessage("🔴 **" + playerName + "** left the server").queue();
            }
        } catch (Exception e) {
            System.err.println("[VelvoBex] Failed to broadcast player leave: " + e.getMessage());
        }
    }
}
