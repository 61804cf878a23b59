/*
 * Runs the Discord bridge end to end against one shared server whose config token matches the
 * Discord stub's, and checks each step through printed lines. Game chat reaches #chat, and a
 * Discord message reaches the player. Both verify paths link an account, !status gets an answer,
 * and a ban of a linked player reaches the logs channel and the guild ban list. Each check takes a
 * console mark first, so only output printed after the action counts. The tests share one server
 * and database, so each uses its own names and Discord ids.
 */
package com.velvobex;

import static com.velvobex.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvobex.api.VelvoBexAPI;

import java.util.Optional;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DiscordBridgeTest {

    @BeforeAll
    static void start() throws Exception {
        // The same token on both sides lets the bots log in, and awaitBots blocks until both
        // report ready.
        TestServer.start("bot-token", "bot-token");
        TestServer.awaitBots();
    }

    @Test
    void chatIsRelayedBothWays() throws Exception {
        TestServer.join("Chatty");
        int mark = Console.mark();
        // Posting ServerChatEvent on the event bus stands for the player typing, without a network
        // client.
        NeoForge.EVENT_BUS.post(new ServerChatEvent(TestServer.server.getPlayerList().getPlayerByName("Chatty"), "hello from the game"));
        Console.await(mark, "[#chat] VelvoBexBot: **Chatty** : hello from the game");

        mark = Console.mark();
        // say posts as Discord user 401 in the chat channel. The expected line is how the server
        // prints a message sent to that player.
        TestServer.discord.say(401, "dora", "chat", "hello from discord");
        Console.await(mark, "[Chatty] §9[Discord] §fdora: §7hello from discord");
    }

    @Test
    void bangVerifyWithTheCodeShownInGameLinksTheAccount() throws Exception {
        // join returns the code parsed from the line the player is shown at login.
        String code = TestServer.join("Linky");
        int mark = Console.mark();
        TestServer.discord.say(402, "lina", "chat", "!verify " + code);
        Console.await(mark, "[#chat] VelvoBexBot: ✅ Verification successful!");
        assertEquals(Optional.of("402"), VelvoBexAPI.getLinkedDiscordId(uuid("Linky")));
    }

    @Test
    void slashVerifyWithTheCodeLinksTheAccountAndTheCodeIsUsedUp() throws Exception {
        String code = TestServer.join("Slashy");
        int mark = Console.mark();
        TestServer.discord.verify(403, "sasha", code);
        Console.await(mark, "[interaction reply, ephemeral] ✅ Verification successful!");
        assertEquals(Optional.of("403"), VelvoBexAPI.getLinkedDiscordId(uuid("Slashy")));

        mark = Console.mark();
        // A second verify with the used code, from another user, must be refused and leave the
        // first link untouched, so a code works only once.
        TestServer.discord.verify(413, "other", code);
        Console.await(mark, "[interaction reply, ephemeral] ❌ Invalid or expired code.");
        assertEquals(Optional.of("403"), VelvoBexAPI.getLinkedDiscordId(uuid("Slashy")));
    }

    @Test
    void statusIsAnsweredByBothBots() throws Exception {
        int mark = Console.mark();
        TestServer.discord.say(404, "stan", "chat", "!status");
        Console.await(mark, "[#chat] VelvoBexBot: 🔍 Checking server status...");
        // Both awaits search from the same mark, so the two bot lines may appear in either order.
        Console.await(mark, "[#chat] VelvoBexBot: 📊 **Server: server1**");
    }

    @Test
    void banOfALinkedPlayerPostsTheEmbedAndBansTheDiscordUser() throws Exception {
        // joinLinked's verify records user 405 under the name that the ban line later prints.
        TestServer.joinLinked("Griefer", 405, "grace");

        int mark = Console.mark();
        TestServer.run("Nexus_ban Griefer griefing");
        Console.await(mark, "[#logs] VelvoBexBot:  [embed 🔨 Joueur banni | Joueur: Griefer");
        Console.await(mark, "[ban] grace (405)");
    }
}
