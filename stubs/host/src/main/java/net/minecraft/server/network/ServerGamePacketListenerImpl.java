// Stand-in for Minecraft (the host game, not served here): only what the mod and the stand-in server call.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Shows the reason, then removes the player on the server thread, as a closed connection does. */
    public void disconnect(Component reason) {
        server.show(player, "disconnected: " + reason.getString());
        server.tell(() -> server.getPlayerList().remove(player));
    }
}
