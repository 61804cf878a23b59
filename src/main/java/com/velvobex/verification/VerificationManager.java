/*
 * Links a Minecraft player UUID to a Discord user through six-character codes stored in the
 * players and verification_codes tables, with every row scoped by the configured server id. A code
 * is created either from the game side by generateVerificationCodeForMinecraft or from the prefix
 * Discord command by generateVerificationCode. Both the prefix command and the slash command
 * redeem a code through verifyWithCodeFromDiscord, which marks the players row verified and
 * records the Discord id. Database work runs inside CompletableFuture tasks on the common pool,
 * and the Discord handlers reply only when those futures complete. The static maps SESSIONS and
 * RECENTLY_VERIFIED_UNTIL are shared by those pool threads, and the lookup helpers read only rows
 * already marked verified.
 */
package com.velvobex.verification;

import com.velvobex.config.ConfigManager;
import com.velvobex.database.DatabaseManager;
import com.velvobex.discord.DiscordManager;
import com.velvobex.i18n.I18n;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;

/**
 * Manages Discord-to-Minecraft verification
 */
public class VerificationManager {
    /**
     * Keyed by the generated code. Entries are added whenever a code is generated and removed by
     * verifyWithCodeFromDiscord after a successful link. A ConcurrentHashMap is used because the
     * writers run on different pool threads.
     */
    private static final Map<String, VerificationSession> SESSIONS = new ConcurrentHashMap<>();
    // Keep "just verified" UUIDs temporarily so the listener can avoid re-opening the verification session
    // right after we removed it.
    private static final Map<String, Long> RECENTLY_VERIFIED_UNTIL = new ConcurrentHashMap<>();
    /**
     * 30_000 ms is 30 seconds. A UUID stored at time t counts as recent through t + 30000
     * inclusive, because wasRecentlyVerified compares with <=.
     */
    private static final long RECENTLY_VERIFIED_TTL_MS = 30_000L;
    /**
     * 36 symbols: ten digits and 26 uppercase letters. Six independent draws give 36^6 =
     * 2,176,782,336 possible codes.
     */
    private static final String CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Handle Discord verification command
     */
    public static void handleDiscordVerify(MessageReceivedEvent event, String[] args) {
        // The author's id is used both when generating a code and when redeeming one, so a code is
        // always tied to whoever typed the command.
        long discordId = event.getAuthor().getIdLong();

        // args still holds the command word, so length 1 is a bare `!verify` that asks for a new
        // code, and length 2 carries the code in args[1].
        if (args.length == 1) {
            // Generate verification code
            generateVerificationCode(discordId).thenAccept(code -> {
                // A null code covers both an already verified user and a database error, so both
                // cases get the same error message.
                if (code != null) {
                    Map<String, String> replacements = new HashMap<>();
                    replacements.put("code", code);
                    String message = I18n.formatNamed("discord.verification.code_sent", replacements);
                    // If the translation key is missing, nothing at all is sent. The slash handler
                    // instead falls back to fixed text.
                    if (message != null) {
                        event.getChannel().sendMessage(message).queue();
                    }
                } else {
                    String errorMsg = I18n.get("discord.verification.error");
                    if (errorMsg != null) {
                        event.getChannel().sendMessage(errorMsg).queue();
                    }
                }
            });
        } else if (args.length == 2) {
            // Verify with code
            verifyWithCode(discordId, args[1]).thenAccept(success -> {
                if (success) {
                    String successMsg = I18n.get("discord.verification.verify_success");
                    if (successMsg != null) {
                        event.getChannel().sendMessage(successMsg).queue();
                    }
                } else {
                    String invalidMsg = I18n.get("discord.verification.code_invalid");
                    if (invalidMsg != null) {
                        event.getChannel().sendMessage(invalidMsg).queue();
                    }
                }
            });
        } else {
            // Any other token count, for example `!verify a b`, only gets the usage hint and
            // touches no data.
            event.getChannel().sendMessage("Usage: `!verify` or `!verify <code>`").queue();
        }
    }

