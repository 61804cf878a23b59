// Stand-in for Discord's gateway (Discord cannot be reached here): HELLO, IDENTIFY -> READY and
// GUILD_CREATE, heartbeats, RESUME, and each event sent to every identified session.
package com.velvobex.discordstub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

class Gateway extends WebSocketServer {
    private final DiscordStandIn discord;
    private final CountDownLatch started = new CountDownLatch(1);

    Gateway(DiscordStandIn discord, InetSocketAddress address) {
        super(address);
        this.discord = discord;
        setReuseAddr(true);
    }

    void awaitStart() throws InterruptedException {
        started.await();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket session, ClientHandshake handshake) {
        session.setAttachment(null);
        session.send(DiscordStandIn.obj("op", 10, "d", DiscordStandIn.obj("heartbeat_interval", 41250)).json.toString());
    }

    @Override
    public void onMessage(WebSocket session, String text) {
        JsonObject payload = JsonParser.parseString(text).getAsJsonObject();
        switch (payload.get("op").getAsInt()) {
            case 1 -> session.send(DiscordStandIn.obj("op", 11).json.toString());
            case 2 -> {
                String token = payload.getAsJsonObject("d").get("token").getAsString();
                if (!discord.acceptsToken(token.startsWith("Bot ") ? token.substring(4) : token)) {
                    session.close(4004, "Authentication failed.");
                    return;
                }
                session.setAttachment(new AtomicInteger());
                send(session, "READY", discord.ready(UUID.randomUUID().toString()));
                send(session, "GUILD_CREATE", discord.guild());
            }
            // RESUME gets only RESUMED here, whereas Discord checks the session and replays missed
            // events; a connection that never identified just continues from the sent seq.
            case 6 -> {
                if (session.getAttachment() == null) {
                    session.setAttachment(new AtomicInteger(payload.getAsJsonObject("d").get("seq").getAsInt()));
                }
                send(session, "RESUMED", new JsonObject());
            }
            // Other opcodes are ignored, whereas Discord closes the connection with code 4001.
            default -> {
            }
        }
    }

    /** Sends the event to every session that has identified. */
    void dispatch(String type, JsonObject data) {
        for (WebSocket session : getConnections()) {
            if (session.getAttachment() != null) {
                send(session, type, data);
            }
        }
    }

    private static void send(WebSocket session, String type, JsonObject data) {
        AtomicInteger sequence = session.getAttachment();
        synchronized (session) {
            session.send(DiscordStandIn.obj("op", 0, "t", type, "s", sequence.incrementAndGet(), "d", data).json.toString());
        }
    }

    @Override
    public void onClose(WebSocket session, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket session, Exception e) {
        if (session == null) {
            started.countDown();
        }
        System.out.println("[gateway] " + e);
    }
}
