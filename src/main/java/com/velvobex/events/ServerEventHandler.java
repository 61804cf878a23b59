/*
 * Wires server lifecycle and player events to the mod's managers: startup loads configuration,
 * then the database, starts Discord asynchronously, and loads I18n, while shutdown detaches the
 * server and closes Discord before the database. Chat events are handed unchanged to
 * ChatEventHandler, which does the Discord relay and the mute and warning filtering. On login the
 * handler runs the verification, ban, mute and warning checks and then upserts the player row.
 * When unverified players are to be kicked, a daemon thread for that UUID waits ten seconds and
 * disconnects the player unless they have verified. The shared map of pending kick threads links
 * login to logout, which interrupts any thread still waiting for that player.
 */
package com.velvobex.events;

import com.velvobex.commands.CommandManager;
import com.velvobex.config.ConfigManager;
import com.velvobex.database.DatabaseManager;
import com.velvobex.discord.DiscordManager;
import com.velvobex.i18n.I18n;
import com.velvobex.sync.SyncManager;
import com.velvobex.verification.VerificationManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Gestionnaire d'événements du serveur Minecraft
 */
public class ServerEventHandler {

    // Threads de kick en attente pour chaque joueur
    private static final Map<String, Thread> PENDING_KICK_THREADS = new ConcurrentHashMap<>();

    /**
     * Quand le serveur démarre
     */
    @SubscribeEvent
    public static void onServerStart(ServerStartingEvent event) {
        System.out.println("[VelvoBex] Server starting - initializing mod...");

        // Configuration is loaded first because later code reads ConfigManager.getConfig(),
        // including the verification settings and serverId used at login.
        try {
            // Initialiser la configuration
            ConfigManager.init();
            System.out.println("[VelvoBex] Configuration initialized!");

            // Initialiser la base de données
            DatabaseManager.init();
            System.out.println("[VelvoBex] Database initialized!");

            // Lier le serveur MC au DiscordManager
            DiscordManager.setMinecraftServer(event.getServer());

            // Initialiser Discord de manière asynchrone (non-bloquant)
            DiscordManager.init()
                .thenRun(() -> System.out.println("[VelvoBex] Discord initialized!"))
                .exceptionally(e -> {
                    // Discord failures arrive here on another thread after this method has
                    // returned, so they never reach the catch block below and are only logged;
                    // returning null completes the chain normally.
                    System.err.println("[VelvoBex] ✗ Failed to initialize Discord: " + e.getMessage());
                    e.printStackTrace();
                    return null;
                });

            // Initialiser I18n
            I18n.init();
            System.out.println("[VelvoBex] I18n initialized!");

            // This line only means the synchronous steps finished; the Discord connection may
            // still be in progress.
            System.out.println("[VelvoBex] ✓ Mod initialized successfully!");
        } catch (Exception e) {
            System.err.println("[VelvoBex] ✗ CRITICAL: Failed to initialize mod: " + e.getMessage());
            e.printStackTrace();
            // Rethrowing with the cause attached sends the failure back to the event bus caller
            // instead of only logging it.
            throw new RuntimeException("VelvoBex initialization failed", e);
        }
    }

    /**
     * Quand les commandes sont enregistrées
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandManager.register(event.getDispatcher());
        // The command names in this message are fixed text and do not come from the dispatcher, so
        // they must be edited by hand when commands change.
        System.out.println("[VelvoBex] Commands registered (Nexus_ban, Nexus_tempban, Nexus_mute, Nexus_warn, Nexus_unmute, Nexus_unban, Nexus_verify)");
    }

    /**
     * Quand le serveur s'arrête
     */
    @SubscribeEvent
    public static void onServerStop(ServerStoppingEvent event) {
        System.out.println("[VelvoBex] Server stopping - cleaning up...");

        // The server reference is cleared before anything closes, and shutdown runs in the reverse
        // of the start order: Discord, then the database.
        DiscordManager.setMinecraftServer(null);
        DiscordManager.shutdown();
        DatabaseManager.shutdown();

        System.out.println("[VelvoBex] Cleanup complete");
    }

