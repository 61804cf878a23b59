/*
 * Listens to every command event on the game event bus. By matching the start of the raw input
 * text, it cancels the native ban, unban, mute and unmute commands and lets op, deop and kick run.
 * onCommandEvent picks at most one handler per command. The four blocking branches cancel first,
 * then send the sender a status or usage message and print a console line. The three pass-through
 * branches only print a console line before the native command executes. No state is kept: each
 * handler reads only the source and the input string it is given.
 */
package com.velvobex.commands;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.CommandEvent;

/**
 * Intercepts native Minecraft commands (/ban, /mute, etc.)
 * and cancels them, or logs op/deop/kick commands
 */
@EventBusSubscriber(modid = "velvobex")
public class CommandInterceptor {

    @SubscribeEvent
    public static void onCommandEvent(CommandEvent event) {
        // The source is read from the parse results rather than from an execution, so it is
        // available even though a cancelled native command never runs.
        CommandSourceStack source = event.getParseResults().getContext().getSource();
        // Matching is on the raw input with a trailing space after the keyword, so a bare keyword
        // with no arguments is left alone. The input reaches this event without its leading
        // slash; one is put back so that "ban Steve" and "/ban Steve" both match.
        String commandInput = event.getParseResults().getReader().getString().replaceFirst("^/?", "/");

        // Intercept native ban commands
        if (commandInput.startsWith("/ban ")) {
            // Cancelling happens before the handler's permission check, so a sender below level 2
            // cannot run the native /ban either; they only get the failure message.
            event.setCanceled(true);
            handleBanInterception(source, commandInput);
            // Returning keeps a ban input from reaching the later prefix tests; the prefixes do
            // not overlap, since "/unban " does not start with "/ban " and "/unmute " does not
            // start with "/mute ".
            return;
        }

        // Intercept native unban commands
        if (commandInput.startsWith("/unban ")) {
            event.setCanceled(true);
            handleUnbanInterception(source, commandInput);
            return;
        }

        // Intercept native mute commands
        if (commandInput.startsWith("/mute ")) {
            event.setCanceled(true);
            handleMuteInterception(source, commandInput);
            return;
        }

        // Intercept native unmute commands
        if (commandInput.startsWith("/unmute ")) {
            event.setCanceled(true);
            handleUnmuteInterception(source, commandInput);
            return;
        }

        // Log op/deop/kick commands (allow to continue but log them)
        if (commandInput.startsWith("/op ")) {
            // No setCanceled here: the log line is printed before the native /op runs, so it
            // appears even if the native command then rejects the sender.
            handleOpInterception(source, commandInput);
            return;
        }

        if (commandInput.startsWith("/deop ")) {
            handleDeopInterception(source, commandInput);
            return;
        }

        if (commandInput.startsWith("/kick ")) {
            // Last branch, so no return is needed; any other command falls out of the method
            // untouched and runs normally.
            handleKickInterception(source, commandInput);
        }
    }

    private static void handleBanInterception(CommandSourceStack source, String commandInput) {
        if (!source.hasPermission(2)) { // Level 2 or higher required (OPs have 4, but we check >= 2)
            source.sendFailure(Component.literal("§c[VelvoBex] You don't have permission to use this command"));
            return;
        }

        // Parse: /ban <player> [reason]
        String[] parts = commandInput.substring("/ban ".length()).trim().split(" ", 2);
        if (parts.length == 0) {
            source.sendFailure(Component.literal("§c[VelvoBex] Usage: /ban <player> [reason]"));
            return;
        }

        // The split limit of 2 keeps spaces in the reason: "/ban Steve griefing the spawn" gives
        // playerName "Steve" and reason "griefing the spawn".
        String playerName = parts[0];
        String reason = parts.length > 1 ? parts[1] : "Banned by operator";
        // getEntity is null when the command comes from the server console or another non-entity
        // source, and that sender is logged as "Console".
        String bannedBy = source.getEntity() != null ? source.getEntity().getName().getString() : "Console";

        // The true flag also broadcasts this feedback to other operators; the message only reports
        // the interception, and this method itself records no ban and dispatches nothing.
        source.sendSuccess(() -> Component.literal("§a[VelvoBex] Intercepted /ban command. Redirecting to /Nexus_ban..."), true);

        System.out.println("[VelvoBex] ℹ Intercepted native /ban command: " + playerName + " - Reason: " + reason + " - By: " + bannedBy);
    }

