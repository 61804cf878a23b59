/*
 * Records bans, mutes and warnings in the database and mirrors those issued in Minecraft onto a
 * Discord guild. Each issuing method inserts a row tagged with the configured server_id and its
 * source platform, then calls a private sync step only once that insert's future completes
 * normally. Minecraft-origin steps post an embed to the logs channel, apply the ban or timeout to
 * the Discord account linked through the players table, and write a sync_logs row. Discord-origin
 * steps only write a pending sync_logs row. The is and get queries read the same tables
 * synchronously and answer false or 0 when the database fails.
 */
package com.velvobex.sync;

import com.velvobex.config.ConfigManager;
import com.velvobex.database.DatabaseManager;
import com.velvobex.discord.DiscordManager;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.UserSnowflake;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

/**
 * Holds no state; every member is static, and each query opens its own connection from
 * DatabaseManager's data source.
 */
public class SyncManager {
    
    /**
     * Permanent ban: banned_until is left out of the insert. If the insert future fails, thenRun
     * skips the sync step, and the failed stage is discarded here.
     */
    public static void banPlayer(String uuid, String minecraftName, String reason, String bannedBy) {
        DatabaseManager.execute(
            "INSERT INTO bans (server_id, uuid, reason, banned_by, banned_on) VALUES (?, ?, ?, ?, 'minecraft')",
            ConfigManager.getConfig().serverId, uuid, reason, bannedBy
        ).thenRun(() -> syncBanToDiscord(uuid, minecraftName, reason, bannedBy));
    }
    
    /**
     * The row carries a Discord id and no uuid, so isBanned for a Minecraft player does not find
     * it.
     */
    public static void banDiscordUser(long discordId, String reason, String bannedBy) {
        DatabaseManager.execute(
            "INSERT INTO bans (server_id, discord_id, reason, banned_by, banned_on) VALUES (?, ?, ?, ?, 'discord')",
            ConfigManager.getConfig().serverId, discordId, reason, bannedBy
        ).thenRun(() -> syncBanToMinecraft(discordId, reason, bannedBy));
    }
    
    /**
     * Deletes every Minecraft-tagged ban row for this uuid, tempbans included, rather than
     * deactivating it; no Discord unban is issued here.
     */
    public static void unbanPlayer(String uuid) {
        DatabaseManager.execute("DELETE FROM bans WHERE uuid = ? AND banned_on = 'minecraft'", uuid);
    }
    
    /**
     * Mirrors unbanPlayer for rows keyed by Discord id; Minecraft-tagged rows are left alone.
     */
    public static void unbanDiscordUser(long discordId) {
        DatabaseManager.execute("DELETE FROM bans WHERE discord_id = ? AND banned_on = 'discord'", discordId);
    }
    
    /**
     * A permanent mute stores muted_until as NULL with is_permanent 1 and passes duration 0 to the
     * sync; a timed one stores an expiry and is_permanent 0.
     */
    public static void mutePlayer(String uuid, String minecraftName, String reason, String mutedBy, long durationSeconds, boolean permanent) {
        if (permanent) {
            DatabaseManager.execute(
                "INSERT INTO mutes (server_id, uuid, reason, muted_by, muted_until, muted_on, is_permanent) VALUES (?, ?, ?, ?, NULL, 'minecraft', 1)",
                ConfigManager.getConfig().serverId, uuid, reason, mutedBy
            ).thenRun(() -> syncMuteToDiscord(uuid, minecraftName, reason, mutedBy, 0, true));
        } else {
            // Expiry in epoch seconds for FROM_UNIXTIME: with durationSeconds 600 the row expires
            // ten minutes after this line runs, whatever time the Discord timeout is later
            // applied.
            long mutedUntil = System.currentTimeMillis() / 1000 + durationSeconds;
            DatabaseManager.execute(
                "INSERT INTO mutes (server_id, uuid, reason, muted_by, muted_until, muted_on, is_permanent) VALUES (?, ?, ?, ?, FROM_UNIXTIME(?), 'minecraft', 0)",
                ConfigManager.getConfig().serverId, uuid, reason, mutedBy, mutedUntil
            ).thenRun(() -> syncMuteToDiscord(uuid, minecraftName, reason, mutedBy, durationSeconds, false));
        }
    }
    
