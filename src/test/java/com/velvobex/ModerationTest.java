/*
 * Drives the mod's moderation commands from the console and from Discord messages against one
 * shared server. Effects are checked through printed lines and through SyncManager and the
 * multi-server database. Timed effects are checked by waiting past their duration. The unban tests
 * end by logging the player in again, to show the ban no longer keeps them out. The server,
 * database and Discord stub live for the whole class, so every test uses its own player names and
 * Discord ids.
 */
package com.velvobex;

import static com.velvobex.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.velvobex.api.VelvoBexAPI;
import com.velvobex.database.MultiServerDatabaseManager;
import com.velvobex.sync.SyncManager;

import java.util.Optional;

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

    /** A player linked to the Discord user and made an operator. */
    private static void linkedOperator(String name, long discordId) throws InterruptedException {
        // The link comes first and op second. PermissionManager grants the mod's nodes only to an
        // operator of level 2 or more, which is what the Discord-side commands need.
        TestServer.joinLinked(name, discordId, name.toLowerCase());
        TestServer.run("op " + name);
    }

    private static void assertOnlineAfterLogin(String name) throws InterruptedException {
        int mark = Console.mark();
        // Calls placeNewPlayer directly, because join would also wait for a verification code
        // line.
        TestServer.server.getPlayerList().placeNewPlayer(name);
        Console.await(mark, "server1 | Player joined: " + name);
        // The join line alone does not prove the player stayed, so this pause leaves time for a
        // later disconnect before the player list is checked.
        Thread.sleep(1500);
        assertNotNull(TestServer.server.getPlayerList().getPlayerByName(name), name + " is let in");
    }

    @Test
    void vanillaBanWithoutSlashIsInterceptedAndOpIsLogged() throws Exception {
        int mark = Console.mark();
        // The command has no slash, as typed at the console. The mod must catch it, and the
        // vanilla ban must not also report an unknown command.
        TestServer.run("ban Nobody griefing");
        Console.await(mark, "§a[VelvoBex] Intercepted /ban command. Redirecting to /Nexus_ban...");
        assertEquals(0, Console.count(mark, "Unknown command at position 0: ban"), "the vanilla command is cancelled");

        mark = Console.mark();
        // op works by name on a player who never joined, and the log line names Console as the
        // granter.
        TestServer.run("op Opal");
        Console.await(mark, "[VelvoBex] ⚠ OP granted to: Opal by Console");
    }

    @Test
    void timedMuteEndsAfterItsDuration() throws Exception {
        TestServer.join("Mutey");
        // eventually first waits until the 2-second mute is in force. The 3-second sleep then
        // covers the duration with one second of margin.
        TestServer.run("nexus_mute Mutey 2 spam");
        TestServer.eventually(() -> SyncManager.isMuted(uuid("Mutey")));
        Thread.sleep(3000);
        assertEquals(false, SyncManager.isMuted(uuid("Mutey")));
    }

    @Test
    void zeroSecondMuteIsPermanentAndUnmuteLiftsIt() throws Exception {
        TestServer.join("Quiet");
        // A duration of 0 means a permanent mute, so only the unmute can lift it.
        TestServer.run("nexus_mute Quiet 0 spam");
        TestServer.eventually(() -> SyncManager.isMuted(uuid("Quiet")));
        TestServer.run("nexus_unmute Quiet");
        TestServer.eventually(() -> !SyncManager.isMuted(uuid("Quiet")));
    }

    @Test
    void tempbanDisconnectsAndEndsAfterItsDuration() throws Exception {
        TestServer.join("Tempy");
        int mark = Console.mark();
        // The kick message carries the 3-second duration and reason. The ban then has to appear in
        // SyncManager and lift by itself within eventually's ten seconds.
        TestServer.run("Nexus_tempban Tempy 3 afk");
        Console.await(mark, "[Tempy] disconnected: §c[VelvoBex] You have been temporarily banned for 3s: afk");
        TestServer.eventually(() -> SyncManager.isBanned(uuid("Tempy")));
        TestServer.eventually(() -> !SyncManager.isBanned(uuid("Tempy")));
        assertOnlineAfterLogin("Tempy");
    }

    @Test
    void warnCountIncludesTheWarningJustGiven() throws Exception {
        TestServer.join("Warny");
        int mark = Console.mark();
        // The shown count includes the warning just given: the first reads 1/3, and the second
        // reads 2/3.
        TestServer.run("nexus_warn Warny spam");
        Console.await(mark, "[Warny] §c[VelvoBex] You have been warned (1/3): spam");
        mark = Console.mark();
        TestServer.run("nexus_warn Warny spam");
        Console.await(mark, "[Warny] §c[VelvoBex] You have been warned (2/3): spam");
    }

    @Test
    void unbanByNameLetsThePlayerBackInAndAnUnknownNameFails() throws Exception {
        TestServer.join("Banny");
        // The capital N matches the command name that the intercept message redirects to.
        TestServer.run("Nexus_ban Banny griefing");
        TestServer.eventually(() -> SyncManager.isBanned(uuid("Banny")));

        int mark = Console.mark();
        TestServer.run("nexus_unban Banny");
        Console.await(mark, "§a[VelvoBex] Banny has been unbanned.");
        TestServer.eventually(() -> !SyncManager.isBanned(uuid("Banny")));
        assertOnlineAfterLogin("Banny");

        mark = Console.mark();
        // A name that never joined cannot be resolved, so the unban fails with an unknown-player
        // error.
        TestServer.run("nexus_unban Ghost");
        Console.await(mark, "§c[VelvoBex] Unknown player: Ghost");
    }

    @Test
    void discordBanFromALinkedOperatorBansAndANonOperatorIsRefused() throws Exception {
        linkedOperator("Opal", 601);
        TestServer.join("Target");
        int mark = Console.mark();
        // User 601 is linked to an operator, so !ban is allowed. The result is read from the
        // multi-server database by server id.
        TestServer.discord.say(601, "opal", "chat", "!ban Target griefing");
        Console.await(mark, "[#chat] VelvoBexBot: ✅ Player Target has been banned on server server1.");
        TestServer.eventually(() -> MultiServerDatabaseManager.isBanned("server1", uuid("Target")).join());

        TestServer.joinLinked("Pleb", 602, "pleb");
        mark = Console.mark();
        // User 602 is linked but not an operator, so the command is refused whatever its target.
        TestServer.discord.say(602, "pleb", "chat", "!ban Opal revenge");
        Console.await(mark, "[#chat] VelvoBexBot: ❌ You don't have permission to use this command.");
    }

    @Test
    void discordUnbanLetsBackInAPlayerBannedInGame() throws Exception {
        linkedOperator("Umpire", 611);
        TestServer.join("Alex");
        TestServer.run("Nexus_ban Alex griefing");
        TestServer.eventually(() -> SyncManager.isBanned(uuid("Alex")));

        int mark = Console.mark();
        TestServer.discord.say(611, "umpire", "chat", "!unban Alex");
        Console.await(mark, "[#chat] VelvoBexBot: ✅ Player Alex unbanned on server server1");
        // The condition needs both the in-memory sync state and the database ban to be cleared
        // before the new login.
        TestServer.eventually(() -> !SyncManager.isBanned(uuid("Alex")) && !MultiServerDatabaseManager.isBanned("server1", uuid("Alex")).join());
        assertOnlineAfterLogin("Alex");
    }

    @Test
    void discordUnbanLetsBackInAPlayerBannedFromDiscord() throws Exception {
        linkedOperator("Judge", 641);
        TestServer.join("Rowdy");
        TestServer.discord.say(641, "judge", "chat", "!ban Rowdy griefing");
        TestServer.eventually(() -> MultiServerDatabaseManager.isBanned("server1", uuid("Rowdy")).join());

        int mark = Console.mark();
        TestServer.discord.say(641, "judge", "chat", "!unban Rowdy");
        Console.await(mark, "[#chat] VelvoBexBot: ✅ Player Rowdy unbanned on server server1");
        TestServer.eventually(() -> !SyncManager.isBanned(uuid("Rowdy")) && !MultiServerDatabaseManager.isBanned("server1", uuid("Rowdy")).join());
        TestServer.leave("Rowdy");
        assertOnlineAfterLogin("Rowdy");
    }

    @Test
    void discordMuteAndUnmuteEachAct() throws Exception {
        linkedOperator("Moderator", 621);
        TestServer.join("Chatter");
        int mark = Console.mark();
        // Here the 1 is read as minutes, as the bot reply shows, while the console tests pass
        // seconds.
        TestServer.discord.say(621, "moderator", "chat", "!mute Chatter 1 spam");
        Console.await(mark, "[#chat] VelvoBexBot: 🔇 Player Chatter muted on server server1 for 1 min.");
        TestServer.eventually(() -> SyncManager.isMuted(uuid("Chatter")));
        mark = Console.mark();
        // A chat event from the muted player must be answered with an action-bar notice instead of
        // being relayed.
        NeoForge.EVENT_BUS.post(new ServerChatEvent(TestServer.server.getPlayerList().getPlayerByName("Chatter"), "spam"));
        Console.await(mark, "[Chatter] (action bar) §c[VelvoBex] You are muted");

        mark = Console.mark();
        TestServer.discord.say(621, "moderator", "chat", "!unmute Chatter");
        Console.await(mark, "[#chat] VelvoBexBot: ✅ Player Chatter unmuted on server server1");
        TestServer.eventually(() -> !SyncManager.isMuted(uuid("Chatter")));
    }

    @Test
    void aLinkedPlayerKeepsTheLinkAcrossLogins() throws Exception {
        int mark = Console.mark();
        TestServer.joinLinked("Keeper", 631, "keeper");
        Console.await(mark, "server1 | Player joined: Keeper");
        TestServer.leave("Keeper");
        mark = Console.mark();
        // placeNewPlayer is used rather than join, because join would wait for a code line, and
        // the link must be read back through the API after a fresh login.
        TestServer.server.getPlayerList().placeNewPlayer("Keeper");
        Console.await(mark, "server1 | Player joined: Keeper");
        assertEquals(Optional.of("631"), VelvoBexAPI.getLinkedDiscordId(uuid("Keeper")));
    }

    @Test
    void joinsAndLeavesAreAnnouncedInTheChatChannel() throws Exception {
        int mark = Console.mark();
        TestServer.join("Walker");
        // Each announcement is awaited from its own mark, so the join line cannot satisfy the
        // leave check.
        Console.await(mark, "[#chat] VelvoBexBot: 🟢 **Walker** joined the server");
        mark = Console.mark();
        TestServer.leave("Walker");
        Console.await(mark, "[#chat] VelvoBexBot: 🔴 **Walker** left the server");
    }
}
