/*
 * Opens direct JDBC connections to the test database. It lists and drops tables, so tests can
 * check the schema the mod creates and start from none.
 */
package com.velvobex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** The MariaDB that the README sets up, reached with the config's defaults. */
public final class TestDatabase {
    private TestDatabase() {
    }

    public static Connection connect() throws SQLException {
        // Each call opens a new connection with fixed local credentials, and the caller must close
        // it.
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/Velvobex", "root", "password");
    }

    /** Drops every table, so each test starts from an empty database. */
    public static void reset() throws SQLException {
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            List<String> tables = tables(conn);
            // With foreign key checks off, the tables can be dropped in any order even when others
            // reference them. The setting is per session, so it is restored on the same
            // connection.
            stmt.execute("SET FOREIGN_KEY_CHECKS = 0");
            for (String table : tables) {
                stmt.execute("DROP TABLE `" + table + "`");
            }
            stmt.execute("SET FOREIGN_KEY_CHECKS = 1");
        }
    }

    public static List<String> tables(Connection conn) throws SQLException {
        List<String> tables = new ArrayList<>();
        // Only objects of type TABLE in the Velvobex catalog are listed, so views are neither
        // reported nor dropped.
        try (ResultSet rs = conn.getMetaData().getTables("Velvobex", null, "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }
}