    /**
     * Same two branches as mutePlayer, keyed by Discord id and tagged discord.
     */
    public static void muteDiscordUser(long discordId, String reason, String mutedBy, long durationSeconds, boolean permanent) {
        if (permanent) {
            DatabaseManager.execute(
                "INSERT INTO mutes (server_id, discord_id, reason, muted_by, muted_until, muted_on, is_permanent) VALUES (?, ?, ?, ?, NULL, 'discord', 1)",
                ConfigManager.getConfig().serverId, discordId, reason, mutedBy
            ).thenRun(() -> syncMuteToMinecraft(discordId, reason, mutedBy, 0, true));
        } else {
            long mutedUntil = System.currentTimeMillis() / 1000 + durationSeconds;
            DatabaseManager.execute(
                "INSERT INTO mutes (server_id, discord_id, reason, muted_by, muted_until, muted_on, is_permanent) VALUES (?, ?, ?, ?, FROM_UNIXTIME(?), 'discord', 0)",
                ConfigManager.getConfig().serverId, discordId, reason, mutedBy, mutedUntil
            ).thenRun(() -> syncMuteToMinecraft(discordId, reason, mutedBy, durationSeconds, false));
        }
    }
    
    /**
     * Deactivates rather than deletes, so past mutes stay in the table while isMuted ignores them
     * through its active = 1 test. No Discord timeout is lifted here.
     */
    public static void unmutePlayer(String uuid) {
        DatabaseManager.execute("UPDATE mutes SET active = 0 WHERE uuid = ? AND muted_on = 'minecraft'", uuid);
    }
    
    public static void unmuteDiscordUser(long discordId) {
        DatabaseManager.execute("UPDATE mutes SET active = 0 WHERE discord_id = ? AND muted_on = 'discord'", discordId);
    }
    
    /**
     * Unlike the other issuers, hands back the chained future, so a caller can wait until the
     * insert and the sync step have run, or see an insert failure. The step's Discord messages are
     * only queued by then.
     */
    public static CompletableFuture<Void> warnPlayer(String uuid, String minecraftName, String reason, String warnedBy) {
        return DatabaseManager.execute(
            "INSERT INTO warns (server_id, uuid, reason, warned_by, warned_on) VALUES (?, ?, ?, ?, 'minecraft')",
            ConfigManager.getConfig().serverId, uuid, reason, warnedBy
        ).thenRun(() -> syncWarnToDiscord(uuid, minecraftName, reason, warnedBy));
    }
    
    public static void warnDiscordUser(long discordId, String reason, String warnedBy) {
        DatabaseManager.execute(
            "INSERT INTO warns (server_id, discord_id, reason, warned_by, warned_on) VALUES (?, ?, ?, ?, 'discord')",
            ConfigManager.getConfig().serverId, discordId, reason, warnedBy
        ).thenRun(() -> syncWarnToMinecraft(discordId, reason, warnedBy));
    }
    
    /**
     * The stored reason gets the duration appended, for example "spam [Temp: 1j 2h]", and the ban
     * ends at banned_until, in epoch seconds as for timed mutes. The sync step still receives the
     * bare reason.
     */
    public static void tempbanPlayer(String uuid, String minecraftName, String reason, String bannedBy, long durationSeconds) {
        // A 3600-second tempban ends one hour after this insert is built, since the expiry comes
        // from the current epoch second.
        DatabaseManager.execute(
            "INSERT INTO bans (server_id, uuid, reason, banned_by, banned_on, banned_until) VALUES (?, ?, ?, ?, 'minecraft', FROM_UNIXTIME(?))",
            ConfigManager.getConfig().serverId, uuid, reason + " [Temp: " + formatDuration(durationSeconds) + "]", bannedBy,
            System.currentTimeMillis() / 1000 + durationSeconds
        ).thenRun(() -> syncTempbanToDiscord(uuid, minecraftName, reason, bannedBy, durationSeconds));
    }
    
    public static void tempbanDiscordUser(long discordId, String reason, String bannedBy, long durationSeconds) {
        DatabaseManager.execute(
            "INSERT INTO bans (server_id, discord_id, reason, banned_by, banned_on, banned_until) VALUES (?, ?, ?, ?, 'discord', FROM_UNIXTIME(?))",
            ConfigManager.getConfig().serverId, discordId, reason + " [Temp: " + formatDuration(durationSeconds) + "]", bannedBy,
            System.currentTimeMillis() / 1000 + durationSeconds
        ).thenRun(() -> syncTempbanToMinecraft(discordId, reason, bannedBy, durationSeconds));
    }
    
