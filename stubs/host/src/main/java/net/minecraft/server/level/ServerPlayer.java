// Stand-in for Minecraft (the host game, not served here): only what the mod and the stand-in server call.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        super(profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    /** What the player's client shows goes to the server's output, with the player's name. */
    public void sendSystemMessage(Component message) {
        server.show(this, message.getString());
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        server.show(this, (actionBar ? "(action bar) " : "") + message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, server.getProfilePermissions(getGameProfile()), getGameProfile().getName(), this::sendSystemMessage);
    }
}