    private static void handleUnbanInterception(CommandSourceStack source, String commandInput) {
        if (!source.hasPermission(2)) {
            source.sendFailure(Component.literal("§c[VelvoBex] You don't have permission to use this command"));
            return;
        }

        // Everything after the keyword is taken as the name, so "/unban Steve extra" yields "Steve
        // extra".
        String playerName = commandInput.substring("/unban ".length()).trim();
        // Input that is the keyword followed only by spaces still matches the prefix with its
        // space, then trims to empty and lands here.
        if (playerName.isEmpty()) {
            source.sendFailure(Component.literal("§c[VelvoBex] Usage: /unban <player>"));
            return;
        }

        source.sendSuccess(() -> Component.literal("§a[VelvoBex] Intercepted /unban command. Redirecting to /Nexus_unban..."), true);

        System.out.println("[VelvoBex] ℹ Intercepted native /unban command: " + playerName);
    }

    private static void handleMuteInterception(CommandSourceStack source, String commandInput) {
        if (!source.hasPermission(2)) {
            source.sendFailure(Component.literal("§c[VelvoBex] You don't have permission to use this command"));
            return;
        }

        // Parse: /mute <player> [reason]
        String[] parts = commandInput.substring("/mute ".length()).trim().split(" ", 2);
        if (parts.length == 0) {
            source.sendFailure(Component.literal("§c[VelvoBex] Usage: /mute <player> [reason]"));
            return;
        }

        String playerName = parts[0];
        // Same split as the ban handler; with no second word the reason defaults to "Muted by
        // operator".
        String reason = parts.length > 1 ? parts[1] : "Muted by operator";
        String mutedBy = source.getEntity() != null ? source.getEntity().getName().getString() : "Console";

        source.sendSuccess(() -> Component.literal("§a[VelvoBex] Intercepted /mute command. Redirecting to /Nexus_mute..."), true);

        System.out.println("[VelvoBex] ℹ Intercepted native /mute command: " + playerName + " - Reason: " + reason + " - By: " + mutedBy);
    }

    private static void handleUnmuteInterception(CommandSourceStack source, String commandInput) {
        if (!source.hasPermission(2)) {
            source.sendFailure(Component.literal("§c[VelvoBex] You don't have permission to use this command"));
            return;
        }

        String playerName = commandInput.substring("/unmute ".length()).trim();
        if (playerName.isEmpty()) {
            source.sendFailure(Component.literal("§c[VelvoBex] Usage: /unmute <player>"));
            return;
        }

        source.sendSuccess(() -> Component.literal("§a[VelvoBex] Intercepted /unmute command. Redirecting to /Nexus_unmute..."), true);

        System.out.println("[VelvoBex] ℹ Intercepted native /unmute command: " + playerName);
    }

    private static void handleOpInterception(CommandSourceStack source, String commandInput) {
        // Op/deop commands are always allowed but logged
        String playerName = commandInput.substring("/op ".length()).trim();
        // The sender's name uses the same null-entity fallback to "Console" as the blocking
        // handlers.
        System.out.println("[VelvoBex] ⚠ OP granted to: " + playerName + " by " + (source.getEntity() != null ? source.getEntity().getName().getString() : "Console"));
    }

    private static void handleDeopInterception(CommandSourceStack source, String commandInput) {
        String playerName = commandInput.substring("/deop ".length()).trim();
        System.out.println("[VelvoBex] ⚠ OP revoked from: " + playerName + " by " + (source.getEntity() != null ? source.getEntity().getName().getString() : "Console"));
    }

    private static void handleKickInterception(CommandSourceStack source, String commandInput) {
        // Kick can be logged but not blocked
        String[] parts = commandInput.substring("/kick ".length()).trim().split(" ", 2);
        if (parts.length > 0) {
            String playerName = parts[0];
            // This default appears only in the log line; the native /kick still runs and reads its
            // own arguments.
            String reason = parts.length > 1 ? parts[1] : "Kicked by operator";
            System.out.println("[VelvoBex] ℹ Player kicked: " + playerName + " - Reason: " + reason + " - By: " + (source.getEntity() != null ? source.getEntity().getName().getString() : "Console"));
        }
    }
}