    /**
     * Matches a ban from either platform and ignores banned_on. A ban counts only while active and
     * either permanent or not yet past banned_until, as in the multi-server check. A database
     * error reads as "not banned", so a failed query lets the player through.
     */
    public static boolean isBanned(String uuid) {
        // Rows from every server_id match, since the query filters only by uuid and state.
        try (Connection conn = DatabaseManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT 1 FROM bans WHERE uuid = ? AND active = 1 AND (banned_until IS NULL OR banned_until > NOW()) LIMIT 1")) {
            stmt.setString(1, uuid);
            return stmt.executeQuery().next();
        } catch (SQLException e) {
            return false;
        }
    }
    
    public static boolean isDiscordBanned(long discordId) {
        try (Connection conn = DatabaseManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT 1 FROM bans WHERE discord_id = ? AND active = 1 AND (banned_until IS NULL OR banned_until > NOW()) LIMIT 1")) {
            stmt.setLong(1, discordId);
            return stmt.executeQuery().next();
        } catch (SQLException e) {
            return false;
        }
    }
    
    /**
     * A mute counts while active and either permanent or before muted_until; a database error
     * reads as not muted.
     */
    public static boolean isMuted(String uuid) {
        try (Connection conn = DatabaseManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT 1 FROM mutes WHERE uuid = ? AND active = 1 AND (is_permanent = 1 OR muted_until > NOW()) LIMIT 1")) {
            stmt.setString(1, uuid);
            return stmt.executeQuery().next();
        } catch (SQLException e) {
            return false;
        }
    }
    
    public static boolean isDiscordMuted(long discordId) {
        try (Connection conn = DatabaseManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT 1 FROM mutes WHERE discord_id = ? AND active = 1 AND (is_permanent = 1 OR muted_until > NOW()) LIMIT 1")) {
            stmt.setLong(1, discordId);
            return stmt.executeQuery().next();
        } catch (SQLException e) {
            return false;
        }
    }
    
    /**
     * Counts only Minecraft-issued warns, across every server_id. COUNT(*) without GROUP BY yields
     * one row, so the 0 fallback is mainly for SQL errors.
     */
    public static int getWarnCount(String uuid) {
        try (Connection conn = DatabaseManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM warns WHERE uuid = ? AND warned_on = 'minecraft'")) {
            stmt.setString(1, uuid);
            ResultSet rs = stmt.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            return 0;
        }
    }
    
    /**
     * Counts only Discord-issued warns; errors give 0.
     */
    public static int getDiscordWarnCount(long discordId) {
        try (Connection conn = DatabaseManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM warns WHERE discord_id = ? AND warned_on = 'discord'")) {
            stmt.setLong(1, discordId);
            ResultSet rs = stmt.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            return 0;
        }
    }
    
    /**
     * A failed count reads as not warned, because getWarnCount returns 0 on error.
     */
    public static boolean isWarned(String uuid) {
        return getWarnCount(uuid) > 0;
    }
    
    public static boolean isDiscordWarned(long discordId) {
        return getDiscordWarnCount(discordId) > 0;
    }
    
    private static void syncBanToDiscord(String uuid, String minecraftName, String reason, String bannedBy) {
        // When Discord is not initialized, returns before the embed, the ban and the sync_logs
        // row, so nothing records that the sync was skipped.
        if (!DiscordManager.isInitialized()) return;
        
        sendModerationEmbed("🔨 Joueur banni", Color.RED, minecraftName, uuid, null, reason, bannedBy, "Permanent");
        
        // Only players whose players row holds a positive discord_id are banned on Discord; the
        // ban deletes no message history (0 days).
        getDiscordIdFromUUID(uuid).ifPresent(discordIdStr -> {
            long discordId = Long.parseLong(discordIdStr);
            Guild guild = DiscordManager.getJDA().getGuildById(DiscordManager.getGuildId());
            if (guild != null) {
                guild.ban(UserSnowflake.fromId(discordId), 0, TimeUnit.DAYS)
                    .queue(s -> System.out.println("[VelvoBex] ✓ Ban synced to Discord: " + minecraftName),
                           e -> System.err.println("[VelvoBex] ✗ Ban Discord failed: " + e.getMessage()));
            }
        });
        
        // Written right after the ban is queued, so success does not reflect the queued ban's
        // outcome, which is only printed.
        logSyncEvent("ban_sync", "minecraft", "discord", minecraftName, uuid, 0, "success", reason, null);
    }
    