    /**
     * Handle slash command verification with code from Minecraft
     */
    public static void handleSlashVerify(SlashCommandInteractionEvent event) {
        // Stays null when the option is absent, which selects the help branch below.
        String code = null;

        // Get code argument
        OptionMapping codeOption = event.getOption("code");
        if (codeOption != null) {
            code = codeOption.getAsString();
        }

        long discordId = event.getUser().getIdLong();

        // A bare /verify only explains the steps. Unlike the prefix command, it never generates a
        // code for the Discord user.
        if (code == null) {
            // No code provided - tell user to join Minecraft first
            event.reply("Verification: Join the Minecraft server first!\n" +
                       "1. Join the server \u2192 You'll see your verification code\n" +
                       "2. Come back here and use `/verify <code>` with that code")
                .setEphemeral(true)
                .queue();
        } else {
            // The reply is sent inside the callback, so it goes out only after the database work
            // has finished.
            verifyWithCodeFromDiscord(discordId, code).thenAccept(success -> {
                if (success) {
                    String successMsg = I18n.get("discord.verification.verify_success");
                    if (successMsg != null) {
                        event.reply(successMsg).setEphemeral(true).queue();
                    } else {
                        // Fixed English text is used when the translation key is missing, so the
                        // user always gets an answer.
                        event.reply("\u2713 Verification successful! Welcome to the server!").setEphemeral(true).queue();
                    }
                } else {
                    String invalidMsg = I18n.get("discord.verification.code_invalid");
                    if (invalidMsg != null) {
                        event.reply(invalidMsg).setEphemeral(true).queue();
                    } else {
                        event.reply("Invalid code. Please check and try again!").setEphemeral(true).queue();
                    }
                }
            });
        }
    }

    /**
     * Generate a verification code for Minecraft player and store in DB
     */
    public static CompletableFuture<String> generateVerificationCodeForMinecraft(String uuid, String playerName) {
        // Every early exit returns null, so callers cannot tell an unknown server, an already
        // verified player and a database error apart.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Read once so every statement below uses the same server id, even if the config
                // changes meanwhile.
                String serverId = serverId();
                
                // Vérifier que le serveur existe dans la base de données
                try (Connection conn = DatabaseManager.getDataSource().getConnection();
                     PreparedStatement checkServerStmt = conn.prepareStatement(
                             "SELECT server_id FROM servers WHERE server_id = ?")) {
                    checkServerStmt.setString(1, serverId);
                    ResultSet serverRs = checkServerStmt.executeQuery();
                    // Stops before any code is created or stored when the servers table has no row
                    // for this id.
                    if (!serverRs.next()) {
                        System.err.println("[VelvoBex] ERROR: Server '" + serverId + "' not found in database!");
                        System.err.println("[VelvoBex] Make sure server is registered in 'servers' table");
                        return null;
                    }
                }

                // The code is drawn before the already-verified check, so for a verified player it
                // is simply discarded.
                String code = generateCode();

                // Vérifier si le joueur existe déjà et est vérifié
                try (Connection conn = DatabaseManager.getDataSource().getConnection();
                     PreparedStatement checkStmt = conn.prepareStatement(
                             "SELECT verified, discord_id FROM players WHERE server_id = ? AND uuid = ?")) {
                    checkStmt.setString(1, serverId);
                    checkStmt.setString(2, uuid);
                    ResultSet checkRs = checkStmt.executeQuery();

                    // Continues when the row is missing or not yet verified. Only a verified row
                    // stops generation.
                    if (checkRs.next() && checkRs.getBoolean("verified")) {
                        System.out.println("[VelvoBex] Player " + playerName + " (" + uuid + ") already verified");
                        return null;
                    }
                }

                // Store in players table (pending verification)
                try (Connection conn = DatabaseManager.getDataSource().getConnection();
                     PreparedStatement stmt = conn.prepareStatement(
                             "INSERT INTO players (server_id, uuid, minecraft_name, verification_code) VALUES (?, ?, ?, ?) " +
                             "ON DUPLICATE KEY UPDATE verification_code = ?, minecraft_name = ?")) {
                    // Parameters 5 and 6 repeat the code and name for the ON DUPLICATE KEY UPDATE
                    // branch. A player with a pending row gets the new code written over the old
                    // one, so only the latest code can match in verifyWithCodeFromDiscord.
                    stmt.setString(1, serverId);
                    stmt.setString(2, uuid);
                    stmt.setString(3, playerName);
                    stmt.setString(4, code);
                    stmt.setString(5, code);
                    stmt.setString(6, playerName);
                    stmt.executeUpdate();
                }

                // Store in verification_codes table
                try (Connection conn = DatabaseManager.getDataSource().getConnection();
                     PreparedStatement stmt = conn.prepareStatement(
                             "INSERT INTO verification_codes (code, server_id, discord_id, created_at, expires_at) VALUES (?, ?, ?, NOW(), DATE_ADD(NOW(), INTERVAL 5 MINUTE)) " +
                             "ON DUPLICATE KEY UPDATE server_id = VALUES(server_id), discord_id = VALUES(discord_id), created_at = NOW(), expires_at = DATE_ADD(NOW(), INTERVAL 5 MINUTE)")) {
                    // Expiry comes from the database clock, NOW() plus 5 minutes. Inserting the
                    // same code again resets both timestamps, and the row's server and Discord id
                    // take the new values.
                    stmt.setString(1, code);
                    stmt.setString(2, serverId);
                    // The placeholder 0 means no Discord user yet. verifyWithCodeFromDiscord
                    // writes the real id here once the code is redeemed.
                    stmt.setLong(3, 0); // 0 = player-generated code (no Discord ID yet)
                    stmt.executeUpdate();
                }

                // Keep in memory too
                SESSIONS.put(code, new VerificationSession(uuid, code, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5)));

