// Stand-in for Discord, which cannot be reached here: one guild served on 127.0.0.1, REST over HTTP
// and the gateway over WebSocket, that unmodified JDA logs into. It prints every bot action.
package com.velvobex.discordstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Console lines: "say USER_ID USER_NAME CHANNEL TEXT" posts a message as that user (CHANNEL is
 * chat, verification, logs or an id); "verify USER_ID USER_NAME [CODE]" runs the /verify slash
 * command as that user; "stop" ends the stand-in.
 */
public class DiscordStandIn {
    public static final long GUILD_ID = 1200000000000000001L;
    public static final long CHAT_CHANNEL_ID = 1200000000000000002L;
    public static final long VERIFICATION_CHANNEL_ID = 1200000000000000003L;
    public static final long LOGS_CHANNEL_ID = 1200000000000000004L;
    public static final long BOT_ID = 1200000000000000010L;
    private static final String BOT_NAME = "VelvoBexBot";
    private static final Map<Long, String> CHANNELS = Map.of(CHAT_CHANNEL_ID, "chat", VERIFICATION_CHANNEL_ID, "verification", LOGS_CHANNEL_ID, "logs");

    private final String token;
    private final AtomicLong nextId = new AtomicLong(1300000000000000000L);
    private final Map<Long, String> members = new ConcurrentHashMap<>();
    private final Map<Long, String> timeouts = new ConcurrentHashMap<>();
    private final Set<Long> bans = ConcurrentHashMap.newKeySet();
    private final Map<Long, Long> dmRecipients = new ConcurrentHashMap<>();
    private final Map<String, Boolean> interactionsReplied = new ConcurrentHashMap<>();
    private final Map<String, Long> commandIds = new ConcurrentHashMap<>();
    private final HttpServer rest;
    private final Gateway gateway;

