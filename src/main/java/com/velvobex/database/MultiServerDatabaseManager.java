/*
 * Keeps its own static HikariCP pool, separate from DatabaseManager's, and builds it from the
 * settings in ServerConfigManager. init() sets up the pool, then creates six InnoDB utf8mb4
 * tables, then makes sure this server has a row in servers. All other methods need init() to have
 * run first. The rows written by the helpers reference servers(server_id), so they depend on that
 * registration. Every helper goes through either execute(), which logs SQL errors and completes
 * normally, or query(), which maps the open ResultSet with a ResultSetMapper and gives null when a
 * SQL error occurs. The helpers record bans and mutes, check and clear them, store players, and
 * look up identifiers.
 */
package com.velvobex.database;

import com.velvobex.config.ServerConfigManager;
import com.velvobex.shadow.hikari.HikariConfig;
import com.velvobex.shadow.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.concurrent.CompletableFuture;

public class MultiServerDatabaseManager {

    /**
     * This pool is separate from DatabaseManager's. If both classes are initialised, the process
     * holds two pools.
     */
    private static HikariDataSource dataSource;

    /**
     * Every failure in init is rethrown wrapped in a RuntimeException. The exception is
     * registerServer, which catches and logs its own errors, so init can succeed even when no
     * servers row was written.
     */
    public static void init() {
        try {
            ServerConfigManager.DatabaseConfig dbConfig = ServerConfigManager.getConfig().database;

            HikariConfig config = new HikariConfig();
            // Unlike DatabaseManager, no leak-detection threshold is set on this pool.
            config.setJdbcUrl("jdbc:mysql://" + dbConfig.host + ":" + dbConfig.port + "/" + dbConfig.database);
            config.setUsername(dbConfig.username);
            config.setPassword(dbConfig.password);
            config.setMaximumPoolSize(dbConfig.maxPoolSize);
            config.setMinimumIdle(dbConfig.minIdle);
            config.setConnectionTimeout(dbConfig.connectionTimeout);
            config.setIdleTimeout(dbConfig.idleTimeout);
            config.setMaxLifetime(dbConfig.maxLifetime);
            config.setAutoCommit(true);

            // The pool opens right away. If it cannot connect, it throws, and the catch below
            // wraps that exception.
            dataSource = new HikariDataSource(config);

            // Tables must exist before registerServer reads from and inserts into servers.
            createTables();
            registerServer();
            
            System.out.println("[VelvoBex] Database pool initialized (size: " + dbConfig.maxPoolSize + ")");
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize database", e);
        }
    }

