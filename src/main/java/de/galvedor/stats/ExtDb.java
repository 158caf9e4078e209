/*
 * Runs SQL against a MariaDB server through a driver instance loaded by class name, with a fresh
 * connection for every call. rows serves read queries and backs off for 30 seconds after any
 * failure. transaction runs a Work callback under manual commit, and openLong hands out a
 * connection without the socket timeout. lb and lp build qualified table names from the two
 * checked schema names. read, str, lng and explain turn result rows and errors into maps, values
 * and messages.
 */
package de.galvedor.stats;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Zugriff auf die MariaDB-Instanz, in der LiteBans (Bans) und LuckPerms
 * (Gruppen) liegen. Jede Abfrage oeffnet eine eigene Verbindung.
 */
final class ExtDb {

    private final String url;
    private final Properties props = new Properties();
    private final String lbSchema, lpSchema;
    private final Logger log;
    /**
     * True only for a non-blank user; otherwise rows returns empty lists, and openLong and
     * transaction throw with SQLState 08000.
     */
    private final boolean enabled;
    /**
     * Time of the last failed rows call, volatile so concurrent callers see it; its starting value
     * 0 never triggers the backoff.
     */
    private volatile long failedAt;

    ExtDb(String host, int port, String user, String password, String litebansDb, String luckpermsDb, Logger log) {
        this.enabled = user != null && !user.isBlank();
        // The URL names no default database, so every query must qualify its tables, as lb and lp
        // do.
        this.url = "jdbc:mariadb://" + host + ":" + port + "/?useUnicode=true&characterEncoding=utf8"
                + "&connectTimeout=5000&socketTimeout=15000";
        if (enabled) {
            props.setProperty("user", user);
            props.setProperty("password", password == null ? "" : password);
        }
        this.lbSchema = check(litebansDb);
        this.lpSchema = check(luckpermsDb);
        this.log = log;
    }

    private static String check(String name) {
        // Only word characters are accepted, because lb and lp splice these names directly into
        // the SQL text inside backquotes.
        if (!name.matches("\\w+")) throw new IllegalArgumentException("Ungueltiger Datenbankname");
        return name;
    }

    boolean enabled() { return enabled; }
    /** Name der LiteBans-Datenbank. */
    String litebansDatabase() { return lbSchema; }

    /** Eigene Verbindung ohne Lese-Timeout - fuer langlaufende Jobs. */
    Connection openLong() throws SQLException {
        if (!enabled) throw new SQLException("db.user ist leer", "08000");
        try {
            // The socket timeout is dropped by removing its exact text from url, so this literal
            // and the one in the constructor must match.
            Connection c = driver().connect(url.replace("&socketTimeout=15000", ""), props);
            if (c != null) return c;
        } catch (ReflectiveOperationException e) {
            throw new SQLException("MariaDB-Treiber fehlt", "08000", e);
        }
        throw new SQLException("keine Verbindung", "08000");
    }

    String lb(String table) { return "`" + lbSchema + "`.`litebans_" + table + "`"; }
    String lp(String table) { return "`" + lpSchema + "`.`luckperms_" + table + "`"; }
    /**
     * Builds a placeholder list: in(3) gives "?,?,?", and any count below 2 gives a single "?".
     */
    static String in(int count) { return "?" + ",?".repeat(Math.max(0, count - 1)); }

    /** Abfrage direkt ueber die Treiber-Klasse; nach einem Fehler 30 s Pause. */
    List<Map<String, Object>> rows(String sql, List<Object> params) {
        if (!enabled) return List.of();
        // For 30 seconds after a failure every call returns an empty list without contacting the
        // server, so callers get the same result as for a query with no rows.
        if (System.currentTimeMillis() - failedAt < 30_000) return List.of(); // Backoff nach Fehler
        try (Connection conn = driver().connect(url, props);
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            int i = 1;
            for (Object p : params) stmt.setObject(i++, p);
            try (ResultSet rs = stmt.executeQuery()) {
                return read(rs);
            }
        } catch (SQLException | ReflectiveOperationException e) {
            failedAt = System.currentTimeMillis();
            // Only the exception type and SQLState are logged, not the message or the SQL.
            log.warning("Datenbankabfrage fehlgeschlagen: " + e.getClass().getSimpleName()
                    + (e instanceof SQLException s ? " (SQLState " + s.getSQLState() + ")" : ""));
            return List.of();
        }
    }

    private static Driver driver() throws ReflectiveOperationException {
        // The driver is instantiated directly from its class, so DriverManager is never consulted;
        // a missing class surfaces as ReflectiveOperationException.
        Class<?> c = Class.forName("org.mariadb.jdbc.Driver");
        return (Driver) c.getDeclaredConstructor().newInstance();
    }

    static List<Map<String, Object>> read(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<Map<String, Object>> out = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            // Keys are column labels in select order; if two columns share a label, only the later
            // value is kept.
            for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), rs.getObject(i));
            out.add(row);
        }
        return out;
    }

    /** Fuehrt work in einer eigenen Verbindung als Transaktion aus; bei Fehler Rollback. */
    <T> T transaction(Work<T> work) throws SQLException {
        if (!enabled) throw new SQLException("db.user ist leer", "08000");
        Driver driver;
        try { driver = driver(); } catch (ReflectiveOperationException e) { throw new SQLException("MariaDB-Treiber fehlt", "08000", e); }
        try (Connection conn = driver.connect(url, props)) {
            if (conn == null) throw new SQLException("keine Verbindung", "08000");
            // With auto-commit off, all statements of work commit or roll back together, and
            // try-with-resources closes the connection after either path.
            conn.setAutoCommit(false);
            try {
                T result = work.run(conn);
                conn.commit();
                return result;
            } catch (SQLException | RuntimeException e) {
                // A failing rollback is ignored so that the original exception is the one
                // rethrown.
                try { conn.rollback(); } catch (SQLException ignored) {}
                throw e;
            }
        }
    }

    interface Work<T> { T run(Connection conn) throws SQLException; }

    /** Lesbare Meldung fuer einen Datenbankfehler. */
    static String explain(SQLException e) {
        String state = e.getSQLState() == null ? "" : e.getSQLState();
        int code = e.getErrorCode();
        // Access-denied cases are checked first, by vendor error code or by SQLState 42000 with
        // "denied" in the message; String.valueOf keeps a null message from throwing.
        if (code == 1142 || code == 1044 || code == 1045 || (state.startsWith("42000") && String.valueOf(e.getMessage()).contains("denied"))) {
            return "Der Datenbank-Benutzer (db.user) hat keine Rechte zum Loeschen. Noetig: GRANT SELECT, DELETE ON <litebans-db>.* TO <db.user>";
        }
        // SQLState class 08 is the standard connection-exception class.
        if (state.startsWith("08")) return "Keine Verbindung zur Datenbank (SQLState " + state + "). Stimmen db.host, db.port, db.user und db.password?";
        return "Datenbankfehler " + e.getClass().getSimpleName() + " (SQLState " + state + ", Code " + code + ")";
    }

    static String str(Object o) { return o == null ? null : o.toString(); }
    /**
     * Numbers are truncated via longValue and null gives 0; other values are parsed from their
     * text, which throws NumberFormatException if the text is not an integer.
     */
    static long lng(Object o) { return o instanceof Number n ? n.longValue() : o == null ? 0L : Long.parseLong(o.toString()); }
}
