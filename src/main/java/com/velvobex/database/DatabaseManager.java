/*
 * Builds one shared HikariCP pool for MySQL from the settings in ConfigManager, creates eight
 * tables, and then lends that pool to asynchronous updates and queries. init() must finish before
 * getDataSource, execute or query are used, because those three read the static dataSource field
 * and nothing else sets it. The servers table is created first, since each of the other seven
 * tables has a foreign key to servers(server_id), so their rows need a matching server row.
 * execute() logs its failures and still completes normally. query() hands an open ResultSet to the
 * caller and completes exceptionally when it fails.
 */
package com.velvobex.database;

import com.velvobex.config.ConfigManager;
import com.velvobex.shadow.hikari.HikariConfig;
import com.velvobex.shadow.hikari.HikariDataSource;
import com.velvobex.shadow.hikari.pool.HikariPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Database manager for MySQL connections
 * Handles connection pooling and table initialization
 */
public class DatabaseManager {
    
    /**
     * Only init assigns this pool, and every other method reads it. shutdown() closes the pool but
     * does not reset the field, so it is never set back to null.
     */
    private static HikariDataSource dataSource;

    /**
     * Builds the pool, then the schema. A SQLException from either step, or the pool's own
     * exception when no connection can be made, gets the checklist below and is rethrown so
     * startup sees the failure. If only table creation fails, dataSource is already assigned at
     * that point.
     */
    public static void init() throws SQLException {
        // The connection summary printed below leaves out dbConfig.password; only the host, port,
        // database, username and timeout are shown.
        ConfigManager.ModConfig.DatabaseConfig dbConfig = ConfigManager.getConfig().database;
        
        System.out.println("[VelvoBex] Attempting database connection:");
        System.out.println("  Host: " + dbConfig.host);
        System.out.println("  Port: " + dbConfig.port);
        System.out.println("  Database: " + dbConfig.database);
        System.out.println("  Username: " + dbConfig.username);
        System.out.println("  Connection Timeout: " + dbConfig.connectionTimeout + "ms");

        HikariConfig config = new HikariConfig();
        
        // Build JDBC URL (no timeout in URL, use connection-timeout property instead)
        String jdbcUrl = "jdbc:mysql://" + dbConfig.host + ":" + dbConfig.port + "/" + dbConfig.database;
        
        config.setJdbcUrl(jdbcUrl);
        System.out.println("  JDBC URL: " + jdbcUrl);
        config.setUsername(dbConfig.username);
        config.setPassword(dbConfig.password);
        // The pool sizes and timeouts are copied from the config unchanged. HikariCP reads the
        // timeout and lifetime values as milliseconds.
        config.setMaximumPoolSize(dbConfig.maxPoolSize);
        config.setMinimumIdle(dbConfig.minIdle);
        config.setConnectionTimeout(dbConfig.connectionTimeout);
        config.setIdleTimeout(dbConfig.idleTimeout);
        config.setMaxLifetime(dbConfig.maxLifetime);
        // With auto-commit on, each statement run by execute() commits by itself, because this
        // class never opens a transaction.
        config.setAutoCommit(true);
        // HikariCP logs a leak warning when a borrowed connection stays out of the pool for more
        // than 15000 ms. A ResultSet from query() that is left open long enough triggers this
        // warning.
        config.setLeakDetectionThreshold(15000);

        try {
            System.out.println("[VelvoBex] Creating HikariCP connection pool...");
            // The HikariDataSource constructor starts the pool right away. When no connection can
            // be opened, it throws HikariPool.PoolInitializationException, which the catch below
            // handles.
            dataSource = new HikariDataSource(config);
            System.out.println("[VelvoBex] ✓ Database connection successful!");
            // createTables runs only after the pool exists, because it borrows a connection from
            // dataSource.
            createTables();
        } catch (SQLException | HikariPool.PoolInitializationException e) {
            System.err.println("[VelvoBex] ✗ Failed to connect to database!");
            System.err.println("[VelvoBex] Check that:");
            System.err.println("  1. MySQL server is running");
            System.err.println("  2. Host '" + dbConfig.host + "' is reachable");
            System.err.println("  3. Port " + dbConfig.port + " is correct");
            System.err.println("  4. Username and password are correct");
            System.err.println("  5. Database '" + dbConfig.database + "' exists");
            System.err.println("[VelvoBex] Error: " + e.getMessage());
            // The multi-catch rethrow keeps each exception's real type.
            // PoolInitializationException is unchecked, so the throws clause only has to list
            // SQLException.
            throw e;
        }
    }

