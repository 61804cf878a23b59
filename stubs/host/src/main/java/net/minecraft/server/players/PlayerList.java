// Stand-in for Minecraft (the host game, not served here): only what the mod and the stand-in server call.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike Minecraft's PlayerList, the operator list is kept only in ops.json: each read parses the
 * file again and each change rewrites it, so edits made to the file count at once.
 */
public class PlayerList {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Path opsFile;

    /** One entry of ops.json, as a server keeps it. */
    public static class OpEntry {
        public String uuid;
        public String name;
        public int level;
        public boolean bypassesPlayerLimit;
    }

    public PlayerList(MinecraftServer server, Path runDir) {
        this.server = server;
        this.opsFile = runDir.resolve("ops.json");
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getGameProfile().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public ServerPlayer placeNewPlayer(String name) {
        ServerPlayer player = new ServerPlayer(server, new GameProfile(offlineUUID(name), name));
        players.add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void remove(ServerPlayer player) {
        if (players.contains(player)) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            players.remove(player);
        }
    }

    public synchronized List<OpEntry> getOps() {
        if (!Files.exists(opsFile)) {
            return new ArrayList<>();
        }
        try {
            List<OpEntry> ops = GSON.fromJson(Files.readString(opsFile), new TypeToken<List<OpEntry>>() { }.getType());
            return ops != null ? ops : new ArrayList<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Minecraft's op takes only the profile and reads the level from the server settings; here the
     * caller chooses the level, and bypassesPlayerLimit stays false.
     */
    public synchronized void op(GameProfile profile, int level) {
        List<OpEntry> ops = getOps();
        ops.removeIf(entry -> entry.uuid.equals(profile.getId().toString()));
        OpEntry entry = new OpEntry();
        entry.uuid = profile.getId().toString();
        entry.name = profile.getName();
        entry.level = level;
        ops.add(entry);
        saveOps(ops);
    }

    public synchronized void deop(GameProfile profile) {
        List<OpEntry> ops = getOps();
        ops.removeIf(entry -> entry.uuid.equals(profile.getId().toString()));
        saveOps(ops);
    }

    private void saveOps(List<OpEntry> ops) {
        try {
            Files.writeString(opsFile, GSON.toJson(ops));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