    /**
     * Quand un joueur envoie un message dans le chat Minecraft
     * Synchronisation MC → Discord (y compris pour les événements annulés)
     */
    @SubscribeEvent(receiveCanceled = true)
    public static void onPlayerChat(ServerChatEvent event) {
        // Because receiveCanceled is true, this runs even after another listener has cancelled the
        // chat, so cancelled messages are still relayed; the log records whether the event was
        // cancelled.
        System.out.println("[VelvoBex] >>> ServerChatEvent reçu ! cancelled=" + event.isCanceled());
        ServerPlayer player = event.getPlayer();
        // getRawText is the text as the player typed it, without the decorated chat component.
        String message = event.getRawText();

        ChatEventHandler.broadcastChatToDiscord(player, message);
    }

    /**
     * Quand un joueur se connecte
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer instances have the connection and UUID used below; any other entity is
        // ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Vérifier si la base de données est initialisée
            if (!DatabaseManager.isInitialized()) {
                System.err.println("[VelvoBex] ✗ Database not initialized! Player login aborted.");
                // The player is disconnected rather than allowed in, because the ban, mute and
                // warning checks and the upsert all go through the database.
                player.connection.disconnect(Component.literal("§c[VelvoBex] Server not ready. Please try again."));
                return;
            }

            String uuid = player.getStringUUID();
            String name = player.getName().getString();

            try {
                // Vérifier si la vérification est nécessaire
                if (ConfigManager.getConfig().verification.enabled) {
                    // If verification is disabled or the player is already verified, no code is
                    // requested and no kick thread is created for this login.
                    if (!VerificationManager.isVerified(uuid)) {
                        // Générer un code de vérification pour ce joueur
                        VerificationManager.generateVerificationCodeForMinecraft(uuid, name).thenAccept(code -> {
                            // A null code means none was issued; the else branch treats that as
                            // already verified, so nothing is shown and no kick is scheduled.
                            if (code != null) {
                                // Afficher le code de vérification dans le jeu avec une belle mise en forme
                                player.displayClientMessage(Component.literal("\u00a7c\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"), false);
                                player.displayClientMessage(Component.literal("§6§l[VelvoBex Verification]"), false);
                                player.displayClientMessage(Component.literal("§f"), false);
                                player.displayClientMessage(Component.literal("§fYour verification code (valid 5 min):"), false);
                                // The code gets its own bold line and appears again in the /verify
                                // instruction below, framed by the identical lines shown first and
                                // last.
                                player.displayClientMessage(Component.literal("§e§l" + code), false);
                                player.displayClientMessage(Component.literal("§f"), false);
                                player.displayClientMessage(Component.literal("§7Go to Discord and type: §e/verify " + code), false);
                                player.displayClientMessage(Component.literal("\u00a7c\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"), false);

                                System.out.println("[VelvoBex] Displayed verification code to " + name);

                                // Gérer le kick si activé
                                if (ConfigManager.getConfig().verification.kickUnverifiedPlayers) {
                                    // Avertir le joueur
                                    player.sendSystemMessage(Component.literal("§eYou will be kicked in 10 seconds if you don't verify. Check the message above!"));

                                    // Interrompre le thread existant si présent
                                    Thread existing = PENDING_KICK_THREADS.remove(uuid);
                                    // Removing before interrupting keeps at most one pending kick
                                    // per UUID; if the player logs in again within ten seconds,
                                    // the old thread is stopped, so the countdown restarts from
                                    // the latest login.
                                    if (existing != null) {
                                        System.out.println("[VelvoBex] Cancelling existing kick thread for " + name);
                                        existing.interrupt();
                                    }

                                    // Créer le nouveau thread de kick
                                    Thread kickThread = new Thread(() -> {
                                        // An interrupt during the sleep, from logout or a newer
                                        // login, ends the thread without a kick; the catch only
                                        // restores the interrupt flag.
                                        try {
                                            // A fixed 10000 ms delay, which matches the "10
                                            // seconds" in the warning sent to the player.
                                            Thread.sleep(10000); // 10 secondes

                                            System.out.println("[VelvoBex] Kick thread woke up for " + uuid + " (thread id: " + Thread.currentThread().threadId() + ")");

                                            // Vérifier si toujours non vérifié
                                            boolean notVerified = !VerificationManager.isVerified(uuid);
                                            // A kick needs both checks to fail, so a player who
                                            // verified during the wait or is flagged as recently
                                            // verified stays connected.
                                            boolean notRecentlyVerified = !VerificationManager.wasRecentlyVerified(uuid);

                                            if (notVerified && notRecentlyVerified) {
                                                // Kicker le joueur non vérifié
                                                PENDING_KICK_THREADS.remove(uuid);
                                                // The map entry is removed before the disconnect, so
                                                // the logout that follows finds no thread and only
                                                // logs that none was found.
                                                player.connection.disconnect(Component.literal("§c[VelvoBex] Verification required! Use the code shown to verify on Discord."));
                                            } else {
                                                // Vérifié ou récemment vérifié, ne pas kicker
                                                PENDING_KICK_THREADS.remove(uuid);
                                            }
                                        } catch (InterruptedException e) {
                                            // Thread interrompu (déconnexion ou nouveau thread de kick)
                                            Thread.currentThread().interrupt();
                                        }
                                    });
                                    // As a daemon thread, a pending kick never keeps the JVM
                                    // running during shutdown.
                                    kickThread.setDaemon(true);
                                    // The thread is registered before start(), so a logout that
                                    // comes right away can still find it and interrupt it.
                                    PENDING_KICK_THREADS.put(uuid, kickThread);
                                    System.out.println("[VelvoBex] Kick thread started for " + name + " (thread id: " + kickThread.threadId() + ")");
                                    kickThread.start();
                                }
                            } else {
                                // Aucun code généré : joueur déjà vérifié
                                System.out.println("[VelvoBex] Player " + name + " (" + uuid + ") is already verified");
                            }
                        });
                        // Les checks ban/mute continuent sans attendre le code
                    }
                }

                // Vérifier si le joueur est banni
                if (SyncManager.isBanned(uuid)) {
                    // A kick thread started above may still be waiting; the logout that follows
                    // this disconnect interrupts it.
                    player.connection.disconnect(Component.literal("§c[VelvoBex] You are banned from this server"));
                    System.out.println("[VelvoBex] ✗ Banned player " + name + " (" + uuid + ") attempted to join");
                    // Returning here skips the mute and warning messages and the upsert, so a
                    // banned player's row is never refreshed.
                    return;
                }

                // Vérifier si le joueur est muted
                if (SyncManager.isMuted(uuid)) {
                    player.sendSystemMessage(Component.literal("§c[VelvoBex] ⚠ You are currently muted"));
                    System.out.println("[VelvoBex] ⚠ Muted player " + name + " (" + uuid + ") logged in");
                }

                // Vérifier si le joueur a des avertissements
                int warnCount = SyncManager.getWarnCount(uuid);
                // With zero warnings nothing is shown; unlike chat, login never blocks at three
                // warnings and only reports the count.
                if (warnCount > 0) {
                    player.sendSystemMessage(Component.literal("§c[VelvoBex] ⚠ You have " + warnCount + " warning(s)"));
                    System.out.println("[VelvoBex] ⚠ Player " + name + " (" + uuid + ") has " + warnCount + " warning(s)");
                }

                // Enregistrer le joueur dans la base de données (upsert)
                DatabaseManager.execute(
                    "INSERT INTO players (server_id, uuid, minecraft_name) VALUES (?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE minecraft_name = VALUES(minecraft_name), updated_at = NOW()",
                    ConfigManager.getConfig().serverId, uuid, name
                );

                // This runs only if the player is not banned and the upsert call returned without
                // throwing.
                System.out.println("[VelvoBex] ✓ Player " + name + " (" + uuid + ") logged in");
            } catch (Exception e) {
                // Exceptions from the checks or the upsert end up here and the player is
                // disconnected; errors inside the asynchronous verification callback never reach
                // this catch.
                System.err.println("[VelvoBex] ✗ Error during player login for " + player.getName().getString() + ": " + e.getMessage());
                e.printStackTrace();
                // Déconnecter le joueur pour éviter un état incohérent
                player.connection.disconnect(Component.literal("§c[VelvoBex] An error occurred. Please try again."));
            }
        }
    }

    /**
     * Quand un joueur se déconnecte du serveur
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            String uuid = player.getStringUUID();
            String name = player.getName().getString();

            // Interrompre le thread de kick s'il existe
            Thread kickThread = PENDING_KICK_THREADS.remove(uuid);
            // A missing entry is normal when no kick was scheduled for this login or the thread
            // already finished and removed itself.
            if (kickThread != null) {
                System.out.println("[VelvoBex] Interrupting kick thread for " + name);
                kickThread.interrupt();
            } else {
                System.out.println("[VelvoBex] No kick thread found for " + name + " (already removed or never created)");
            }

            System.out.println("[VelvoBex] Player " + name + " (" + uuid + ") logged out");
        }
    }
}
