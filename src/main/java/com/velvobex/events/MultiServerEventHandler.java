package com.velvobex.events;

import com.velvobex.config.ServerConfigManager;
import com.velvobex.database.MultiServerDatabaseManager;
import com.velvobex.discord.MultiServerDiscordManager;
import com.velvobex.i18n.I18n;
import com.velvobex.sync.MultiServerSyncManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Gestionnaire d'événements pour le mode multi-server (1 Bot = 1 Server)
 *
 * Ce handler est spécifique à la version MULTISERVER et gère :
 * - Les événements de démarrage/arrêt du serveur
 * - Les événements de connexion/déconnexion des joueurs
 * - L'initialisation du bot Discord dédié à ce serveur
 *
 * Différence avec ServerEventHandler (mode classique) :
 * - Charge la configuration par serveur
 * - Utilise MultiServerDatabaseManager au lieu de DatabaseManager
 * - Utilise MultiServerDiscordManager au lieu de DiscordManager
 * - Inclut le [server_id] dans les logs des joueurs
 */
@EventBusSubscriber(modid = "velvobex", bus = EventBusSubscriber.Bus.GAME)
public class MultiServerEventHandler {

    /**
     * Initialisation du serveur (après chargement des mondes)
     */
    @SubscribeEvent
    public static void onServerStart(ServerStartedEvent event) {
        // The banner prints before any step runs, so it appears even when initialization fails.
        System.out.println("[VelvoBex] ============================================");
        System.out.println("[VelvoBex] VelvoBex Multi-Server Mode");
        System.out.println("[VelvoBex] Version: 0.1.0");
        System.out.println("[VelvoBex] ============================================");

        // Any exception from the steps below is only logged. Server start goes on without a
        // rethrow.
        try {
            // 1. Charger la configuration du serveur
            ServerConfigManager.init();
            // The server id is read only after init has loaded this server's configuration.
            String serverId = ServerConfigManager.getServerId();
            System.out.println("[VelvoBex] Loaded configuration for server: " + serverId);

            // 2. Initialiser la base de données
            MultiServerDatabaseManager.init();

            // 3. Initialiser le bot Discord dédié à ce serveur
            MultiServerDiscordManager.init()
                .thenRun(() -> {
                    // This runs only when the bot future completes. The I18n step and the success
                    // message below do not wait for it, so "All systems initialized" can print
                    // before the bot is ready.
                    System.out.println("[VelvoBex] Discord bot initialization complete");
                });

            // 4. Initialiser I18n
            I18n.init();
            System.out.println("[VelvoBex] ✅ All systems initialized successfully!");
            System.out.println("[VelvoBex] ============================================");

        } catch (Exception e) {
            System.err.println("[VelvoBex] ❌ Initialization failed!");
            e.printStackTrace();
        }
    }

    /**
     * Arrêt du serveur
     */
    @SubscribeEvent
    public static void onServerStop(ServerStoppedEvent event) {
        // The Discord bot is closed before the database.
        System.out.println("[VelvoBex] Shutting down...");

        // Fermer le bot Discord de ce serveur
        MultiServerDiscordManager.shutdown();

        // Fermer la base de données
        MultiServerDatabaseManager.shutdown();

        System.out.println("[VelvoBex] Shutdown complete");
    }

    /**
     * Joueur se connecte
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled. Other entities are ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            String serverId = ServerConfigManager.getServerId();
            // The UUID comes from the game profile in its string form. It is the key for both the
            // insert and the ban lookup.
            String uuid = player.getGameProfile().getId().toString();
            String playerName = player.getGameProfile().getName();

            // Enregistrer le joueur dans la base de données, avec le lien Discord qu'il a déjà
            MultiServerDatabaseManager.getDiscordIdByUUID(serverId, uuid)
                .thenCompose(discordId -> MultiServerDatabaseManager.insertPlayer(serverId, uuid, playerName, discordId))
                .thenRun(() -> {
                    // This log only runs after the insert future completes normally.
                    System.out.println("[VelvoBex] " + serverId + " | Player joined: " +
                        playerName + " (" + uuid + ")");
                });
            MultiServerSyncManager.broadcastPlayerJoin(serverId, playerName);

            // Vérifier si le joueur est banni localement
            MultiServerDatabaseManager.isBanned(serverId, uuid)
                .thenAccept(isBanned -> {
                    // The ban check runs alongside the insert, not after it. A banned player may
                    // already be stored when the kick happens.
                    if (isBanned) {
                        player.connection.disconnect(Component.literal("You are banned from this server!"));
                        System.out.println("[VelvoBex] " + serverId + " | Banned player kicked: " + playerName);
                    }
                });

            // Vérifier la vérification (si activée)
            if (ServerConfigManager.isVerificationEnabled()) {
                if (ServerConfigManager.getConfig().verification.kickUnverified) {
                    // Aucune action : le joueur reste connecté
                }
            }
        }
    }

    /**
     * Joueur se déconnecte
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            String serverId = ServerConfigManager.getServerId();
            String playerName = player.getGameProfile().getName();

            // Logout changes no database state; the leave is announced in the chat channel.
            System.out.println("[VelvoBex] " + serverId + " | Player left: " + playerName);
            MultiServerSyncManager.broadcastPlayerLeave(serverId, playerName);
        }
    }
}