    private static void syncBanToMinecraft(long discordId, String reason, String bannedBy) {
        // Only records a pending sync_logs row, with the Discord id as source name and an empty
        // uuid.
        logSyncEvent("ban_sync", "discord", "minecraft", String.valueOf(discordId), "", discordId, "pending", reason, null);
    }
    
    private static void syncMuteToDiscord(String uuid, String minecraftName, String reason, String mutedBy, long durationSeconds, boolean permanent) {
        if (!DiscordManager.isInitialized()) return;
        
        // A timed mute over 28 days still shows its full length in the embed, although the Discord
        // timeout below is capped.
        String dureeStr = permanent ? "Permanent (28j max sur Discord)" : formatDuration(durationSeconds);
        sendModerationEmbed("🔇 Joueur mute", Color.ORANGE, minecraftName, uuid, null, reason, mutedBy, dureeStr);
        
        getDiscordIdFromUUID(uuid).ifPresent(discordIdStr -> {
            long discordId = Long.parseLong(discordIdStr);
            Guild guild = DiscordManager.getJDA().getGuildById(DiscordManager.getGuildId());
            if (guild == null) return;
            
            // Discord limite le timeout à 28 jours max
            long effectiveDuration = permanent ? 28 * 24 * 60 * 60 : Math.min(durationSeconds, 28 * 24 * 60 * 60);
            
            // The cap is 2,419,200 seconds: a 30-day mute (2,592,000 s) becomes a 28-day timeout,
            // and a permanent one gets the full 28 days. A failed member lookup is only printed.
            guild.retrieveMemberById(discordId).queue(member -> {
                if (member != null) {
                    // The timeout end is counted from when the member lookup completes, not from
                    // the stored muted_until, so the two can differ slightly.
                    Instant until = Instant.ofEpochSecond((System.currentTimeMillis() / 1000) + effectiveDuration);
                    member.timeoutUntil(until).queue(
                        s -> System.out.println("[VelvoBex] ✓ Mute timeout synced to Discord: " + minecraftName),
                        e -> System.err.println("[VelvoBex] ✗ Mute Discord failed: " + e.getMessage())
                    );
                }
            }, e -> System.err.println("[VelvoBex] ✗ Member not found: " + e.getMessage()));
        });
        
        // Logged as success as soon as the lookup is queued, before the timeout is known to apply.
        logSyncEvent("mute_sync", "minecraft", "discord", minecraftName, uuid, 0, "success", reason, null);
    }
    
    private static void syncMuteToMinecraft(long discordId, String reason, String mutedBy, long durationSeconds, boolean permanent) {
        logSyncEvent("mute_sync", "discord", "minecraft", String.valueOf(discordId), "", discordId, "pending", reason, null);
    }
    
    private static void syncWarnToDiscord(String uuid, String minecraftName, String reason, String warnedBy) {
        if (!DiscordManager.isInitialized()) return;
        
        // Read after the insert has completed, so the count includes the new warn: a player's
        // second Minecraft warn shows 2/3 avertissement(s). The 3 is a fixed label; nothing here
        // acts when it is reached.
        int warnCount = getWarnCount(uuid);
        sendModerationEmbed("⚠️ Joueur averti", Color.YELLOW, minecraftName, uuid, null, reason, warnedBy, warnCount + "/3 avertissement(s)");
        logSyncEvent("warn_sync", "minecraft", "discord", minecraftName, uuid, 0, "success", reason, null);
    }
    
    private static void syncWarnToMinecraft(long discordId, String reason, String warnedBy) {
        logSyncEvent("warn_sync", "discord", "minecraft", String.valueOf(discordId), "", discordId, "pending", reason, null);
    }
    
    private static void syncTempbanToDiscord(String uuid, String minecraftName, String reason, String bannedBy, long durationSeconds) {
        if (!DiscordManager.isInitialized()) return;
        
        // The Discord side gets a plain ban with no end time; the duration appears only in the
        // embed and the sync_logs reason.
        sendModerationEmbed("⏱️ Joueur banni temporairement", Color.MAGENTA, minecraftName, uuid, null, reason, bannedBy, formatDuration(durationSeconds));
        
        getDiscordIdFromUUID(uuid).ifPresent(discordIdStr -> {
            long discordId = Long.parseLong(discordIdStr);
            Guild guild = DiscordManager.getJDA().getGuildById(DiscordManager.getGuildId());
            if (guild != null) {
                guild.ban(UserSnowflake.fromId(discordId), 0, TimeUnit.DAYS)
                    .queue(s -> System.out.println("[VelvoBex] ✓ Tempban synced to Discord: " + minecraftName),
                           e -> System.err.println("[VelvoBex] ✗ Tempban Discord failed: " + e.getMessage()));
            }
        });
        
        // The log reason differs from the stored ban reason: spam with 7200 seconds becomes spam
        // [2h], without the Temp: prefix.
        logSyncEvent("tempban_sync", "minecraft", "discord", minecraftName, uuid, 0, "success", reason + " [" + formatDuration(durationSeconds) + "]", null);
    }
    