    private static void createTables() {
        // All six CREATE statements share one connection and one statement. Because of IF NOT
        // EXISTS, tables that already exist are not changed.
        try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
            // servers must exist before the tables whose foreign keys reference it
            stmt.execute("CREATE TABLE IF NOT EXISTS servers (\n" +
                    "    server_id VARCHAR(50) PRIMARY KEY,\n" +
                    "    minecraft_ip VARCHAR(255) NOT NULL,\n" +
                    "    guild_id BIGINT NOT NULL,\n" +
                    "    chat_channel_id BIGINT,\n" +
                    "    verification_channel_id BIGINT,\n" +
                    "    logs_channel_id BIGINT,\n" +
                    "    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
                    "    updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,\n" +
                    "    INDEX idx_guild (guild_id)\n" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4\n");

            // Because (server_id, uuid) is unique, insertPlayer updates the existing row instead
            // of adding another. MySQL lets several rows hold NULL under a unique key, so many
            // players on one server can have no discord_id.
            stmt.execute("CREATE TABLE IF NOT EXISTS players (\n" +
                    "    id INT AUTO_INCREMENT PRIMARY KEY,\n" +
                    "    server_id VARCHAR(50) NOT NULL,\n" +
                    "    uuid CHAR(36) NOT NULL,\n" +
                    "    minecraft_name VARCHAR(16) NOT NULL,\n" +
                    "    discord_id BIGINT,\n" +
                    "    verified BOOLEAN DEFAULT FALSE,\n" +
                    "    verification_code VARCHAR(6),\n" +
                    "    verified_at TIMESTAMP NULL,\n" +
                    "    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
                    "    updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,\n" +
                    "    UNIQUE KEY unique_player (server_id, uuid),\n" +
                    "    UNIQUE KEY unique_discord (server_id, discord_id),\n" +
                    "    INDEX idx_server (server_id),\n" +
                    "    INDEX idx_verified (server_id, verified),\n" +
                    "    FOREIGN KEY (server_id) REFERENCES servers(server_id) ON DELETE CASCADE\n" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4\n");

            // A NULL banned_until means the ban has no end, which is how isBanned treats it.
            stmt.execute("CREATE TABLE IF NOT EXISTS bans (\n" +
                    "    id INT AUTO_INCREMENT PRIMARY KEY,\n" +
                    "    server_id VARCHAR(50) NOT NULL,\n" +
                    "    uuid CHAR(36),\n" +
                    "    discord_id BIGINT,\n" +
                    "    reason VARCHAR(255),\n" +
                    "    banned_by VARCHAR(50),\n" +
                    "    banned_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
                    "    banned_on ENUM('minecraft', 'discord', 'both') DEFAULT 'both',\n" +
                    "    banned_until TIMESTAMP NULL,\n" +
                    "    active BOOLEAN DEFAULT TRUE,\n" +
                    "    INDEX idx_server (server_id),\n" +
                    "    INDEX idx_uuid (server_id, uuid),\n" +
                    "    INDEX idx_discord (server_id, discord_id),\n" +
                    "    INDEX idx_active (server_id, active),\n" +
                    "    FOREIGN KEY (server_id) REFERENCES servers(server_id) ON DELETE CASCADE\n" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4\n");

            // isMuted decides whether a mute is permanent from is_permanent, not from whether
            // muted_until is NULL.
            stmt.execute("CREATE TABLE IF NOT EXISTS mutes (\n" +
                    "    id INT AUTO_INCREMENT PRIMARY KEY,\n" +
                    "    server_id VARCHAR(50) NOT NULL,\n" +
                    "    uuid CHAR(36),\n" +
                    "    discord_id BIGINT,\n" +
                    "    reason VARCHAR(255),\n" +
                    "    muted_by VARCHAR(50),\n" +
                    "    muted_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
                    "    muted_until TIMESTAMP NULL,\n" +
                    "    muted_on ENUM('minecraft', 'discord', 'both') DEFAULT 'both',\n" +
                    "    is_permanent BOOLEAN DEFAULT FALSE,\n" +
                    "    active BOOLEAN DEFAULT TRUE,\n" +
                    "    INDEX idx_server (server_id),\n" +
                    "    INDEX idx_uuid (server_id, uuid),\n" +
                    "    INDEX idx_discord (server_id, discord_id),\n" +
                    "    INDEX idx_active (server_id, active),\n" +
                    "    FOREIGN KEY (server_id) REFERENCES servers(server_id) ON DELETE CASCADE\n" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4\n");

            // The source column only accepts 'minecraft' or 'discord', so logChatMessage callers
            // must pass one of those two values.
            stmt.execute("CREATE TABLE IF NOT EXISTS chat_logs (\n" +
                    "    id INT AUTO_INCREMENT PRIMARY KEY,\n" +
                    "    server_id VARCHAR(50) NOT NULL,\n" +
                    "    source ENUM('minecraft', 'discord') NOT NULL,\n" +
                    "    player_name VARCHAR(50),\n" +
                    "    content LONGTEXT,\n" +
                    "    timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
                    "    INDEX idx_server (server_id),\n" +
                    "    INDEX idx_timestamp (server_id, timestamp),\n" +
                    "    FOREIGN KEY (server_id) REFERENCES servers(server_id) ON DELETE CASCADE\n" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4\n");

            // code is the primary key across all servers, so the same code cannot be active on two
            // servers at once.
            stmt.execute("CREATE TABLE IF NOT EXISTS verification_codes (\n" +
                    "    code VARCHAR(6) PRIMARY KEY,\n" +
                    "    server_id VARCHAR(50) NOT NULL,\n" +
                    "    discord_id BIGINT NOT NULL,\n" +
                    "    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
                    "    expires_at TIMESTAMP,\n" +
                    "    INDEX idx_server (server_id),\n" +
                    "    INDEX idx_discord (server_id, discord_id),\n" +
                    "    FOREIGN KEY (server_id) REFERENCES servers(server_id) ON DELETE CASCADE\n" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4\n");

            // This message is printed only after all six statements have succeeded.
            System.out.println("[VelvoBex] Database tables created/verified");
        } catch (SQLException e) {
            // A SQL failure here ends init, because init wraps and rethrows it.
            throw new RuntimeException("Failed to create tables", e);
        }
    }

    /**
     * The lookup and the insert use one connection but are two separate steps. If another process
     * inserts the same server_id between them, the insert fails on the primary key and the error
     * is only logged.
     */
    private static void registerServer() {
        try {
            ServerConfigManager.ServerConfiguration config = ServerConfigManager.getConfig();
            String serverId = config.serverId;
            long guildId = config.discord.guildId;

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement checkStmt = conn.prepareStatement(
                     "SELECT server_id FROM servers WHERE server_id = ?"
                 )) {
                checkStmt.setString(1, serverId);
                try (ResultSet rs = checkStmt.executeQuery()) {
                    // An existing row is left as it is, so a changed guildId in the config is not
                    // written to the database.
                    if (!rs.next()) {
                        // Server doesn't exist, create it
                        try (PreparedStatement insertStmt = conn.prepareStatement(
                            "INSERT INTO servers (server_id, minecraft_ip, guild_id) VALUES (?, ?, ?)"
                        )) {
                            insertStmt.setString(1, serverId);
                            insertStmt.setString(2, "0.0.0.0");
                            insertStmt.setLong(3, guildId);
                            insertStmt.executeUpdate();
                            System.out.println("[VelvoBex] ✓ Registered server '" + serverId + "' in database");
                        }
                    } else {
                        System.out.println("[VelvoBex] ✓ Server '" + serverId + "' already registered");
                    }
                }
            }
        } catch (Exception e) {
            // The error is caught here and not passed on, so init still prints its success
            // message.
            System.err.println("[VelvoBex] Error registering server: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only SQLException is caught inside the task. Any other exception, such as calling this
     * before init, completes the future exceptionally.
     */
    public static CompletableFuture<Void> execute(String sql, Object... params) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                
                // Parameters bind in order to the 1-based placeholders, the same way as in
                // DatabaseManager.execute.
                for (int i = 0; i < params.length; i++) {
                    stmt.setObject(i + 1, params[i]);
                }
                
                stmt.executeUpdate();
            } catch (SQLException e) {
                System.err.println("[VelvoBex] Database execute error: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * The mapper runs while the ResultSet is still open, and its return value becomes the future's
     * value. The connection, statement and ResultSet are all closed before the future completes.
     */
    public static <T> CompletableFuture<T> query(String sql, ResultSetMapper<T> mapper, Object... params) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                
                for (int i = 0; i < params.length; i++) {
                    stmt.setObject(i + 1, params[i]);
                }
                
                try (ResultSet rs = stmt.executeQuery()) {
                    // A SQLException thrown by the mapper is also caught below, so it turns into a
                    // null result as well.
                    return mapper.map(rs);
                }
            } catch (SQLException e) {
                System.err.println("[VelvoBex] Database query error: " + e.getMessage());
                e.printStackTrace();
                // Null here means a failure, but a mapper can also return null, so callers cannot
                // tell the two apart. The Boolean helpers give null rather than false on failure,
                // and unboxing that null throws.
                return null;
            }
        });
    }

    public static CompletableFuture<Void> logChatMessage(String serverId, String source, String playerName, String content) {
        String sql = "INSERT INTO chat_logs (server_id, source, player_name, content) VALUES (?, ?, ?, ?)";
        // execute() logs failures, such as a server_id that has no servers row, and still
        // completes normally.
        return execute(sql, serverId, source, playerName, content);
    }

    public static CompletableFuture<Void> insertPlayer(String serverId, String uuid, String minecraftName, Long discordId) {
        // When (server_id, uuid) already exists, only discord_id is replaced and minecraft_name
        // keeps its old value. discordId is bound twice, once for each placeholder, and a null
        // value unlinks the player. A clash on (server_id, discord_id) also takes the update path
        // instead of adding a row.
        String sql = "INSERT INTO players (server_id, uuid, minecraft_name, discord_id) VALUES (?, ?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE discord_id = ?";
        return execute(sql, serverId, uuid, minecraftName, discordId, discordId);
    }

    public static CompletableFuture<Void> recordBan(String serverId, String uuid, Long discordId, String reason, String bannedBy, String bannedOn) {
        // banned_until is never set here, so every recorded ban is permanent until unban() clears
        // it.
        String sql = "INSERT INTO bans (server_id, uuid, discord_id, reason, banned_by, banned_on) VALUES (?, ?, ?, ?, ?, ?)";
        return execute(sql, serverId, uuid, discordId, reason, bannedBy, bannedOn);
    }

    public static CompletableFuture<Void> recordMute(String serverId, String uuid, Long discordId, String reason, String mutedBy, String mutedOn, Timestamp mutedUntil) {
        String sql = "INSERT INTO mutes (server_id, uuid, discord_id, reason, muted_by, muted_on, muted_until, is_permanent) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        // A null mutedUntil means a permanent mute. For example, null stores muted_until NULL with
        // is_permanent TRUE, while a future Timestamp stores is_permanent FALSE.
        boolean isPermanent = mutedUntil == null;
        return execute(sql, serverId, uuid, discordId, reason, mutedBy, mutedOn, mutedUntil, isPermanent);
    }

    public static CompletableFuture<Boolean> isBanned(String serverId, String uuid) {
        String sql = "SELECT 1 FROM bans WHERE server_id = ? AND uuid = ? AND active = TRUE AND (banned_until IS NULL OR banned_until > NOW()) LIMIT 1";
        // true as soon as one matching active row exists that is permanent or not yet past
        // banned_until.
        return query(sql, rs -> rs.next(), serverId, uuid);
    }

    public static CompletableFuture<Boolean> isMuted(String serverId, String uuid) {
        // A non-permanent row with a NULL muted_until never matches, because NULL > NOW() is not
        // true.
        String sql = "SELECT 1 FROM mutes WHERE server_id = ? AND uuid = ? AND active = TRUE AND (is_permanent = TRUE OR muted_until > NOW()) LIMIT 1";
        return query(sql, rs -> rs.next(), serverId, uuid);
    }

    public static CompletableFuture<Void> unban(String serverId, String uuid) {
        // Every active ban for this uuid is turned off at once. Bans recorded with only a
        // discord_id are not affected.
        String sql = "UPDATE bans SET active = FALSE WHERE server_id = ? AND uuid = ? AND active = TRUE";
        return execute(sql, serverId, uuid);
    }

    public static CompletableFuture<Void> unmute(String serverId, String uuid) {
        String sql = "UPDATE mutes SET active = FALSE WHERE server_id = ? AND uuid = ? AND active = TRUE";
        return execute(sql, serverId, uuid);
    }

    public static CompletableFuture<String> getUUIDByMinecraftName(String serverId, String minecraftName) {
        // There is no ORDER BY, so if several rows share the name, which uuid is returned is not
        // defined.
        String sql = "SELECT uuid FROM players WHERE server_id = ? AND minecraft_name = ? LIMIT 1";
        return query(sql, rs -> rs.next() ? rs.getString("uuid") : null, serverId, minecraftName);
    }

    public static CompletableFuture<Long> getDiscordIdByUUID(String serverId, String uuid) {
        String sql = "SELECT discord_id FROM players WHERE server_id = ? AND uuid = ? AND discord_id IS NOT NULL LIMIT 1";
        return query(sql, rs -> {
            if (!rs.next()) {
                return null;
            }
            // getLong gives 0 for SQL NULL, so wasNull is what turns that case back into null.
            long discordId = rs.getLong("discord_id");
            return rs.wasNull() ? null : discordId;
        }, serverId, uuid);
    }

    public static void shutdown() {
        // The isClosed check makes a second shutdown call do nothing, so the close message is
        // printed at most once.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            System.out.println("[VelvoBex] Database pool closed");
        }
    }

    @FunctionalInterface
    public interface ResultSetMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }
}
