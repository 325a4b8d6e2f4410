/*
 * A PostgreSQL database of its own for one test: created through the postgres database, dropped on
 * close. The server is a setting: system property dm.jdbc.url or environment variable DM_JDBC_URL
 * (the server URL ending in '/', default jdbc:postgresql://127.0.0.1:5432/), user dm.jdbc.user /
 * DM_JDBC_USER (default postgres), password dm.jdbc.password / DM_JDBC_PASSWORD (default empty).
 */
package datamaster.utils.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

final class PgTestDb implements AutoCloseable {

    static final String URL = setting("dm.jdbc.url", "DM_JDBC_URL", "jdbc:postgresql://127.0.0.1:5432/");
    static final String USER = setting("dm.jdbc.user", "DM_JDBC_USER", "postgres");
    static final String PASSWORD = setting("dm.jdbc.password", "DM_JDBC_PASSWORD", "");

    final String name;
    final Connection conn;

    PgTestDb(String job) throws Exception {
        name = "dm_test_" + job + "_" + ProcessHandle.current().pid();
        admin("DROP DATABASE IF EXISTS " + name);
        admin("CREATE DATABASE " + name);
        conn = DriverManager.getConnection(URL + name, USER, PASSWORD);
    }

    private static String setting(String property, String env, String def) {
        String val = System.getProperty(property, System.getenv(env));
        return val == null || val.isEmpty() ? def : val;
    }

    private static void admin(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(URL + "postgres", USER, PASSWORD); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    long count(String sql) throws Exception {
        try (Statement st = conn.createStatement(); var rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Override
    public void close() throws Exception {
        conn.close();
        admin("DROP DATABASE IF EXISTS " + name);
    }
}