                // Auto-send the code by DM if the player is already linked to a Discord user, otherwise post a notice (without the code) in the verification channel
                CompletableFuture.runAsync(() -> {
                    // This task is not awaited: the code is returned to the caller before any DM
                    // or channel post goes out. Failures here are only logged.
                    try {
                        Long discordId = null;
                        try (Connection conn = DatabaseManager.getDataSource().getConnection();
                             PreparedStatement stmt = conn.prepareStatement(
                                     "SELECT discord_id FROM players WHERE server_id = ? AND uuid = ?")) {
                            stmt.setString(1, serverId);
                            stmt.setString(2, uuid);
                            ResultSet rs = stmt.executeQuery();
                            if (rs.next()) {
                                long id = rs.getLong("discord_id");
                                // JDBC getLong yields 0 for SQL NULL, so both a NULL and a stored
                                // 0 count as not linked.
                                if (id != 0) discordId = id;
                            }
                        }

                        // A linked user gets the code privately. An unlinked player only causes a
                        // channel notice that leaves the code out.
                        if (discordId != null && DiscordManager.isInitialized()) {
                            sendDiscordDM(discordId,
                                    "\ud83d\udcdd **NexusBridge Verification**\n" +
                                            "Votre code de v\u00e9rification: **" + code + "**\n" +
                                            "Expiration: 5 minutes\n" +
                                            "Minecraft: " + playerName);
                        } else if (DiscordManager.isInitialized()) {
                            // Fallback: post in verification channel if configured (no failure if missing)
                            sendToVerificationChannel("\ud83d\udd10 **NexusBridge Verification**\n" +
                                    "Player **" + playerName + "** n'est pas encore li\u00e9 au Discord.\n" +
                                    "Utilise `/verify <code>` avec le code affich\u00e9 en jeu pour lier Minecraft et Discord.");
                        }
                    } catch (Exception dmEx) {
                        // Errors are caught here because nothing else observes this inner future.
                        System.err.println("[VelvoBex] Failed to auto-send verification code: " + dmEx.getMessage());
                    }
                });

