/*
 * Turns Discord gateway events into server actions for the single-server setup. Guild messages
 * pass through onMessageReceived into handleGuildMessage, which relays plain chat-channel text to
 * every online Minecraft player and sends prefix commands on to handleCommand. Slash command
 * interactions are routed by name, with verify handed to VerificationManager. The relay depends on
 * DiscordManager holding the MinecraftServer given through setMinecraftServer. The chat channel id
 * and prefix are read from ConfigManager for each message.
 */
package com.velvobex.discord;

import com.velvobex.config.ConfigManager;
import com.velvobex.i18n.I18n;
import com.velvobex.verification.VerificationManager;

import net.dv8tion.jda.api.events.guild.GuildReadyEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class DiscordEventListener extends ListenerAdapter {
    
    @Override
    public void onReady(ReadyEvent event) {
        System.out.println("[VelvoBex] Discord bot ready!");
    }
    
    @Override
    public void onGuildReady(GuildReadyEvent event) {
        System.out.println("[VelvoBex] Guild ready: " + event.getGuild().getName());
    }
    
    /**
     * Messages from any bot, this one included, are dropped, so the bot's own relayed posts and
     * replies are never handled again. Direct messages fall through with no action, because only
     * guild messages are passed on.
     */
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Ignore bot messages
        if (event.getAuthor().isBot()) return;
        
        // Handle message based on channel type
        if (event.isFromGuild()) {
            // Guild message
            handleGuildMessage(event);
        }
    }
    
    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        String commandName = event.getName();
        
        // Routes on the slash command name. Any name without a case here gets an ephemeral reply
        // that only the invoking user sees.
        switch (commandName) {
            case "verify" -> {
                VerificationManager.handleSlashVerify(event);
            }
            case "ban" -> {
            }
            case "mute" -> {
            }
            default -> {
                event.reply("Unknown command").setEphemeral(true).queue();
            }
        }
    }
    
    /**
     * The two checks below are independent. A prefixed message in the chat channel is not relayed
     * but still reaches handleCommand, and prefix commands are handled in every guild channel, not
     * only the chat channel.
     */
    private void handleGuildMessage(MessageReceivedEvent event) {
        String message = event.getMessage().getContentRaw();
        long channelId = event.getChannel().getIdLong();
        
        // Check if message is in chat channel
        long chatChannelId = DiscordManager.getChatChannelId();
        if (channelId == chatChannelId) {
            // Only relay discord messages that are NOT commands to Minecraft
            if (!message.startsWith(ConfigManager.getConfig().discord.prefix)) {
                // Check if chat sync is enabled
                if (ConfigManager.getConfig().sync.syncChat) {
                    // Relay message to Minecraft
                    MinecraftServer server = DiscordManager.getMinecraftServer();
                    if (server != null) {
                        // For author Alex writing hi, players see [Discord] Alex: hi, with a
                        // formatting code before the prefix, the name and the text so each is set
                        // apart.
                        String author = event.getAuthor().getName();
                        
                        // Format message with color codes for Minecraft (blue prefix)
                        String minecraftMessage = "\u00a79[Discord] \u00a7f" + author + ": \u00a77" + message;
                        
                        // Broadcast to all players on the server
                        server.execute(() -> {
                            // This runs inside server.execute, so the player list is read on the
                            // server's thread and not on the JDA event thread.
                            server.getPlayerList().getPlayers().forEach(player -> {
                                player.sendSystemMessage(Component.literal(minecraftMessage));
                            });
                        });
                        
                        // Printed as soon as the broadcast is handed to the server, which may be
                        // before players receive it.
                        System.out.println("[VelvoBex] ✓ Discord message relayed to Minecraft: " + author + ": " + message);
                    } else {
                        // Reached while DiscordManager still holds no server, that is, until
                        // setMinecraftServer has been called.
                        System.err.println("[VelvoBex] ✗ MinecraftServer not available for chat relay");
                    }
                }
            }
        }
        
        // Handle prefix commands
        if (message.startsWith(ConfigManager.getConfig().discord.prefix)) {
            handleCommand(event, message);
        }
    }
    
    private void handleCommand(MessageReceivedEvent event, String message) {
        // Splits on single spaces, so !verify ABC123 gives two elements. A doubled space adds an
        // empty element and pushes the count to three.
        String[] args = message.split(" ");
        // Drops the whole prefix, however long, from the command name.
        String command = args[0].substring(ConfigManager.getConfig().discord.prefix.length()).toLowerCase();
        
        // A command name with no case here is ignored without a reply.
        switch (command) {
            case "verify" -> {
                handleVerify(event, args);
            }
            case "status" -> {
                String statusMsg = I18n.get("discord.status.checking");
                // status posts only the localized text, and when I18n has no entry nothing is
                // sent.
                if (statusMsg != null) {
                    event.getChannel().sendMessage(statusMsg).queue();
                }
            }
            case "ban", "mute", "unban", "unmute" -> {
            }
        }
    }
    
    private void handleVerify(MessageReceivedEvent event, String[] args) {
        long discordId = event.getAuthor().getIdLong();
        
        // The branch is chosen by element count: one means no code and two means a code. Anything
        // longer, such as !verify ABC 123, gets the usage line.
        if (args.length == 1) {
            // No code provided - provide instructions
            event.getChannel().sendMessage(
                "Verification flow: Join the Minecraft server first to get a code!\n" +
                "1. Join the Minecraft server → You'll see your verification code\n" +
                "2. Use `/verify <code>` or `!verify <code>` with that code here"
            ).queue();
        } else if (args.length == 2) {
            // Code provided - verify
            String code = args[1];
            
            // Use the Discord ID directly
            VerificationManager.verifyWithCodeFromDiscord(discordId, code)
                .thenAccept(success -> {
                    // Runs when the verification future completes, on whichever thread completes
                    // it. The localized text is preferred, with a fixed English reply when I18n
                    // returns null.
                    if (success) {
                        String successMsg = I18n.get("discord.verification.verify_success");
                        if (successMsg != null) {
                            event.getChannel().sendMessage(successMsg).queue();
                        } else {
                            event.getChannel().sendMessage("✅ Verification successful!").queue();
                        }
                    } else {
                        String invalidMsg = I18n.get("discord.verification.code_invalid");
                        if (invalidMsg != null) {
                            event.getChannel().sendMessage(invalidMsg).queue();
                        } else {
                            event.getChannel().sendMessage("❌ Invalid code. Please try again.").queue();
                        }
                    }
                });
        } else {
            event.getChannel().sendMessage("Usage: `!verify <code>`").queue();
        }
    }
}
