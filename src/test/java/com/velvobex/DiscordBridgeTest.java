package com.velvobex;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DiscordBridgeTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start("bot-token", "bot-token");
        TestServer.awaitBots();
    }

    @Test
    void chatIsRelayedBothWays() throws Exception {
        TestServer.join("Chatty");
        NeoForge.EVENT_BUS.post(new ServerChatEvent(TestServer.server.getPlayerList().getPlayerByName("Chatty"), "hello from the game"));
        Console.await("[#chat] VelvoBexBot: **Chatty** : hello from the game");

        TestServer.discord.say(401, "dora", "chat", "hello from discord");
        Console.await("[Chatty] §9[Discord] §fdora: §7hello from discord");
    }

    @Test
    void bangVerifyWithTheCodeShownInGameLinksTheAccount() throws Exception {
        String code = TestServer.join("Linky");
        TestServer.discord.say(402, "lina", "chat", "!verify " + code);
        Console.await("[#chat] VelvoBexBot: ✅ Verification successful!");
    }

    @Test
    void slashVerifyWithTheCodeLinksTheAccount() throws Exception {
        String code = TestServer.join("Slashy");
        TestServer.discord.verify(403, "sasha", code);
        Console.await("[interaction reply, ephemeral] ✅ Verification successful!");
    }

    @Test
    void statusIsAnsweredByBothBots() throws Exception {
        TestServer.discord.say(404, "stan", "chat", "!status");
        Console.await("[#chat] VelvoBexBot: 🔍 Checking server status...");
        Console.await("[#chat] VelvoBexBot: 📊 **Server: server1**");
    }

    @Test
    void banOfALinkedPlayerPostsTheEmbedAndBansTheDiscordUser() throws Exception {
        TestServer.joinLinked("Griefer", 405, "grace");

        TestServer.run("Nexus_ban Griefer griefing");
        Console.await("[#logs] VelvoBexBot:  [embed 🔨 Joueur banni | Joueur: Griefer");
        Console.await("[ban] grace (405)");
    }
}