                // Reached only after all three writes have succeeded. Any SQLException above skips
                // it and yields null.
                return code;
            } catch (SQLException e) {
                System.err.println("[VelvoBex] Error generating verification code: " + e.getMessage());
                e.printStackTrace();
                return null;
            }
        });
    }

    /**
     * Verify with a code (Discord -> Minecraft)
     */
    public static CompletableFuture<Boolean> verifyWithCodeFromDiscord(long discordId, String code) {
        // Resolves to true only when a matching code was found and both writes succeeded. Anything
        // else resolves to false.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Must match the server id used when the code was generated, or the lookup finds
                // nothing.
                String serverId = serverId();

                String uuid = null;
                String minecraftName = null;

                // DEBUG / Diagnostic: explicit log of the lookup we will perform
                System.out.println("[VelvoBex] /verify called: serverId=" + serverId + ", discordId=" + discordId);

                // Vérifier si le code existe dans la table players
                try (Connection conn = DatabaseManager.getDataSource().getConnection();
                     PreparedStatement stmt = conn.prepareStatement(
                             "SELECT uuid, minecraft_name FROM players WHERE server_id = ? AND verification_code = ? " +
                             "AND NOT EXISTS (SELECT 1 FROM verification_codes vc WHERE vc.code = players.verification_code " +
                             "AND vc.server_id = players.server_id AND vc.expires_at <= NOW())")) {
                    // The NOT EXISTS clause rejects a code only when its verification_codes row
                    // has expired. For example, a row created at minute 0 expires at minute 5: at
                    // minute 4 it is accepted, and at minute 5 it is rejected because expires_at
                    // <= NOW(). A code with no verification_codes row, such as one from
                    // generateVerificationCode, always passes this check.
                    stmt.setString(1, serverId);
                    stmt.setString(2, code);
                    ResultSet rs = stmt.executeQuery();

                    // An unknown code and an expired code end the same way. If several rows match,
                    // only the first is used.
                    if (!rs.next()) {
                        // If code isn't found or has expired, log and return
                        System.out.println("[VelvoBex] Invalid verification code " + code + " (not found or expired) for serverId=" + serverId + ", discordId=" + discordId);
                        return false;
                    }

                    // uuid is NULL for rows created by generateVerificationCode, which leaves it
                    // unset until the game side fills it in.
                    uuid = rs.getString("uuid");
                    minecraftName = rs.getString("minecraft_name");
                }

                // DEBUG: log matched players row info
                System.out.println("[VelvoBex] verify code matched: uuid=" + uuid + ", minecraftName=" + minecraftName);

                // Forcer la création / mise à jour des données de lien — écrase toute valeur existante
                try (Connection conn = DatabaseManager.getDataSource().getConnection();
                     PreparedStatement stmt = conn.prepareStatement(
                             "INSERT INTO players (server_id, uuid, minecraft_name, discord_id, verified, verified_at, verification_code) VALUES (?, ?, ?, ?, TRUE, NOW(), ?) " +
                             "ON DUPLICATE KEY UPDATE minecraft_name = VALUES(minecraft_name), discord_id = VALUES(discord_id), verified = TRUE, verified_at = NOW(), verification_code = VALUES(verification_code)")) {
                    // The upsert writes over whatever link the matched row had: the Discord id,
                    // verified = TRUE and verified_at are always set, so redeeming again from
                    // another account moves the link.
                    stmt.setString(1, serverId);
                    stmt.setString(2, uuid);
                    stmt.setString(3, minecraftName);
                    stmt.setLong(4, discordId);
                    // The code is used up: it is cleared, so it cannot link another Discord account.
                    stmt.setString(5, null);
                    // Parameter 5 is null, so a successful run clears verification_code and the
                    // same code cannot match this row again.
                    stmt.executeUpdate();
                }

                System.out.println("[VelvoBex] \u2705 Verified player " + uuid + " with Discord user " + discordId + " (forced UPSERT)");

                // Mettre à jour la table verification_codes pour se raccorder au Discord user
                try (Connection conn = DatabaseManager.getDataSource().getConnection();
                     PreparedStatement stmt = conn.prepareStatement(
                             "UPDATE verification_codes SET discord_id = ? WHERE server_id = ? AND code = ?")) {
                    // Replaces the 0 placeholder written at generation time with the redeeming
                    // user's id. Zero rows are updated if the code never had a verification_codes
                    // row.
                    stmt.setLong(1, discordId);
                    stmt.setString(2, serverId);
                    stmt.setString(3, code);
                    stmt.executeUpdate();
                }

                // Mark as recently verified in local memory + drop the pending session immediately.
                if (uuid != null) {
                    // Skipped for NULL-uuid rows, because a ConcurrentHashMap cannot hold a null
                    // key.
                    RECENTLY_VERIFIED_UNTIL.put(uuid, System.currentTimeMillis() + RECENTLY_VERIFIED_TTL_MS);
                }
                // Removal happens by code, so it also drops sessions created by either generate
                // method.
                SESSIONS.remove(code);
                return true;
            } catch (SQLException e) {
                System.err.println("[VelvoBex] Error verifying code from Discord: " + e.getMessage());
                e.printStackTrace();
                // A database error is reported as false, the same as an invalid code, so the user
                // sees the invalid-code reply.
                return false;
            }
        });
    }

    /**
     * Generate a verification code for a Discord user
     */
    public static CompletableFuture<String> generateVerificationCode(long discordId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Resolved once, like in the other tasks, so the check and the insert use the same
                // server id.
                String serverId = serverId();
                String code = generateCode();

                // Check if already verified
                try (Connection conn = DatabaseManager.getDataSource().getConnection();
                     PreparedStatement checkStmt = conn.prepareStatement(
                             "SELECT verified FROM players WHERE server_id = ? AND discord_id = ?")) {
                    checkStmt.setString(1, serverId);
                    checkStmt.setLong(2, discordId);
                    ResultSet checkRs = checkStmt.executeQuery();

                    // Matching is by discord_id here, not uuid, so a user who is already linked
                    // gets null and no new code.
                    if (checkRs.next() && checkRs.getBoolean("verified")) {
                        System.out.println("[VelvoBex] Discord user " + discordId + " already verified");
                        return null;
                    }
                }

                // Store in players table (pending verification)
                // Note: uuid stays NULL until Minecraft confirms
                try (Connection conn = DatabaseManager.getDataSource().getConnection();
                     PreparedStatement stmt = conn.prepareStatement(
                             "INSERT INTO players (server_id, uuid, minecraft_name, discord_id, verification_code) VALUES (?, NULL, ?, ?, ?) " +
                             "ON DUPLICATE KEY UPDATE verification_code = ?, verified = FALSE")) {
                    // Parameter 5 repeats the code for the update branch. That branch also resets
                    // verified to FALSE, but a verified user never reaches it because of the check
                    // above.
                    stmt.setString(1, serverId);
                    // Placeholder name built from the id, for example discord id 123 gives
                    // "Unverified_123".
                    stmt.setString(2, "Unverified_" + discordId); // Temporary name
                    stmt.setLong(3, discordId);
                    stmt.setString(4, code);
                    stmt.setString(5, code);
                    stmt.executeUpdate();
                    System.out.println("[VelvoBex] Generated verification code for Discord user " + discordId);
                }

                // Keep in memory too for quick lookup
                SESSIONS.put(code, new VerificationSession("", code, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5)));
                // Unlike the game-side path, no verification_codes row is written, so this code
                // has no database expiry.
                return code;
            } catch (SQLException e) {
                System.err.println("[VelvoBex] Error generating verification code: " + e.getMessage());
                e.printStackTrace();
                return null;
            }
        });
    }

    /**
     * Verify Discord user with a code
     */
    public static CompletableFuture<Boolean> verifyWithCode(long discordId, String code) {
        // A thin alias kept so the prefix command and the slash command share one implementation.
        return verifyWithCodeFromDiscord(discordId, code);
    }

    /**
     * The server id every row here is stored and looked up under: never null, blank or "default",
     * which fall back on "server1".
     */
    private static String serverId() {
        // Example values: null, "  " or "DEFAULT" become "server1", while "lobby" is kept as it
        // is.
        String serverId = ConfigManager.getConfig().serverId;
        return serverId == null || serverId.isBlank() || serverId.equalsIgnoreCase("default") ? "server1" : serverId;
    }

    /**
     * Generate a random verification code
     */
    private static String generateCode() {
        StringBuilder code = new StringBuilder();
        // A fresh SecureRandom per call. nextInt(36) picks a uniform index from 0 to 35.
        Random random = new SecureRandom();
        for (int i = 0; i < 6; i++) {
            code.append(CHARSET.charAt(random.nextInt(CHARSET.length())));
        }
        return code.toString();
    }

    /**
     * Check if a player is verified
     */
    public static boolean isVerified(String uuid) {
        try {
            String serverId = serverId();
            try (Connection conn = DatabaseManager.getDataSource().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                         "SELECT verified FROM players WHERE server_id = ? AND uuid = ?")) {
                stmt.setString(1, serverId);
                stmt.setString(2, uuid);
                ResultSet rs = stmt.executeQuery();
                // No row or verified = FALSE both give false. Database errors also give false
                // instead of throwing.
                return rs.next() && rs.getBoolean("verified");
            }
        } catch (SQLException e) {
            System.err.println("[VelvoBex] Error checking if player is verified: " + e.getMessage());
            return false;
        }
    }

    /**
     * Get Discord ID from Minecraft UUID
     */
    public static Optional<Long> getDiscordIdFromUUID(String uuid) {
        try {
            String serverId = serverId();
            try (Connection conn = DatabaseManager.getDataSource().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                         "SELECT discord_id FROM players WHERE server_id = ? AND uuid = ? AND verified = TRUE")) {
                stmt.setString(1, serverId);
                stmt.setString(2, uuid);
                ResultSet rs = stmt.executeQuery();
                // Only the first matching row is read. An unlinked row stores 0, which maps to an
                // empty result.
                if (rs.next()) {
                    long discordId = rs.getLong("discord_id");
                    if (discordId != 0) {
                        return Optional.of(discordId);
                    }
                }
            }
        } catch (SQLException e) {
            // After an error the method falls through to an empty Optional, the same as "not
            // found".
            System.err.println("[VelvoBex] Error getting Discord ID from UUID: " + e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Check if UUID was verified within the last RECENTLY_VERIFIED_TTL_MS
     */
    public static boolean wasRecentlyVerified(String uuid) {
        Long until = RECENTLY_VERIFIED_UNTIL.get(uuid);
        // Expired entries are never removed here. They just read as false once the clock passes
        // the stored time.
        return until != null && System.currentTimeMillis() <= until;
    }

    /**
     * Get Minecraft UUID from Discord ID
     */
    public static Optional<String> getUUIDFromDiscordId(long discordId) {
        try {
            String serverId = serverId();
            try (Connection conn = DatabaseManager.getDataSource().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                         "SELECT uuid FROM players WHERE server_id = ? AND discord_id = ? AND verified = TRUE")) {
                stmt.setString(1, serverId);
                stmt.setLong(2, discordId);
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    String uuid = rs.getString("uuid");
                    // Rejects NULL uuids and values starting with "Unverified_", so a placeholder
                    // is never returned as a real UUID.
                    if (uuid != null && !uuid.startsWith("Unverified_")) {
                        return Optional.of(uuid);
                    }
                }
            }
        } catch (SQLException e) {
            System.err.println("[VelvoBex] Error getting UUID from Discord ID: " + e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Update player with real UUID and name after Minecraft verification
     */
    public static void updatePlayerUUID(String uuid, String minecraftName, long discordId) {
        // Fire-and-forget: the caller gets no future and cannot learn whether any row changed.
        CompletableFuture.runAsync(() -> {
            try {
                String serverId = serverId();
                try (Connection conn = DatabaseManager.getDataSource().getConnection();
                     PreparedStatement stmt = conn.prepareStatement(
                             "UPDATE players SET uuid = ?, minecraft_name = ? WHERE server_id = ? AND discord_id = ? AND verified = TRUE")) {
                    stmt.setString(1, uuid);
                    stmt.setString(2, minecraftName);
                    stmt.setString(3, serverId);
                    stmt.setLong(4, discordId);
                    // 0 when the Discord id has no verified row on this server. That case is
                    // silent, and only real updates are logged.
                    int updated = stmt.executeUpdate();
                    if (updated > 0) {
                        System.out.println("[VelvoBex] Updated player " + minecraftName + " with UUID " + uuid + " linked to Discord " + discordId);
                    }
                }
            } catch (SQLException e) {
                System.err.println("[VelvoBex] Error updating player UUID: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Send a DM to a Discord user
     */
    private static void sendDiscordDM(long discordId, String message) {
        try {
            // Resolving the guild comes first and ends the method if it is missing, even when the
            // user is cached.
            Guild guild = DiscordManager.getJDA().getGuildById(DiscordManager.getGuildId());
            if (guild == null) {
                System.err.println("[VelvoBex] Guild not found for DM");
                return;
            }
                
            // Try the cached user first
            User user = DiscordManager.getJDA().getUserById(discordId);
            // A cached user is messaged directly. Otherwise the guild member is fetched first,
            // which needs an extra REST call.
            if (user != null) {
                user.openPrivateChannel()
                        .flatMap(channel -> channel.sendMessage(message))
                        .queue();
            } else {
                // Not cached: fetch the member from the guild
                guild.retrieveMemberById(discordId).queue(
                        member -> member.getUser().openPrivateChannel()
                                .flatMap(channel -> channel.sendMessage(message))
                                .queue(),
                        error -> System.err.println("[VelvoBex] Could not retrieve user for DM: " + error.getMessage())
                );
            }
        } catch (Exception e) {
            // Catches synchronous failures such as a missing JDA instance. Asynchronous send
            // failures in the cached branch are not logged.
            System.err.println("[VelvoBex] Failed to send DM: " + e.getMessage());
        }
    }

    /**
     * Send a message to the configured verification channel
     */
    private static void sendToVerificationChannel(String message) {
        try {
            JDA jda = DiscordManager.getJDA();
            // Each missing piece just returns, so the fallback notice is optional and never raises
            // an error.
            if (jda == null) return; // not initialized
            Guild guild = jda.getGuildById(DiscordManager.getGuildId());
            if (guild == null) return; // not found
            long channelId = DiscordManager.getVerificationChannelId();
            TextChannel channel = guild.getTextChannelById(channelId);
            // A channel id that does not resolve in this guild also sends nothing.
            if (channel != null) {
                channel.sendMessage(message).queue();
            }
        } catch (Exception e) {
            System.err.println("[VelvoBex] Failed to send verification channel message: " + e.getMessage());
        }
    }

    /**
     * Verification session class
     */
    private static class VerificationSession {
        /**
         * Holds the data kept in SESSIONS for each code. identifier is the player UUID for game
         * codes and an empty string for codes made from Discord.
         */
        @SuppressWarnings("unused")
        private final String identifier; // Player UUID, or empty for Discord-generated codes
        private final String code;
        /**
         * Absolute epoch milliseconds, set to creation time plus 5 minutes to match the database
         * expiry.
         */
        private final long expiresAt;

        /**
         * Fields are final and set only here, so a session never changes after creation.
         */
        VerificationSession(String identifier, String code, long expiresAt) {
            this.identifier = identifier;
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }
}
