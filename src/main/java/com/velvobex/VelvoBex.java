package com.velvobex;

import com.velvobex.events.ServerEventHandler;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

/**
 * VelvoBex - Minecraft-Discord Bridge
 * Main mod class
 */
@Mod("velvobex")
public class VelvoBex {

    public VelvoBex(IEventBus modEventBus) {

        // Register server event handlers
        NeoForge.EVENT_BUS.register(ServerEventHandler.class);
    }
    public static final String MOD_ID = "velvobex";
}
