package com.velvobex.api;

import com.velvobex.discord.DiscordManager;
import com.velvobex.i18n.I18n;
import com.velvobex.permissions.PermissionManager;
import com.velvobex.sync.SyncManager;
import com.velvobex.verification.VerificationManager;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Public API for VelvoBex
 * Allows other mods to interact with VelvoBex systems
 */
public class VelvoBexAPI {

    /**
     * Check if a player is verified
     * @param uuid Player's UUID
     * @return true if verified
     */
    public static boolean isPlayerVerified(String uuid) {
        // Every method here is a static pass-through, so callers need no instance.
        return VerificationManager.isVerified(uuid);
    }

    /**
     * Check if a player is banned
     * @param uuid Player's UUID
     * @return true if banned
     */
    public static boolean isPlayerBanned(String uuid) {
        return SyncManager.isBanned(uuid);
    }

    /**
     * Check if a player is muted
     * @param uuid Player's UUID
     * @return true if muted
     */
    public static boolean isPlayerMuted(String uuid) {
        return SyncManager.isMuted(uuid);
    }

    /**
     * Get translation for a key
     * @param key Translation key
     * @return Translated string
     */
    public static String getTranslation(String key) {
        return I18n.get(key);
    }

    /**
     * Get translation with placeholders
     * @param key Translation key
     * @param replacements Map of placeholders
     * @return Translated string
     */
    public static String getTranslation(String key, Map<String, String> replacements) {
        // Placeholders in the translation are filled from the map.
        return I18n.formatNamed(key, replacements);
    }

    /**
     * Get verified player's Discord ID
     * @param uuid Player's UUID
     * @return Optional Discord ID
     */
    public static Optional<String> getLinkedDiscordId(String uuid) {
        // Whatever type the lookup returns is turned into its string form; an empty lookup stays
        // empty.
        return VerificationManager.getDiscordIdFromUUID(uuid)
            .map(String::valueOf);
    }

    /**
     * Ban a player
     * @param uuid Target UUID
     * @param playerName Target name
     * @param reason Ban reason
     * @param bannedBy Who banned them
     */
    public static void banPlayer(String uuid, String playerName, String reason, String bannedBy) {
        SyncManager.banPlayer(uuid, playerName, reason, bannedBy);
    }

    /**
     * Mute a player
     * @param uuid Target UUID
     * @param playerName Target name
     * @param reason Mute reason
     * @param mutedBy Who muted them
     * @param durationSeconds Duration in seconds (0 = permanent)
     */
    public static void mutePlayer(String uuid, String playerName, String reason, String mutedBy, long durationSeconds) {
        // Zero is passed on as the permanent flag; any other duration goes through as a timed mute
        // with the flag false.
        SyncManager.mutePlayer(uuid, playerName, reason, mutedBy, durationSeconds, durationSeconds == 0L);
    }

    /**
     * Check permission for player
     * @param uuid Player's UUID
     * @param permission Permission node
     * @return true if player has permission
     */
    public static boolean hasPermission(UUID uuid, String permission) {
        // Unlike the other checks here, this takes a UUID object rather than its string form.
        return PermissionManager.hasPermission(uuid, permission);
    }

    /**
     * Check if Discord integration is connected
     * @return true if connected
     */
    public static boolean isDiscordConnected() {
        // Reports whether DiscordManager has been initialised; that is the only state checked.
        return DiscordManager.isInitialized();
    }
}
