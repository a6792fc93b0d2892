/*
 * Provides the tenant MySQL server that migration tests use. start and stop pass their arguments
 * to a bash script and throw when it exits non-zero. connect opens a JDBC connection with the
 * program's own URL pattern and credentials. exec runs statements in order. table turns a table
 * into a list of strings, so the outcomes on two databases can be compared with equals.
 */
package com.solbedex.dockermanagement.migrate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import com.solbedex.dockermanagement.core.config.DockerDataBaseSetting;

/** Starts and stops the tenant MySQL stand-in (src/test/resources/migrate/tenant-mysql.sh); reads tables. */
public final class TenantMysql {

    /**
     * The path is relative, so the script is found only when the JVM's working directory is the
     * project root.
     */
    private static final String SCRIPT = "src/test/resources/migrate/tenant-mysql.sh";

    public static void start(String dir, String addresses, String rootPassword) throws Exception {
        run("start", dir, addresses, rootPassword);
    }

    public static void stop(String dir) throws Exception {
        run("stop", dir);
    }

    private static void run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("bash", SCRIPT));
        command.addAll(List.of(args));
        // inheritIO sends the script's output to the test console, and waitFor blocks until the
        // script ends. Any non-zero exit code becomes an exception that names the full command.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("tenant MySQL stand-in: " + command + " failed");
        }
    }

    /** A connection as the program makes it (DockerDataBaseSetting) to the container at this address. */
    public static Connection connect(String address) throws SQLException {
        // DockerDataBaseSetting.url is used as a MessageFormat pattern, and the address is
        // substituted as argument {0}.
        return DriverManager.getConnection(MessageFormat.format(DockerDataBaseSetting.url, address),
                DockerDataBaseSetting.user, DockerDataBaseSetting.password);
    }

    public static void exec(Connection conn, String... sql) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            for (String s : sql) {
                // A single Statement is reused for each string, in the order given. The first
                // failure throws and the remaining strings are not run, and the try block closes
                // the statement either way.
                statement.execute(s);
            }
        }
    }

    /** The table's definition and its rows (ordered by the first column, every value as hex bytes). */
    public static List<String> table(Connection conn, String table) throws SQLException {
        List<String> out = new ArrayList<>();
        try (Statement statement = conn.createStatement()) {
            try (ResultSet rs = statement.executeQuery("SHOW CREATE TABLE " + table)) {
                // SHOW CREATE TABLE returns the table name in column 1 and its CREATE statement in
                // column 2. That definition becomes the first element of the result.
                rs.next();
                out.add(rs.getString(2));
            }
            // ORDER BY 1 sorts the rows by the first column, so two dumps of equal data list their
            // rows in the same order.
            try (ResultSet rs = statement.executeQuery("SELECT * FROM " + table + " ORDER BY 1")) {
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        byte[] value = rs.getBytes(i);
                        // Raw bytes in hex sidestep charset and formatting differences. SQL NULL
                        // becomes the text NULL, which stays distinct from an empty value (empty
                        // hex). For example, the row ('ab', NULL) becomes 6162|NULL|.
                        row.append(value == null ? "NULL" : HexFormat.of().formatHex(value)).append('|');
                    }
                    out.add(row.toString());
                }
            }
        }
        return out;
    }
}
