// Stand-in for Minecraft (the host game, not served here): only what the mod and the stand-in server call.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

public abstract class Entity {
    public abstract Component getName();
}
