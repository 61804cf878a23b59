// Stand-in for Minecraft (the host game, not served here): only what the mod and the stand-in server call.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    private final GameProfile gameProfile;

    protected Player(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public String getStringUUID() {
        return gameProfile.getId().toString();
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public Component getDisplayName() {
        return getName();
    }
}