    /**
     * Create necessary database tables
     */
    private static void createTables() throws SQLException {
        // All eight DDL statements share one connection and one statement, which go back to the
        // pool when the block ends. IF NOT EXISTS makes a rerun do nothing, so a table that
        // already exists keeps its old columns even if the definition below changes.
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {

            // Servers table
            stmt.execute("CREATE TABLE IF NOT EXISTS servers (" +
                    "server_id VARCHAR(50) PRIMARY KEY," +
                    "minecraft_ip VARCHAR(255) NOT NULL," +
                    "guild_id BIGINT NOT NULL," +
                    "chat_channel_id BIGINT," +
                    "verification_channel_id BIGINT," +
                    "logs_channel_id BIGINT," +
                    "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP," +
                    "INDEX idx_guild (guild_id)" +
                    ")");

            // Players table
            stmt.execute("CREATE TABLE IF NOT EXISTS players (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "server_id VARCHAR(50) NOT NULL," +
                    "uuid CHAR(36) NOT NULL," +
                    "minecraft_name VARCHAR(16) NOT NULL," +
                    "discord_id BIGINT," +
                    "verified BOOLEAN DEFAULT FALSE," +
                    "verification_code VARCHAR(6)," +
                    "verified_at TIMESTAMP NULL," +
                    "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP," +
                    "UNIQUE KEY unique_player (server_id, uuid)," +
                    "UNIQUE KEY unique_discord (server_id, discord_id)," +
                    "INDEX idx_server (server_id)," +
                    "INDEX idx_verified (server_id, verified)," +
                    "FOREIGN KEY (server_id) REFERENCES servers(server_id) ON DELETE CASCADE" +
                    ")");

            // Bans table
            stmt.execute("CREATE TABLE IF NOT EXISTS bans (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "server_id VARCHAR(50) NOT NULL," +
                    "uuid CHAR(36)," +
                    "discord_id BIGINT," +
                    "reason VARCHAR(255)," +
                    "banned_by VARCHAR(50)," +
                    "banned_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "banned_on ENUM('minecraft', 'discord', 'both') DEFAULT 'both'," +
                    "banned_until TIMESTAMP NULL," +
                    "active BOOLEAN DEFAULT TRUE," +
                    "INDEX idx_server (server_id)," +
                    "INDEX idx_uuid (server_id, uuid)," +
                    "INDEX idx_discord (server_id, discord_id)," +
                    "INDEX idx_active (server_id, active)," +
                    "FOREIGN KEY (server_id) REFERENCES servers(server_id) ON DELETE CASCADE" +
                    ")");

            // Mutes table
            stmt.execute("CREATE TABLE IF NOT EXISTS mutes (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "server_id VARCHAR(50) NOT NULL," +
                    "uuid CHAR(36)," +
                    "discord_id BIGINT," +
                    "reason VARCHAR(255)," +
                    "muted_by VARCHAR(50)," +
                    "muted_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "muted_until TIMESTAMP NULL," +
                    "muted_on ENUM('minecraft', 'discord', 'both') DEFAULT 'both'," +
                    "is_permanent BOOLEAN DEFAULT FALSE," +
                    "active BOOLEAN DEFAULT TRUE," +
                    "INDEX idx_server (server_id)," +
                    "INDEX idx_uuid (server_id, uuid)," +
                    "INDEX idx_discord (server_id, discord_id)," +
                    "INDEX idx_active (server_id, active)," +
                    "FOREIGN KEY (server_id) REFERENCES servers(server_id) ON DELETE CASCADE" +
                    ")");

            // Chat logs table
            stmt.execute("CREATE TABLE IF NOT EXISTS chat_logs (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "server_id VARCHAR(50) NOT NULL," +
                    "source ENUM('minecraft', 'discord') NOT NULL," +
                    "player_name VARCHAR(50)," +
                    "content LONGTEXT," +
                    "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "INDEX idx_server (server_id)," +
                    "INDEX idx_timestamp (server_id, timestamp)," +
                    "FOREIGN KEY (server_id) REFERENCES servers(server_id) ON DELETE CASCADE" +
                    ")");

            // Verification codes table
            stmt.execute("CREATE TABLE IF NOT EXISTS verification_codes (" +
                    "code VARCHAR(6) PRIMARY KEY," +
                    "server_id VARCHAR(50) NOT NULL," +
                    "discord_id BIGINT NOT NULL," +
                    "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "expires_at TIMESTAMP NULL," +
                    "INDEX idx_server (server_id)," +
                    "INDEX idx_discord (server_id, discord_id)," +
                    "FOREIGN KEY (server_id) REFERENCES servers(server_id) ON DELETE CASCADE" +
                    ")");

            // Warns table
            stmt.execute("CREATE TABLE IF NOT EXISTS warns (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "server_id VARCHAR(50) NOT NULL," +
                    "uuid CHAR(36)," +
                    "discord_id BIGINT," +
                    "reason VARCHAR(255)," +
                    "warned_by VARCHAR(50)," +
                    "warned_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "warned_on ENUM('minecraft', 'discord', 'both') DEFAULT 'both'," +
                    "count INT DEFAULT 1," +
                    "INDEX idx_server (server_id)," +
                    "INDEX idx_uuid (server_id, uuid)," +
                    "INDEX idx_discord (server_id, discord_id)," +
                    "FOREIGN KEY (server_id) REFERENCES servers(server_id) ON DELETE CASCADE" +
                    ")");

            // Sync logs table
            stmt.execute("CREATE TABLE IF NOT EXISTS sync_logs (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "server_id VARCHAR(50) NOT NULL," +
                    "action VARCHAR(100)," +
                    "source_platform VARCHAR(50)," +
                    "target_platform VARCHAR(50)," +
                    "source_name VARCHAR(255)," +
                    "target_name VARCHAR(255)," +
                    "uuid CHAR(36)," +
                    "discord_id BIGINT," +
                    "status VARCHAR(50)," +
                    "reason TEXT," +
                    "error_message TEXT," +
                    "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "INDEX idx_server (server_id)," +
                    "INDEX idx_status (server_id, status)," +
                    "FOREIGN KEY (server_id) REFERENCES servers(server_id) ON DELETE CASCADE" +
                    ")");
        }
    }

