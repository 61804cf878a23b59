package com.velvobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.velvobex.api.VelvoBexAPI;
import com.velvobex.database.MultiServerDatabaseManager;
import com.velvobex.sync.SyncManager;

import java.util.Optional;

import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModerationTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start("bot-token", "bot-token");
        TestServer.awaitBots();
    }

    private static String uuid(String name) {
        return PlayerList.offlineUUID(name).toString();
    }

    /** A player linked to the Discord user and made an operator. */
    private static void linkedOperator(String name, long discordId) throws InterruptedException {
        TestServer.joinLinked(name, discordId, name.toLowerCase());
        TestServer.run("op " + name);
    }

    private static void assertOnlineAfterLogin(String name) throws InterruptedException {
        TestServer.server.getPlayerList().placeNewPlayer(name);
        Console.await("server1 | Player joined: " + name);
        Thread.sleep(1500);
        assertNotNull(TestServer.server.getPlayerList().getPlayerByName(name), name + " is let in");
    }

    @Test
    void vanillaBanWithoutSlashIsInterceptedAndOpIsLogged() throws Exception {
        TestServer.run("ban Nobody griefing");
        Console.await("§a[VelvoBex] Intercepted /ban command. Redirecting to /Nexus_ban...");
        assertEquals(0, Console.count("Unknown command at position 0: ban"), "the vanilla command is cancelled");

        TestServer.run("op Opal");
        Console.await("[VelvoBex] ⚠ OP granted to: Opal by Console");
    }

    @Test
    void timedMuteEndsAfterItsDuration() throws Exception {
        TestServer.join("Mutey");
        TestServer.run("nexus_mute Mutey 2 spam");
        TestServer.eventually(() -> SyncManager.isMuted(uuid("Mutey")));
        Thread.sleep(3000);
        assertEquals(false, SyncManager.isMuted(uuid("Mutey")));
    }

    @Test
    void zeroSecondMuteIsPermanentAndUnmuteLiftsIt() throws Exception {
        TestServer.join("Quiet");
        TestServer.run("nexus_mute Quiet 0 spam");
        TestServer.eventually(() -> SyncManager.isMuted(uuid("Quiet")));
        TestServer.run("nexus_unmute Quiet");
        TestServer.eventually(() -> !SyncManager.isMuted(uuid("Quiet")));
    }

    @Test
    void tempbanDisconnectsAndIsStored() throws Exception {
        TestServer.join("Tempy");
        TestServer.run("Nexus_tempban Tempy 60 afk");
        Console.await("[Tempy] disconnected: §c[VelvoBex] You have been temporarily banned for 60s: afk");
        TestServer.eventually(() -> SyncManager.isBanned(uuid("Tempy")));
    }

    @Test
    void warnCountIncludesTheWarningJustGiven() throws Exception {
        TestServer.join("Warny");
        TestServer.run("nexus_warn Warny spam");
        Console.await("[Warny] §c[VelvoBex] You have been warned (1/3): spam");
        TestServer.run("nexus_warn Warny spam");
        Console.await("[Warny] §c[VelvoBex] You have been warned (2/3): spam");
    }

    @Test
    void unbanByNameLetsThePlayerBackInAndAnUnknownNameFails() throws Exception {
        TestServer.join("Banny");
        TestServer.run("Nexus_ban Banny griefing");
        TestServer.eventually(() -> SyncManager.isBanned(uuid("Banny")));

        TestServer.run("nexus_unban Banny");
        Console.await("§a[VelvoBex] Banny has been unbanned.");
        TestServer.eventually(() -> !SyncManager.isBanned(uuid("Banny")));
        assertOnlineAfterLogin("Banny");

        TestServer.run("nexus_unban Ghost");
        Console.await("§c[VelvoBex] Unknown player: Ghost");
    }

    @Test
    void discordBanFromALinkedOperatorBansAndANonOperatorIsRefused() throws Exception {
        linkedOperator("Opal", 601);
        TestServer.join("Target");
        TestServer.discord.say(601, "opal", "chat", "!ban Target griefing");
        Console.await("[#chat] VelvoBexBot: ✅ Player Target has been banned on server server1.");
        TestServer.eventually(() -> MultiServerDatabaseManager.isBanned("server1", uuid("Target")).join());

        TestServer.joinLinked("Pleb", 602, "pleb");
        TestServer.discord.say(602, "pleb", "chat", "!ban Opal revenge");
        Console.await("[#chat] VelvoBexBot: ❌ You don't have permission to use this command.");
    }

    @Test
    void discordUnbanLetsBackInAPlayerBannedInGame() throws Exception {
        linkedOperator("Umpire", 611);
        TestServer.join("Alex");
        TestServer.run("Nexus_ban Alex griefing");
        TestServer.eventually(() -> SyncManager.isBanned(uuid("Alex")));

        TestServer.discord.say(611, "umpire", "chat", "!unban Alex");
        Console.await("[#chat] VelvoBexBot: ✅ Player Alex unbanned on server server1");
        TestServer.eventually(() -> !SyncManager.isBanned(uuid("Alex")) && !MultiServerDatabaseManager.isBanned("server1", uuid("Alex")).join());
        assertOnlineAfterLogin("Alex");
    }

    @Test
    void discordMuteAndUnmuteEachAct() throws Exception {
        linkedOperator("Moderator", 621);
        TestServer.join("Chatter");
        TestServer.discord.say(621, "moderator", "chat", "!mute Chatter 1 spam");
        Console.await("[#chat] VelvoBexBot: 🔇 Player Chatter muted on server server1 for 1 min.");
        TestServer.eventually(() -> SyncManager.isMuted(uuid("Chatter")));
        NeoForge.EVENT_BUS.post(new ServerChatEvent(TestServer.server.getPlayerList().getPlayerByName("Chatter"), "spam"));
        Console.await("[Chatter] (action bar) §c[VelvoBex] You are muted");

        TestServer.discord.say(621, "moderator", "chat", "!unmute Chatter");
        Console.await("[#chat] VelvoBexBot: ✅ Player Chatter unmuted on server server1");
        TestServer.eventually(() -> !SyncManager.isMuted(uuid("Chatter")));
    }

    @Test
    void aLinkedPlayerKeepsTheLinkAcrossLogins() throws Exception {
        TestServer.joinLinked("Keeper", 631, "keeper");
        TestServer.leave("Keeper");
        TestServer.server.getPlayerList().placeNewPlayer("Keeper");
        TestServer.eventually(() -> Console.count("server1 | Player joined: Keeper") == 2);
        assertEquals(Optional.of("631"), VelvoBexAPI.getLinkedDiscordId(uuid("Keeper")));
    }

    @Test
    void joinsAndLeavesAreAnnouncedInTheChatChannel() throws Exception {
        TestServer.join("Walker");
        Console.await("[#chat] VelvoBexBot: 🟢 **Walker** joined the server");
        TestServer.leave("Walker");
        Console.await("[#chat] VelvoBexBot: 🔴 **Walker** left the server");
    }
}