    public DiscordStandIn(String token, int restPort, int gatewayPort) throws IOException, InterruptedException {
        this.token = token;
        members.put(BOT_ID, BOT_NAME);
        // Serves plain HTTP on the loopback address, where Discord's API is HTTPS only. Port 0
        // takes any free port.
        rest = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
        rest.createContext("/api/v10/", this::handle);
        rest.setExecutor(Executors.newCachedThreadPool());
        rest.start();
        gateway = new Gateway(this, new InetSocketAddress("127.0.0.1", gatewayPort));
        gateway.start();
        gateway.awaitStart();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new ConcurrentHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        if (!options.containsKey("--token")) {
            System.out.println("Usage: --token BOT_TOKEN [--rest-port 8090] [--gateway-port 8091]");
            System.exit(2);
        }
        DiscordStandIn discord = new DiscordStandIn(options.get("--token"),
            Integer.parseInt(options.getOrDefault("--rest-port", "8090")), Integer.parseInt(options.getOrDefault("--gateway-port", "8091")));
        System.out.println("Discord stand-in: REST " + discord.restUrl() + "  gateway " + discord.gatewayUrl());
        System.out.println("guild " + GUILD_ID + "  #chat " + CHAT_CHANNEL_ID + "  #verification " + VERIFICATION_CHANNEL_ID
            + "  #logs " + LOGS_CHANNEL_ID + "  bot " + BOT_ID + " (" + BOT_NAME + ")");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split(" ", 5);
            try {
                if (words[0].equals("say") && words.length == 5) {
                    discord.say(Long.parseLong(words[1]), words[2], words[3], words[4]);
                } else if (words[0].equals("verify") && (words.length == 3 || words.length == 4)) {
                    discord.verify(Long.parseLong(words[1]), words[2], words.length == 4 ? words[3] : null);
                } else if (!words[0].isEmpty()) {
                    System.out.println("Usage: say USER_ID USER_NAME CHANNEL TEXT | verify USER_ID USER_NAME [CODE] | stop");
                }
            } catch (NumberFormatException e) {
                System.out.println("Not an id: " + e.getMessage());
            }
        }
        discord.stop();
        System.exit(0);
    }

    public String restUrl() {
        return "http://127.0.0.1:" + rest.getAddress().getPort() + "/api/v10/";
    }

    public String gatewayUrl() {
        return "ws://127.0.0.1:" + gateway.getPort();
    }

    public void stop() throws InterruptedException {
        rest.stop(0);
        gateway.stop(1000);
    }

    boolean acceptsToken(String given) {
        return token.equals(given);
    }

    /** A user posts a message in a guild channel: MESSAGE_CREATE to every session. */
    public void say(long userId, String userName, String channel, String text) {
        members.put(userId, userName);
        long channelId = CHANNELS.entrySet().stream().filter(e -> e.getValue().equals(channel)).map(Map.Entry::getKey)
            .findFirst().orElseGet(() -> Long.parseLong(channel));
        gateway.dispatch("MESSAGE_CREATE", message(nextId(), channelId, user(userId), text, new JsonArray())
            .add("guild_id", GUILD_ID).add("member", obj("roles", new JsonArray(), "joined_at", "2026-01-01T00:00:00+00:00")).json);
    }

    /** A user runs /verify, with or without a code: INTERACTION_CREATE to every session. */
    public void verify(long userId, String userName, String code) {
        members.put(userId, userName);
        JsonArray options = new JsonArray();
        if (code != null) {
            options.add(obj("name", "code", "type", 3, "value", code).json);
        }
        String interactionId = String.valueOf(nextId());
        String interactionToken = UUID.randomUUID().toString();
        interactionsReplied.put(interactionId + "/" + interactionToken, false);
        gateway.dispatch("INTERACTION_CREATE", obj("id", interactionId, "application_id", BOT_ID, "type", 2, "token", interactionToken,
            "version", 1, "channel_id", VERIFICATION_CHANNEL_ID, "channel", obj("id", VERIFICATION_CHANNEL_ID, "type", 0, "guild_id", GUILD_ID),
            "guild_id", GUILD_ID, "guild", obj("id", GUILD_ID, "locale", "en-US", "features", new JsonArray()),
            "member", member(userId).add("permissions", "104324673"), "app_permissions", "8", "locale", "en-US", "guild_locale", "en-US",
            "data", obj("id", commandIds.getOrDefault("verify", 0L), "name", "verify", "type", 1, "options", options),
            "entitlements", new JsonArray(), "context", 0, "authorizing_integration_owners", new JsonObject()).json);
    }

    JsonObject ready(String sessionId) {
        return obj("v", 10, "user", user(BOT_ID).add("bot", true), "guilds", arr(obj("id", GUILD_ID, "unavailable", true)),
            "session_id", sessionId, "resume_gateway_url", gatewayUrl(), "private_channels", new JsonArray(),
            "application", obj("id", BOT_ID, "flags", 0)).json;
    }

    JsonObject guild() {
        JsonArray memberList = new JsonArray();
        members.keySet().forEach(id -> memberList.add(member(id).json));
        JsonArray channels = new JsonArray();
        CHANNELS.forEach((id, name) -> channels.add(obj("id", id, "type", 0, "name", name, "position", channels.size(), "guild_id", GUILD_ID,
            "permission_overwrites", new JsonArray()).json));
        return obj("id", GUILD_ID, "name", "VelvoBex Test", "owner_id", BOT_ID, "afk_timeout", 300, "member_count", members.size(),
            "large", false, "unavailable", false, "members", memberList, "channels", channels, "threads", new JsonArray(),
            "roles", arr(obj("id", GUILD_ID, "name", "@everyone", "permissions", "104324673", "position", 0, "color", 0)),
            "emojis", new JsonArray(), "stickers", new JsonArray(), "guild_scheduled_events", new JsonArray(),
            "voice_states", new JsonArray(), "presences", new JsonArray(), "features", new JsonArray(),
            "verification_level", 0, "default_message_notifications", 0, "explicit_content_filter", 0, "mfa_level", 0,
            "nsfw_level", 0, "premium_tier", 0, "preferred_locale", "en-US", "system_channel_flags", 0).json;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring("/api/v10/".length()).split("/");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject json = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            String reason = exchange.getRequestHeaders().getFirst("X-Audit-Log-Reason");
            reason = reason == null ? "" : " (" + URLDecoder.decode(reason, StandardCharsets.UTF_8) + ")";
            // As on Discord, every route but the interaction callback needs the exact bot token.
            // Unlike Discord, no permission of the bot is ever checked: bans and timeouts succeed
            // where Discord would answer 403 Missing Permissions.
            if (!path[0].equals("interactions") && !("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, obj("message", "401: Unauthorized", "code", 0).json);
                return;
            }
            String route = method + " " + (path[0].equals("interactions") ? "interactions/callback"
                : String.join("/", Arrays.stream(path).filter(part -> !part.matches("\\d+")).toList()));
            // No rate-limit headers are sent and no request ever gets 429, unlike Discord.
            switch (route) {
                case "GET users/@me" -> send(exchange, 200, user(BOT_ID).add("bot", true).json);
                case "POST users/@me/channels" -> {
                    long recipient = json.get("recipient_id").getAsLong();
                    long channelId = dmRecipients.entrySet().stream().filter(e -> e.getValue() == recipient).map(Map.Entry::getKey)
                        .findFirst().orElseGet(() -> {
                            long id = nextId();
                            dmRecipients.put(id, recipient);
                            return id;
                        });
                    send(exchange, 200, obj("id", channelId, "type", 1, "recipients", arr(user(recipient))).json);
                }
                // Content and embeds are accepted as sent, without Discord's 2000-character
                // content limit or its embed checks.
                case "POST channels/messages" -> {
                    long channelId = Long.parseLong(path[1]);
                    String content = json.has("content") ? json.get("content").getAsString() : "";
                    JsonArray embeds = json.has("embeds") ? json.getAsJsonArray("embeds") : new JsonArray();
                    StringBuilder shown = new StringBuilder(content);
                    for (JsonElement element : embeds) {
                        JsonObject embed = element.getAsJsonObject();
                        embed.addProperty("type", "rich");
                        shown.append(" [embed ").append(embed.has("title") ? embed.get("title").getAsString() : "");
                        if (embed.has("fields")) {
                            embed.getAsJsonArray("fields").forEach(f -> shown.append(" | ").append(f.getAsJsonObject().get("name").getAsString())
                                .append(": ").append(f.getAsJsonObject().get("value").getAsString()));
                        }
                        shown.append("]");
                    }
                    Long recipient = dmRecipients.get(channelId);
                    System.out.println((recipient != null ? "[DM to " + members.getOrDefault(recipient, String.valueOf(recipient)) + "] "
                        : "[#" + CHANNELS.getOrDefault(channelId, String.valueOf(channelId)) + "] ") + BOT_NAME + ": " + shown);
                    send(exchange, 200, message(nextId(), channelId, user(BOT_ID).add("bot", true), content, embeds).json);
                }
                // The request body is ignored, and the user stays in the member list, whereas a
                // Discord ban also removes the member from the guild.
                case "PUT guilds/bans" -> {
                    bans.add(Long.parseLong(path[3]));
                    System.out.println("[ban] " + describe(Long.parseLong(path[3])) + reason);
                    send(exchange, 204, null);
                }
                case "DELETE guilds/bans" -> {
                    boolean banned = bans.remove(Long.parseLong(path[3]));
                    System.out.println((banned ? "[unban] " : "[unban refused: not banned] ") + describe(Long.parseLong(path[3])) + reason);
                    send(exchange, banned ? 204 : 404, banned ? null : obj("message", "Unknown Ban", "code", 10026).json);
                }
                case "GET guilds/members", "PATCH guilds/members" -> {
                    long userId = Long.parseLong(path[3]);
                    if (!members.containsKey(userId)) {
                        send(exchange, 404, obj("message", "Unknown Member", "code", 10007).json);
                        return;
                    }
                    // Only communication_disabled_until is applied, and other PATCH fields are
                    // ignored. No 28-day limit is checked. A JSON null, which Discord takes as
                    // lifting the timeout, makes getAsString throw here, so the request ends in
                    // 400.
                    if (method.equals("PATCH") && json.has("communication_disabled_until")) {
                        String until = json.get("communication_disabled_until").getAsString();
                        timeouts.put(userId, until);
                        System.out.println("[timeout] " + describe(userId) + " until " + until + reason);
                    }
                    send(exchange, 200, member(userId).json);
                }
                case "POST applications/guilds/commands" -> {
                    long commandId = commandIds.computeIfAbsent(json.get("name").getAsString(), name -> nextId());
                    json.addProperty("id", commandId);
                    json.addProperty("application_id", BOT_ID);
                    json.addProperty("guild_id", GUILD_ID);
                    json.addProperty("version", commandId);
                    if (!json.has("type")) {
                        json.addProperty("type", 1);
                    }
                    System.out.println("[slash command registered] /" + json.get("name").getAsString() + " " + json.get("options"));
                    send(exchange, 200, json);
                }
                case "POST interactions/callback" -> {
                    String key = path[1] + "/" + path[2];
                    // An unknown interaction id or token also gets this 400 already-acknowledged
                    // answer, where Discord answers 404 Unknown interaction. Tokens here never
                    // expire, while Discord needs the first reply within three seconds and ends
                    // the token after fifteen minutes.
                    if (interactionsReplied.replace(key, false, true)) {
                        JsonObject data = json.has("data") ? json.getAsJsonObject("data") : new JsonObject();
                        boolean ephemeral = data.has("flags") && (data.get("flags").getAsInt() & 64) != 0;
                        System.out.println("[interaction reply" + (ephemeral ? ", ephemeral" : "") + "] "
                            + (data.has("content") ? data.get("content").getAsString() : ""));
                        send(exchange, 204, null);
                    } else {
                        send(exchange, 400, obj("message", "Interaction has already been acknowledged.", "code", 40060).json);
                    }
                }
                // Any Discord endpoint not listed above gets 404 here.
                default -> {
                    System.out.println("[not served] " + method + " " + exchange.getRequestURI().getPath());
                    send(exchange, 404, obj("message", "404: Not Found", "code", 0).json);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 400, obj("message", "400: Bad Request", "code", 0).json);
        }
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        if (status != 204) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private long nextId() {
        return nextId.incrementAndGet();
    }

    private String describe(long userId) {
        return members.getOrDefault(userId, "user") + " (" + userId + ")";
    }

    private Obj user(long id) {
        return obj("id", id, "username", members.getOrDefault(id, "user" + id), "discriminator", "0", "global_name", null, "avatar", null);
    }

    private Obj member(long id) {
        return obj("user", user(id), "roles", new JsonArray(), "joined_at", "2026-01-01T00:00:00+00:00", "deaf", false, "mute", false,
            "flags", 0, "pending", false, "communication_disabled_until", timeouts.get(id));
    }

    private static Obj message(long id, long channelId, Obj author, String content, JsonArray embeds) {
        return obj("id", id, "channel_id", channelId, "type", 0, "content", content, "author", author, "mentions", new JsonArray(),
            "mention_roles", new JsonArray(), "attachments", new JsonArray(), "embeds", embeds, "components", new JsonArray(),
            "timestamp", Instant.now().toString(), "edited_timestamp", null, "tts", false, "pinned", false, "mention_everyone", false, "flags", 0);
    }

    /** A JSON object from key, value pairs; ids are written as strings, as Discord writes them. */
    static Obj obj(Object... pairs) {
        Obj obj = new Obj();
        for (int i = 0; i < pairs.length; i += 2) {
            obj.add((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    private static JsonArray arr(Obj... items) {
        JsonArray array = new JsonArray();
        for (Obj item : items) {
            array.add(item.json);
        }
        return array;
    }

    static final class Obj {
        final JsonObject json = new JsonObject();

        Obj add(String key, Object value) {
            json.add(key, value == null ? JsonNull.INSTANCE
                : value instanceof Obj o ? o.json
                : value instanceof JsonElement e ? e
                : value instanceof Boolean b ? new JsonPrimitive(b)
                : value instanceof Long l ? new JsonPrimitive(String.valueOf(l))
                : value instanceof Number n ? new JsonPrimitive(n)
                : new JsonPrimitive(value.toString()));
            return this;
        }
    }
}