    /**
     * Get the current data source
     */
    public static HikariDataSource getDataSource() {
        // Failing here gives a clear message instead of letting callers hit a NullPointerException
        // later.
        if (dataSource == null) {
            throw new IllegalStateException("[VelvoBex] Database not initialized! Call DatabaseManager.init() first.");
        }
        return dataSource;
    }

    /**
     * Check if database is initialized
     */
    public static boolean isInitialized() {
        // This returns true from the moment init assigns the pool, including after shutdown() has
        // closed it.
        return dataSource != null;
    }

    /**
     * Execute async update
     */
    public static CompletableFuture<Void> execute(String sql, Object... params) {
        // runAsync is given no executor, so the task runs on the common ForkJoinPool.
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                
                // Parameters bind in order to JDBC's 1-based placeholders. For example,
                // execute("UPDATE t SET a = ? WHERE b = ?", 5, "x") binds 5 to the first ? and "x"
                // to the second. A count that does not match the placeholders fails with a
                // SQLException.
                for (int i = 0; i < params.length; i++) {
                    stmt.setObject(i + 1, params[i]);
                }
                
                // The affected row count is dropped, so callers cannot tell whether any row
                // changed.
                stmt.executeUpdate();
            } catch (SQLException e) {
                // The lambda cannot throw a checked exception, so the SQLException is wrapped. Its
                // message then becomes the SQLException's toString().
                throw new RuntimeException(e);
            }
        }).exceptionally(e -> {
            // Log complet mais non bloquant
            System.err.println("[VelvoBex] ✗ DB execute failed (non bloquant)");
            System.err.println("  SQL: " + sql);
            // Parameter values are printed in full alongside the SQL statement.
            System.err.println("  params: " + Arrays.toString(params));
            // Failures from runAsync arrive wrapped in a CompletionException, so this unwraps one
            // level. For a SQL error, that level is the RuntimeException from the task, whose
            // message contains the SQLException's text.
            Throwable cause = (e instanceof CompletionException && e.getCause() != null)
                    ? e.getCause()
                    : e;
            System.err.println("  error: " + cause.getMessage());
            // Returning null completes the future normally, so join() and later stages cannot see
            // that the update failed.
            return null;
        });
    }

    /**
     * Execute async query
     */
    public static CompletableFuture<ResultSet> query(String sql, Object... params) {
        // The ResultSet is returned still open, and nothing here closes it, its statement or its
        // connection. The caller owns all three, and that connection stays out of the pool until
        // they are closed. After a SQLException there is no ResultSet for the caller, so the
        // connection (and its statement with it) is closed here; the returned future completes
        // exceptionally, unlike execute().
        return CompletableFuture.supplyAsync(() -> {
            // conn is declared outside the try so that the catch block can close it.
            Connection conn = null;
            try {
                conn = dataSource.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql);
                
                for (int i = 0; i < params.length; i++) {
                    stmt.setObject(i + 1, params[i]);
                }
                
                // The statement is not closed here, because closing it would also close the
                // ResultSet being returned.
                return stmt.executeQuery();
            } catch (SQLException e) {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException closeError) {
                        // A failure while closing is attached to the original error rather than
                        // replacing it.
                        e.addSuppressed(closeError);
                    }
                }
                // supplyAsync wraps this exception in a CompletionException, which is what join()
                // or exceptionally() will see.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Shutdown database connection
     */
    public static void shutdown() {
        // The null check makes shutdown before init do nothing.
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
