/*
 * Handles guild text for the multi-server setup, where ServerConfigManager supplies this server's
 * id, chat channel and prefix. Only messages in the configured chat channel are examined. Those
 * starting with the prefix are split into a command and its argument text and dispatched, and the
 * rest are written to the shared chat log through MultiServerDatabaseManager. The ban, mute, unban
 * and unmute handlers each parse their arguments and pass an action to moderate. moderate checks
 * the author's linked account and permission, resolves the target player and reports the outcome
 * in the channel.
 */
package com.velvobex.discord;

import com.velvobex.config.ServerConfigManager;
import com.velvobex.database.MultiServerDatabaseManager;
import com.velvobex.i18n.I18n;
import com.velvobex.permissions.PermissionManager;
import com.velvobex.sync.MultiServerSyncManager;
import com.velvobex.sync.SyncManager;
import com.velvobex.verification.VerificationManager;

import java.security.SecureRandom;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class MultiServerDiscordEventListener extends ListenerAdapter {
    /**
     * Shared by every verification code. nextInt(1000000) draws from 0 to 999999.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    
    /**
     * Bots and direct messages are dropped first. Every message outside the chat channel is
     * dropped too, prefix commands included.
     */
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Ignore bot messages
        if (event.getAuthor().isBot()) return;
        
        // Ignore DMs
        if (!event.isFromGuild()) {
            return;
        }
        
        // Check if in chat channel
        long channelId = event.getChannel().getIdLong();
        long configuredChannelId = ServerConfigManager.getChatChannelId();
        
        if (channelId != configuredChannelId) {
            return;
        }
        
        String message = event.getMessage().getContentRaw();
        String serverId = ServerConfigManager.getServerId();
        
        // Handle prefix commands
        String prefix = ServerConfigManager.getPrefix();
        if (message.startsWith(prefix)) {
            handleCommand(event, message, serverId, prefix);
        } else {
            // Handle regular chat message (logged for sync)
            handleChatMessage(event, message, serverId);
        }
    }
    
    private void handleCommand(MessageReceivedEvent event, String message, String serverId, String prefix) {
        // Only the first space splits. !ban Steve griefing again gives command ban and args Steve
        // griefing again, while a bare !status gives one part and args becomes empty.
        String[] parts = message.substring(prefix.length()).split(" ", 2);
        String command = parts[0].toLowerCase();
        String args = parts.length > 1 ? parts[1] : "";
        
        // A name with no case here is ignored with no reply.
        switch (command) {
            case "verify" -> handleVerifyCommand(event, args, serverId);
            case "ban" -> handleBanCommand(event, args, serverId);
            case "mute" -> handleMuteCommand(event, args, serverId);
            case "unban" -> handleUnbanCommand(event, args, serverId);
            case "unmute" -> handleUnmuteCommand(event, args, serverId);
            case "status" -> handleStatusCommand(event, serverId);
        }
    }
    
    private void handleVerifyCommand(MessageReceivedEvent event, String args, String serverId) {
        // Checked first, so while verification is off no code is drawn and no DM is opened.
        if (!ServerConfigManager.isVerificationEnabled()) {
            String message = I18n.get("discord.verification.disabled");
            event.getChannel().sendMessage(message != null ? message : "Verification disabled").queue();
            return;
        }
        
        // The code is zero-padded to six digits, so a draw of 4821 becomes 004821. The expiry
        // minutes come from the server config and appear only in the DM text.
        try {
            // Generate a quick verification code (6 digits)
            String code = String.format("%06d", SECURE_RANDOM.nextInt(1000000));
            int timeout = ServerConfigManager.getConfig().verification.codeExpirationMinutes;
            
            // Send code via DM
            String dmMessage = "📝 **VelvoBex Verification**\n" +
                "Your verification code: **" + code + "**\n" +
                "Expires in: " + timeout + " minutes\n" +
                "Server: " + serverId;
            
            // The DM is queued asynchronously. The channel is told once it is sent, or gets the
            // error reply when it fails (closed DMs); this try does not see that failure.
            event.getAuthor().openPrivateChannel().flatMap(channel -> channel.sendMessage(dmMessage)).queue(
                sent -> event.getChannel().sendMessage("✅ Verification code sent to **" + event.getAuthor().getName() + "**!")
                    .queue(),
                failure -> event.getChannel().sendMessage("❌ " + I18n.get("discord.verification.error")).queue());
        } catch (Exception e) {
            String errorMessage = I18n.get("discord.verification.error");
            event.getChannel().sendMessage("❌ " + errorMessage).queue();
            System.err.println("[VelvoBex] Verify command error for server " + serverId + ": " + e.getMessage());
        }
    }
    
    private void handleBanCommand(MessageReceivedEvent event, String args, String serverId) {
        // Split in two so the reason keeps its spaces. Steve griefing again gives player Steve and
        // reason griefing again, and a name alone gives one part and the usage line.
        String[] parts = args.split(" ", 2);
        if (parts.length < 2) {
            event.getChannel().sendMessage("Usage: !ban <player> <reason>").queue();
            return;
        }
        
        String playerName = parts[0];
        String reason = parts[1];
        // The lambda runs only after moderate has resolved the target's UUID and linked Discord
        // id. The author's Discord name is passed on as the one issuing the ban.
        moderate(event, serverId, playerName, "velvobex.ban",
            (uuid, discordId) -> MultiServerSyncManager.banPlayer(serverId, uuid, playerName, discordId, reason, event.getAuthor().getName()),
            "✅ Player " + playerName + " has been banned on server " + serverId + ".");
    }

    /**
     * The steps every moderation command shares: the author's linked Minecraft account must hold
     * the permission; then the player's UUID and linked Discord id are looked up by name and
     * handed to the action, and the reply says what was done.
     */
    private void moderate(MessageReceivedEvent event, String serverId, String playerName, String requiredPermission,
                          BiFunction<String, Long, CompletableFuture<Void>> action, String doneMessage) {
        long discordExecutorId = event.getAuthor().getIdLong();
        
        // Verify Discord user is linked to a Minecraft account
        Optional<String> executorUuidOpt = VerificationManager.getUUIDFromDiscordId(discordExecutorId);
        // An author with no linked account is stopped here, before any permission check or
        // database lookup.
        if (executorUuidOpt.isEmpty()) {
            event.getChannel().sendMessage("❌ You must link your account and verify first.").queue();
            return;
        }
        
        UUID executorUuid = UUID.fromString(executorUuidOpt.get());
        
        // Check permissions using PermissionManager
        // Permission is checked against the executor's linked Minecraft UUID, not their Discord
        // roles.
        if (!PermissionManager.hasPermission(executorUuid, requiredPermission)) {
            event.getChannel().sendMessage("❌ You don't have permission to use this command.").queue();
            return;
        }
        
        // Get player UUID and Discord ID, then act
        MultiServerDatabaseManager.getUUIDByMinecraftName(serverId, playerName)
            .thenCompose(uuid -> {
                // A missing or blank UUID ends the chain with false. The channel gets the
                // not-found line, and thenAccept skips the success message.
                if (uuid == null || uuid.isBlank()) {
                    event.getChannel().sendMessage("❌ Player not found in database: " + playerName).queue();
                    return CompletableFuture.completedFuture(false);
                }
                // The Discord ID is passed to the action exactly as the lookup returns it.
                return MultiServerDatabaseManager.getDiscordIdByUUID(serverId, uuid)
                    .thenCompose(discordId -> action.apply(uuid, discordId).thenApply(v -> true));
            })
            .thenAccept(done -> {
                // Reached only if every stage completes normally. An exception anywhere in the
                // chain skips this and gets the error reply below.
                if (done) {
                    event.getChannel().sendMessage(doneMessage).queue();
                }
            })
            .exceptionally(e -> {
                // Dependent stages usually wrap the cause in a CompletionException, whose message
                // carries the cause's class name and text. Exceptions thrown inside action, such
                // as from SyncManager.unbanPlayer, also land here.
                event.getChannel().sendMessage("❌ Command failed for " + playerName + ": " + e.getMessage()).queue();
                return null;
            });
    }
    
    private void handleMuteCommand(MessageReceivedEvent event, String args, String serverId) {
        // "Steve 10 spam" gives player "Steve", 10 minutes (0 is permanent) and reason "spam".
        String[] parts = args.split(" ", 3);
        // The pattern takes one to nine digits, so signs, decimals and values too large for
        // parseLong never reach it. The most accepted is 999999999 minutes.
        if (parts.length < 3 || !parts[1].matches("\\d{1,9}")) {
            event.getChannel().sendMessage("Usage: !mute <player> <minutes> <reason>").queue();
            return;
        }
        String playerName = parts[0];
        long minutes = Long.parseLong(parts[1]);
        // parts[2] is the reason with its spaces kept. The reply ends in for 10 min. when minutes
        // is 10 and in permanently when it is 0.
        moderate(event, serverId, playerName, "velvobex.mute",
            (uuid, discordId) -> MultiServerSyncManager.mutePlayer(serverId, uuid, playerName, discordId, parts[2], event.getAuthor().getName(), minutes),
            "🔇 Player " + playerName + " muted on server " + serverId + (minutes > 0 ? " for " + minutes + " min." : " permanently."));
    }
    
    private void handleUnbanCommand(MessageReceivedEvent event, String args, String serverId) {
        // The whole trimmed remainder is taken as the name, so !unban Steve now looks up the name
        // Steve now.
        String playerName = args.trim();
        if (playerName.isEmpty()) {
            event.getChannel().sendMessage("Usage: !unban <player>").queue();
            return;
        }
        
        moderate(event, serverId, playerName, "velvobex.unban", (uuid, discordId) -> {
            // Lifts both login checks: bans given in game, then the multi-server record.
            SyncManager.unbanPlayer(uuid);
            // moderate waits on this multi-server future. The in-game unban call before it runs
            // synchronously inside the lookup chain, and its result is not used.
            return MultiServerSyncManager.unbanPlayer(serverId, uuid, playerName, discordId);
        }, "✅ Player " + playerName + " unbanned on server " + serverId);
    }
    
    private void handleUnmuteCommand(MessageReceivedEvent event, String args, String serverId) {
        String playerName = args.trim();
        if (playerName.isEmpty()) {
            event.getChannel().sendMessage("Usage: !unmute <player>").queue();
            return;
        }
        
        moderate(event, serverId, playerName, "velvobex.unmute",
            (uuid, discordId) -> MultiServerSyncManager.unmutePlayer(serverId, uuid, playerName, discordId),
            "✅ Player " + playerName + " unmuted on server " + serverId);
    }
    
    private void handleStatusCommand(MessageReceivedEvent event, String serverId) {
        // Every value is read from ServerConfigManager when the command runs.
        String minecraftIp = ServerConfigManager.getConfig().minecraftIp;
        boolean verificationEnabled = ServerConfigManager.isVerificationEnabled();
        boolean chatSyncEnabled = ServerConfigManager.isChatSyncEnabled();
        boolean banSyncEnabled = ServerConfigManager.isBanSyncEnabled();
        
        String status = "📊 **Server: " + serverId + "**\n" +
            "🎮 Minecraft IP: " + minecraftIp + "\n" +
            "🔐 Verification: " + (verificationEnabled ? "✅ Enabled" : "❌ Disabled") + "\n" +
            "💬 Chat Sync: " + (chatSyncEnabled ? "✅ Enabled" : "❌ Disabled") + "\n" +
            "🛡️ Ban Sync: " + (banSyncEnabled ? "✅ Enabled" : "❌ Disabled");
        
        event.getChannel().sendMessage(status).queue();
    }
    
    private void handleChatMessage(MessageReceivedEvent event, String message, String serverId) {
        // With chat sync off, plain chat-channel messages are dropped without being logged.
        if (!ServerConfigManager.isChatSyncEnabled()) {
            return;
        }
        
        String authorName = event.getAuthor().getName();
        // Stored with the source discord. The console line prints only after the log write
        // completes, and a failed write skips it.
        MultiServerDatabaseManager.logChatMessage(
            serverId, "discord", authorName, message
        ).thenRun(() -> {
            System.out.println("[VelvoBex] " + serverId + " | Discord -> Minecraft: " + authorName + ": " + message);
        });
    }
}
