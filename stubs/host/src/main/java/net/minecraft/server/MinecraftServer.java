// Stand-in for Minecraft (the host game, not served here): only what the mod and the stand-in server call.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The server: one server thread, its players and operator list, and its commands. */
public class MinecraftServer {
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private volatile Thread serverThread;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        serverThread = new Thread(task, "Server thread");
        return serverThread;
    });

    public MinecraftServer(Path runDir) {
        this.playerList = new PlayerList(this, runDir);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** Runs the task now when called on the server thread, else queues it there. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tell(task);
        }
    }

    /** Queues the task on the server thread, after what is already queued. */
    public void tell(Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    public void halt() {
        executor.shutdown();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4, "Server", message -> System.out.println(message.getString()));
    }

    /** The operator level the ops list gives the profile's UUID; 0 when not listed. */
    public int getProfilePermissions(GameProfile profile) {
        String uuid = profile.getId().toString();
        return playerList.getOps().stream().filter(op -> op.uuid.equals(uuid)).mapToInt(op -> op.level).findFirst().orElse(0);
    }

    /** What a player's client shows, printed with the player's name. */
    public void show(ServerPlayer player, String text) {
        System.out.println("[" + player.getGameProfile().getName() + "] " + text);
    }
}