    private static void syncTempbanToMinecraft(long discordId, String reason, String bannedBy, long durationSeconds) {
        // Only a pending sync_logs row, with the duration appended to the reason as on the
        // Minecraft side.
        logSyncEvent("tempban_sync", "discord", "minecraft", String.valueOf(discordId), "", discordId, "pending", reason + " [" + formatDuration(durationSeconds) + "]", null);
    }
    
    /**
     * A non-null discordId adds a mention field, but every caller in this class passes null.
     * Missing configuration or an unknown channel prints an error and skips the embed without
     * throwing.
     */
    private static void sendModerationEmbed(String title, Color color, String minecraftName, String uuid, Long discordId, String reason, String moderator, String duration) {
        if (!DiscordManager.isInitialized()) return;
        long logsChannelId = DiscordManager.getLogsChannelId();
        // 0 stands for a logs channel that is not configured.
        if (logsChannelId == 0) {
            System.err.println("[VelvoBex] ✗ logs_channel_id non configuré !");
            return;
        }
        TextChannel logsChannel = DiscordManager.getJDA().getTextChannelById(logsChannelId);
        if (logsChannel == null) {
            System.err.println("[VelvoBex] ✗ Logs channel not found: " + logsChannelId);
            return;
        }
        
        EmbedBuilder embed = new EmbedBuilder()
            .setTitle(title)
            .setColor(color)
            .addField("Joueur", minecraftName, true)
            .addField("UUID", "`" + uuid + "`", false)
            .addField("Raison", reason, false)
            .addField("Modérateur", moderator, true)
            .addField("Durée", duration, true)
            .setTimestamp(Instant.now())
            .setFooter("VelvoBex");
        
        if (discordId != null) {
            embed.addField("Discord", "<@" + discordId + ">", true);
        }
        
        // Sending is queued, so a failure is only printed and never reaches the caller.
        logsChannel.sendMessageEmbeds(embed.build())
            .queue(s -> System.out.println("[VelvoBex] ✓ Moderation embed sent: " + title),
                   e -> System.err.println("[VelvoBex] ✗ Failed to send moderation embed: " + e.getMessage()));
    }
    
    /**
     * Splits seconds into days, hours, minutes and seconds and skips zero parts: 93784 gives 1j 2h
     * 3m 4s, and 3600 gives 1h once trim drops the trailing space. Zero or negative input reads as
     * Permanent.
     */
    private static String formatDuration(long seconds) {
        if (seconds <= 0) return "Permanent";
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        // Taking seconds % 3600 directly works because whole days and hours are multiples of 3600.
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("j ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        if (secs > 0) sb.append(secs).append("s");
        return sb.toString().trim();
    }
    
    /**
     * The insert's future is dropped, so a failed log write is not checked here. Minecraft-origin
     * events pass discordId 0, Discord-origin events pass an empty uuid, and every call in this
     * class passes a null errorMessage.
     */
    private static void logSyncEvent(String action, String sourcePlatform, String targetPlatform, String sourceName, String uuid, long discordId, String status, String reason, String errorMessage) {
        DatabaseManager.execute(
            "INSERT INTO sync_logs (server_id, action, source_platform, target_platform, source_name, uuid, discord_id, status, reason, error_message) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            ConfigManager.getConfig().serverId, action, sourcePlatform, targetPlatform, sourceName, uuid, discordId, status, reason, errorMessage
        );
    }
    
    /**
     * Returns the linked Discord id as a string, which callers parse back to a long. A missing
     * row, a SQL NULL (getLong reads it as 0) or any non-positive id gives empty, as does a
     * database error after its stack trace is printed.
     */
    private static Optional<String> getDiscordIdFromUUID(String uuid) {
        try (Connection conn = DatabaseManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT discord_id FROM players WHERE uuid = ?")) {
            stmt.setString(1, uuid);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                long id = rs.getLong("discord_id");
                return id > 0 ? Optional.of(String.valueOf(id)) : Optional.empty();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Optional.empty();
    }
}
