// Stand-in for the Minecraft dedicated server with NeoForge (the host, not served here): loads the
// mods in mods/, runs the server's lifecycle and takes console lines, one step a line.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Run from the server's folder, which holds mods/ and config/; ops.json is kept there. Console
 * lines: a command (with or without "/"), "join NAME", "leave NAME", "chat NAME TEXT" and
 * "as NAME COMMAND".
 */
public class Main {
    /**
     * Unlike Minecraft's Main, no world loads and no network opens: startup, each console line and
     * shutdown run as tasks queued in turn on the single server thread, and main waits on this
     * latch until stop counts it down.
     */
    private static final CountDownLatch STOPPED = new CountDownLatch(1);

    public static void main(String[] args) throws Exception {
        Path runDir = Path.of("");
        MinecraftServer server = new MinecraftServer(runDir);
        server.tell(() -> {
            try {
                start(server, ModLoader.findMods(runDir.resolve("mods")));
                System.out.println("Done! For help, type \"help\"");
            } catch (Exception e) {
                System.out.println("Server failed to start");
                e.printStackTrace();
                System.exit(1);
            }
        });

        Thread console = new Thread(() -> readConsole(server), "Server console handler");
        console.setDaemon(true);
        console.start();
        STOPPED.await();
        System.exit(0);
    }

    /**
     * The start of a dedicated server: its vanilla commands, the mods loaded, RegisterCommandsEvent,
     * ServerStartingEvent and ServerStartedEvent.
     */
    public static void start(MinecraftServer server, List<Path> mods) throws Exception {
        registerVanillaCommands(server.getCommands().getDispatcher());
        ModLoader.load(mods);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    private static void readConsole(MinecraftServer server) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String input = line.trim();
                if (!input.isEmpty()) {
                    server.tell(() -> handleConsoleLine(server, input));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the default branch matches what a real server console accepts; join, leave, chat and as
     * are extras here that add, remove or act for simulated players.
     */
    private static void handleConsoleLine(MinecraftServer server, String input) {
        String[] words = input.split(" ", 3);
        PlayerList players = server.getPlayerList();
        ServerPlayer player = words.length > 1 ? players.getPlayerByName(words[1]) : null;
        switch (words[0]) {
            case "join" -> {
                if (words.length < 2 || player != null) {
                    System.out.println(words.length < 2 ? "Usage: join <name>" : words[1] + " is already online");
                    return;
                }
                System.out.println(words[1] + " joined the game");
                players.placeNewPlayer(words[1]);
            }
            case "leave", "chat", "as" -> {
                if (player == null) {
                    System.out.println(words.length < 2 ? "Usage: " + words[0] + " <name> ..." : "No player online named " + words[1]);
                } else if (words[0].equals("leave")) {
                    System.out.println(words[1] + " left the game");
                    players.remove(player);
                } else if (words.length < 3) {
                    System.out.println("Usage: " + words[0] + " <name> <" + (words[0].equals("chat") ? "text" : "command") + ">");
                } else if (words[0].equals("chat")) {
                    chat(server, player, words[2]);
                } else {
                    server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), words[2]);
                }
            }
            default -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), input);
        }
    }

    private static void chat(MinecraftServer server, ServerPlayer player, String text) {
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text));
        if (!event.isCanceled()) {
            String line = "<" + player.getGameProfile().getName() + "> " + text;
            System.out.println(line);
            server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(Component.literal(line)));
        }
    }

    /** The few vanilla commands the mod's jobs touch: op, deop, kick and stop. */
    private static void registerVanillaCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("op").requires(source -> source.hasPermission(3))
            .then(Commands.argument("targets", StringArgumentType.word()).executes(ctx -> {
                String name = StringArgumentType.getString(ctx, "targets");
                // Minecraft gives the level set by the server's op-permission-level setting and
                // looks up the profile; here the level is always 4 and the UUID is always the
                // offline-mode one for the typed name.
                ctx.getSource().getServer().getPlayerList().op(new GameProfile(PlayerList.offlineUUID(name), name), 4);
                ctx.getSource().sendSuccess(() -> Component.literal("Made " + name + " a server operator"), true);
                return 1;
            })));
        dispatcher.register(Commands.literal("deop").requires(source -> source.hasPermission(3))
            .then(Commands.argument("targets", StringArgumentType.word()).executes(ctx -> {
                String name = StringArgumentType.getString(ctx, "targets");
                ctx.getSource().getServer().getPlayerList().deop(new GameProfile(PlayerList.offlineUUID(name), name));
                ctx.getSource().sendSuccess(() -> Component.literal("Made " + name + " no longer a server operator"), true);
                return 1;
            })));
        dispatcher.register(Commands.literal("kick").requires(source -> source.hasPermission(3))
            .then(Commands.argument("targets", EntityArgument.player())
                .executes(ctx -> kick(ctx.getSource(), EntityArgument.getPlayer(ctx, "targets"), "Kicked by an operator"))
                .then(Commands.argument("reason", StringArgumentType.greedyString())
                    .executes(ctx -> kick(ctx.getSource(), EntityArgument.getPlayer(ctx, "targets"), StringArgumentType.getString(ctx, "reason"))))));
        dispatcher.register(Commands.literal("stop").requires(source -> source.hasPermission(4)).executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            stop(ctx.getSource().getServer());
            return 1;
        }));
    }

    private static int kick(CommandSourceStack source, ServerPlayer target, String reason) {
        target.connection.disconnect(Component.literal(reason));
        source.sendSuccess(() -> Component.literal("Kicked " + target.getGameProfile().getName() + ": " + reason), true);
        return 1;
    }

    /** As a dedicated server stops: ServerStoppingEvent, every player removed, ServerStoppedEvent. */
    private static void stop(MinecraftServer server) {
        // Unlike Minecraft, no world or player data is saved between the stopping and stopped
        // events.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            server.getPlayerList().remove(player);
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        server.halt();
        STOPPED.countDown();
    }
}
