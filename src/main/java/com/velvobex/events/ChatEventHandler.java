package com.velvobex.events;

import com.velvobex.config.ConfigManager;
import com.velvobex.discord.DiscordManager;
import com.velvobex.i18n.I18n;
import com.velvobex.sync.SyncManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import net.dv8tion.jda.api.entities.Message;

import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Gère la synchronisation du chat Minecraft → Discord
 */
public class ChatEventHandler {

    /**
     * Broadcast un message du chat Minecraft vers Discord
     * Vérifie d'abord si le joueur est muted ou a des warns
     */
    public static void broadcastChatToDiscord(ServerPlayer player, String message) {
        // Both guards run before the mute and warn checks, so muted or warned players get no
        // notice at all while Discord is down or chat sync is off.
        if (!DiscordManager.isInitialized() || !ConfigManager.getConfig().sync.syncChat) {
            return;
        }

        String uuid = player.getStringUUID();

        // Vérifier si le joueur est muted
        if (SyncManager.isMuted(uuid)) {
            // The true flag shows the notice on the action bar instead of in chat. The message is
            // not forwarded.
            player.displayClientMessage(
                Component.literal("§c[VelvoBex] You are muted"),
                true
            );
            System.out.println("[VelvoBex] ⚠ Muted player " + player.getName().getString() + " attempted to send a message");
            return;
        }

        // Vérifier les warns (bloquer à 3 warns)
        int warnCount = SyncManager.getWarnCount(uuid);
        // Three or more warnings block forwarding. One or two warnings only add a notice, and the
        // message is still sent.
        if (warnCount >= 3) {
            player.displayClientMessage(
                Component.literal("§c[VelvoBex] You have reached the maximum number of warnings (3/3)"),
                true
            );
            System.out.println("[VelvoBex] ⚠ Player " + player.getName().getString() + " has reached maximum warns (3/3)");
            return;
        }

        // Afficher un avertissement si le joueur a des warns (1 ou 2)
        if (warnCount > 0) {
            // This notice goes to chat (false), and the message still goes on to Discord below.
            player.displayClientMessage(
                Component.literal("§c[VelvoBex] You have " + warnCount + " warning(s)"),
                false
            );
        }

        // Injecter le message dans le channel Discord
        long chatChannelId = DiscordManager.getChatChannelId();
        // This returns null when no text channel with this id is visible to the bot, so the null
        // check below is needed before sending.
        TextChannel channel = DiscordManager.getJDA().getTextChannelById(chatChannelId);

        if (channel == null) {
            System.err.println("[VelvoBex] ✗ Chat channel not found: " + chatChannelId);
            return;
        }

        // Nettoyer le nom du joueur des codes de formatage Minecraft
        String playerName = stripFormatting(player.getDisplayName().getString());

        // Formater le message pour Discord
        Map<String, String> replacements = new HashMap<>();
        // These keys must match the named placeholders of the "chat.broadcast" translation.
        replacements.put("player", playerName);
        replacements.put("message", message);

        String discordMessage = I18n.formatNamed("chat.broadcast", replacements);
        // This fallback runs when the translation gives null. For example, player Steve saying
        // "hi" becomes "**Steve** : hi".
        if (discordMessage == null) {
            discordMessage = "**" + playerName + "** : " + message;
        }

        // The send below allows every mention type except @everyone, @here and role mentions, so
        // chat text cannot ping those. User mentions still go through. Success and failure are
        // only logged.
        // Envoyer le message (de manière asynchrone)
        channel.sendMessage(discordMessage)
            .setAllowedMentions(EnumSet.complementOf(EnumSet.of(
                Message.MentionType.EVERYONE,
                Message.MentionType.HERE,
                Message.MentionType.ROLE
            )))
            .queue(
                success -> System.out.println("[VelvoBex] ✓ Chat message synced to Discord: " + playerName),
                error -> System.err.println("[VelvoBex] ✗ Failed to sync chat to Discord: " + error.getMessage())
            );
    }

    /**
     * Supprime les codes de formatage Minecraft (§) et caractères de contrôle d'une chaîne
     */
    private static String stripFormatting(String text) {
        // Supprimer les codes de formatage Minecraft (§ suivi d'un caractère)
        String stripped = text.replaceAll("§[0-9a-fk-orA-FK-OR]", "");
        // Supprimer les caractères de contrôle (0x00-0x1F sauf tabulation, saut de ligne et retour chariot, et 0x7F)
        stripped = stripped.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "");
        // Trim les espaces
        return stripped.trim();
    }
}
