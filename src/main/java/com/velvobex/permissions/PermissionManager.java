package com.velvobex.permissions;

import com.mojang.authlib.GameProfile;
import com.velvobex.discord.DiscordManager;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * The mod's permission nodes follow the gate its own commands use: a player holds them when the
 * running server lists them as an operator of level 2 or more, online or not. Nobody holds them
 * while no server runs.
 */
public class PermissionManager {

    public static boolean hasPermission(UUID uuid, String permission) {
        MinecraftServer server = DiscordManager.getMinecraftServer();
        return server != null && server.getProfilePermissions(new GameProfile(uuid, "")) >= 2;
    }
}
