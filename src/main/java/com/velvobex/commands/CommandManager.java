/*
 * Builds the mod's moderation and verification commands as Brigadier trees and registers them on
 * the dispatcher it is handed. The literal nodes, and some argument nodes, answer incomplete input
 * with a usage failure and a return value of 0. A complete command reads its typed arguments and
 * passes the action to SyncManager; for unban, the UUID is first looked up through
 * MultiServerDatabaseManager. It then tells the target and the sender and prints a console line.
 * Every moderation command requires permission level 2 through requires, while nexus_verify is
 * open to any source and only points players to Discord.
 */
package com.velvobex.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.velvobex.config.ConfigManager;
import com.velvobex.database.MultiServerDatabaseManager;
import com.velvobex.discord.DiscordManager;
import com.velvobex.sync.SyncManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Manages all VelvoBex commands
 */
public class CommandManager {

    /**
     * Registers every VelvoBex command on the given dispatcher. Literal names are matched
     * case-sensitively, so Nexus_ban and Nexus_tempban must be typed with a capital N, whatever
     * the usage text says.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /Nexus_ban <player> <reason> - Ban player from server
        dispatcher.register(
            Commands.literal("Nexus_ban")
                .requires(source -> source.hasPermission(2)) // Requires OP
                .executes(ctx -> {
                    // Returning 0 reports zero successes to Brigadier and to whatever ran the
                    // command, such as a command block's success count.
                    ctx.getSource().sendFailure(Component.literal("Usage: /nexus_ban <player> <reason>"));
                    return 0;
                })
                .then(
                    Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> {
                            // Reached for "/Nexus_ban Steve" with nothing after the name, so a ban
                            // that goes through always carries a reason.
                            ctx.getSource().sendFailure(Component.literal("Usage: /nexus_ban <player> <reason>"));
                            return 0;
                        })
                        .then(
                            Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    // EntityArgument.player() resolves a name or selector to
                                    // exactly one online player; if none matches, getPlayer throws
                                    // a syntax error that Brigadier shows the sender, so offline
                                    // players cannot be banned here.
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    // greedyString takes the rest of the line, so spaces are kept
                                    // in the reason.
                                    String reason = StringArgumentType.getString(ctx, "reason");
                                    // getEntity is null for the console and other non-entity
                                    // sources, which are passed to SyncManager and the log as
                                    // "Console".
                                    String bannedBy = ctx.getSource().getEntity() != null ?
                                        ctx.getSource().getEntity().getName().getString() : "Console";

                                    // The ban is requested from SyncManager before the disconnect,
                                    // keyed by the UUID string, with the current name passed
                                    // alongside.
                                    SyncManager.banPlayer(target.getStringUUID(), target.getName().getString(), reason, bannedBy);
                                    // Disconnecting through the player's connection removes them
                                    // at once; the reason is shown on their disconnect screen.
                                    target.connection.disconnect(Component.literal("§c[VelvoBex] You have been banned: " + reason));

                                    // The supplier builds the feedback text only if it is sent,
                                    // and true also broadcasts it to other operators.
                                    ctx.getSource().sendSuccess(() -> Component.literal("§a[VelvoBex] " + target.getName().getString() + " has been banned for: " + reason), true);
                                    // System.out serves as the console record of each action, with
                                    // the sender's name appended.
                                    System.out.println("[VelvoBex] ✓ Banned " + target.getName().getString() + " for: " + reason + " by " + bannedBy);
                                    return 1;
                                })
                        )
                )
        );

        // /Nexus_tempban <player> <duration_seconds> <reason> - Temporarily ban player
        dispatcher.register(
            Commands.literal("Nexus_tempban")
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> {
                    ctx.getSource().sendFailure(Component.literal("Usage: /nexus_tempban <player> <duration_seconds> <reason>"));
                    return 0;
                })
                .then(
                    Commands.argument("player", EntityArgument.player())
                        .then(
                            Commands.argument("duration", IntegerArgumentType.integer(1))
                                .then(
                                    Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                            int duration = IntegerArgumentType.getInteger(ctx, "duration");
                                            String reason = StringArgumentType.getString(ctx, "reason");
                                            String bannedBy = ctx.getSource().getEntity() != null ?
                                                ctx.getSource().getEntity().getName().getString() : "Console";

                                            // The duration is passed on as the typed number of
                                            // seconds; "/Nexus_tempban Steve 3600 spam" asks for
                                            // one hour, and the player sees "temporarily banned
                                            // for 3600s: spam".
                                            SyncManager.tempbanPlayer(target.getStringUUID(), target.getName().getString(), reason, bannedBy, duration);
                                            target.connection.disconnect(Component.literal("§c[VelvoBex] You have been temporarily banned for " + duration + "s: " + reason));

                                            ctx.getSource().sendSuccess(() -> Component.literal("§a[VelvoBex] " + target.getName().getString() + " has been tempbanned for " + duration + "s: " + reason), true);
                                            System.out.println("[VelvoBex] ✓ Tempbanned " + target.getName().getString() + " for " + duration + "s: " + reason + " by " + bannedBy);
                                            return 1;
                                        })
                                )
                        )
                )
        );

        // /nexus_mute <player> <duration_seconds> <reason>
        dispatcher.register(
            Commands.literal("nexus_mute")
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> {
                    ctx.getSource().sendFailure(Component.literal("Usage: /nexus_mute <player> <reason>"));
                    return 0;
                })
                .then(
                    Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> {
                            ctx.getSource().sendFailure(Component.literal("Usage: /nexus_mute <player> <duration_seconds> <reason>"));
                            return 0;
                        })
                        .then(
                            Commands.argument("duration_seconds", IntegerArgumentType.integer(0))
                                .then(
                                    Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            // As with ban, the target must resolve to one online
                                            // player, or Brigadier reports the error and nothing
                                            // below runs.
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                            String reason = StringArgumentType.getString(ctx, "reason");
                                            int duration = IntegerArgumentType.getInteger(ctx, "duration_seconds");
                                            String mutedBy = ctx.getSource().getEntity() != null ?
                                                ctx.getSource().getEntity().getName().getString() : "Console";

                                            // A zero duration is permanent, as in
                                            // VelvoBexAPI.mutePlayer; any other is a timed mute.
                                            SyncManager.mutePlayer(
                                                target.getStringUUID(),
                                                target.getName().getString(),
                                                reason,
                                                mutedBy,
                                                duration,
                                                duration == 0
                                            );

                                            // A muted player stays connected and only gets a chat
                                            // message, unlike the ban commands, which disconnect
                                            // the target.
                                            target.sendSystemMessage(Component.literal("§c[VelvoBex] You have been muted: " + reason));
                                            ctx.getSource().sendSuccess(() -> Component.literal("§a[VelvoBex] " + target.getName().getString() + " has been muted for: " + duration + " seconds. Reason: " + reason), true);
                                            System.out.println("[VelvoBex] ✓ Muted " + target.getName().getString() + " for: " + reason + " by " + mutedBy);
                                            return 1;
                                        })
                                )
                        )
                )
        );

        // /nexus_unmute <player>
        dispatcher.register(
            Commands.literal("nexus_unmute")
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> {
                    ctx.getSource().sendFailure(Component.literal("Usage: /nexus_unmute <player>"));
                    return 0;
                })
                .then(
                    Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> {
                            // Only online players can be unmuted this way, since the player
                            // argument must resolve to a connected player.
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                            String unmutedBy = ctx.getSource().getEntity() != null ?
                                ctx.getSource().getEntity().getName().getString() : "Console";

                            // Only the UUID is passed; the unmuting sender's name goes to the
                            // console line alone.
                            SyncManager.unmutePlayer(target.getStringUUID());
                            target.sendSystemMessage(Component.literal("§a[VelvoBex] You have been unmuted."));
                            ctx.getSource().sendSuccess(() -> Component.literal("§a[VelvoBex] " + target.getName().getString() + " has been unmuted."), true);
                            System.out.println("[VelvoBex] ✓ Unmuted " + target.getName().getString() + " by " + unmutedBy);
                            return 1;
                        })
                )
        );

        // /nexus_unban <player_name>
        dispatcher.register(
            Commands.literal("nexus_unban")
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> {
                    // Usage is sent when the name is missing, and no database lookup is made.
                    ctx.getSource().sendFailure(Component.literal("Usage: /nexus_unban <player_name>"));
                    return 0;
                })
                .then(
                    Commands.argument("player_name", StringArgumentType.word())
                        .executes(ctx -> {
                            // word() accepts a single unquoted token, which covers Minecraft names
                            // made of letters, digits and underscores.
                            String playerName = StringArgumentType.getString(ctx, "player_name");
                            String unbannedBy = ctx.getSource().getEntity() != null ?
                                ctx.getSource().getEntity().getName().getString() : "Console";

                            // The UUID comes from the players table, so a player who has been on
                            // this server can be unbanned while offline.
                            String uuid = MultiServerDatabaseManager.getUUIDByMinecraftName(ConfigManager.getConfig().serverId, playerName).join();
                            // join blocks the calling thread until the lookup finishes. A null
                            // result means there is no row for this name under the configured
                            // serverId, and 0 is returned without calling SyncManager.
                            if (uuid == null) {
                                ctx.getSource().sendFailure(Component.literal("§c[VelvoBex] Unknown player: " + playerName));
                                return 0;
                            }
                            SyncManager.unbanPlayer(uuid);
                            ctx.getSource().sendSuccess(() -> Component.literal("§a[VelvoBex] " + playerName + " has been unbanned."), true);
                            System.out.println("[VelvoBex] ✓ Unbanned " + playerName + " by " + unbannedBy);
                            return 1;
                        })
                )
        );

        // /nexus_warn <player> <reason>
        dispatcher.register(
            Commands.literal("nexus_warn")
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> {
                    ctx.getSource().sendFailure(Component.literal("Usage: /nexus_warn <player> <reason>"));
                    return 0;
                })
                .then(
                    Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> {
                            ctx.getSource().sendFailure(Component.literal("Usage: /nexus_warn <player> <reason>"));
                            return 0;
                        })
                        .then(
                            Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    String reason = StringArgumentType.getString(ctx, "reason");
                                    String warnedBy = ctx.getSource().getEntity() != null ?
                                        ctx.getSource().getEntity().getName().getString() : "Console";

                                    // join waits for warnPlayer's future to complete before
                                    // getWarnCount is called, which keeps the store and the read
                                    // in that order.
                                    SyncManager.warnPlayer(target.getStringUUID(), target.getName().getString(), reason, warnedBy).join();
                                    // The count is read once and captured in warnCount, so the
                                    // target message, the feedback supplier and the log line all
                                    // show the same number.
                                    int warnCount = SyncManager.getWarnCount(target.getStringUUID());

                                    // "/3" is fixed text in these messages; this command itself
                                    // takes no further action when the count reaches it.
                                    target.sendSystemMessage(Component.literal("§c[VelvoBex] You have been warned (" + warnCount + "/3): " + reason));
                                    ctx.getSource().sendSuccess(() -> Component.literal("§a[VelvoBex] " + target.getName().getString() + " has been warned (" + warnCount + "/3): " + reason), true);
                                    System.out.println("[VelvoBex] ✓ Warned " + target.getName().getString() + " (" + warnCount + "/3): " + reason + " by " + warnedBy);
                                    return 1;
                                })
                        )
                )
        );

        // /nexus_verify [code] - Show how to verify via Discord
        dispatcher.register(
            Commands.literal("nexus_verify")
                .executes(ctx -> {
                    // No requires here, so any source, the console included, reaches this; the
                    // helper decides the reply, and the command always returns 1.
                    handleVerifyNoArgs(ctx.getSource());
                    return 1;
                })
                .then(
                    Commands.argument("code", StringArgumentType.word())
                        .executes(ctx -> {
                            // The code argument is read but only forwarded, and
                            // handleVerifyWithCode does not use it.
                            handleVerifyWithCode(ctx.getSource(), StringArgumentType.getString(ctx, "code"));
                            return 1;
                        })
                )
        );
    }

    private static void handleVerifyNoArgs(CommandSourceStack source) {
        // The Discord check comes first, so while the bot is down even the console gets this reply
        // rather than the players-only one.
        if (!DiscordManager.isInitialized()) {
            source.sendFailure(Component.literal("§c[VelvoBex] Discord bot is not connected!"));
            return;
        }

        // instanceof is also false for a null entity, so the console and command blocks fall to
        // the else branch.
        if (source.getEntity() instanceof Player) {
            // false keeps this hint from being broadcast to operators.
            source.sendSuccess(() -> Component.literal("§6[VelvoBex] §fTo verify, join Discord and use §e/verify <code>"), false);
        } else {
            source.sendFailure(Component.literal("§c[VelvoBex] Only players can verify!"));
        }
    }

    /**
     * Sends the same failure whatever code is given; the caller still returns 1.
     */
    private static void handleVerifyWithCode(CommandSourceStack source, String code) {
        // Code verification only happens via Discord
        source.sendFailure(Component.literal("§c[VelvoBex] Verification is Discord-only! Use §e/verify §cor §e!verify §cin Discord"));
    }
}
