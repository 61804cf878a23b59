// Stand-in for Minecraft (the host game, not served here): only what the mod and the stand-in server call.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Unlike Minecraft's CommandSourceStack, failures are passed on without red styling, and admin
 * broadcasts ignore the sendCommandFeedback game rule, which in Minecraft decides whether
 * operators see them.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel, String textName, Consumer<Component> output) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.output = output;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Entity getEntity() {
        return entity;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Shown to the source; with broadcastToAdmins, also to the other online operators. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        output.accept(text);
        if (broadcastToAdmins) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player != entity && server.getProfilePermissions(player.getGameProfile()) >= 2) {
                    player.sendSystemMessage(Component.literal("[" + textName + ": " + text.getString() + "]"));
                }
            }
        }
    }

    public void sendFailure(Component message) {
        output.accept(message);
    }
}
