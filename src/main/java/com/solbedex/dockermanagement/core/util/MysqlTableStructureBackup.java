package com.solbedex.dockermanagement.core.util;

import com.solbedex.dockermanagement.core.common.BackSystemCache;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 把 MySQL 库导出为 SQL 脚本：每个库一个目录，structure.sql 放建库建表语句，每张表一个数据脚本。
 * 每条语句占一行，以 ";" 结尾，供 ScriptRunner 回放。
 */
public class MysqlTableStructureBackup {

    private static final List<String> SYSTEM_DATABASES = Arrays.asList("information_schema", "mysql", "performance_schema", "sys");

    /**
     * 用户库（不含系统库）
     */
    public static List<String> getDatabases(Connection conn) throws SQLException {
        List<String> databases = new ArrayList<>();
        try (Statement statement = conn.createStatement(); ResultSet rs = statement.executeQuery("SHOW DATABASES")) {
            while (rs.next()) {
                String database = rs.getString(1);
                if (!SYSTEM_DATABASES.contains(database.toLowerCase())) {
                    databases.add(database);
                }
            }
        }
        return databases;
    }

    /**
     * 备份表结构的进度步数：每张表一步（backImages 另加一步，是压缩 structure.sql 那一步）
     */
    public static int totalWorkStructures(Connection conn, String database) throws SQLException {
        return getTables(conn, database).size();
    }

    /**
     * 备份表数据的进度步数：每张表一步（backImages 乘 2，另一步是压缩该表的数据脚本）
     */
    public static int totalWorkTablesData(Connection conn, String database) throws SQLException {
        return getTables(conn, database).size();
    }

    public static void backupTableStructures(Connection conn, String path, String database, String progressKey) throws SQLException {
        File file = new File(databaseDir(path, database), "structure.sql");
        try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8.name());
             Statement statement = conn.createStatement()) {
            writer.println("CREATE DATABASE IF NOT EXISTS " + quoteName(database) + ";");
            writer.println("USE " + quoteName(database) + ";");
            for (String table : getTables(conn, database)) {
                try (ResultSet rs = statement.executeQuery("SHOW CREATE TABLE " + quoteName(database) + "." + quoteName(table))) {
                    rs.next();
                    writer.println("DROP TABLE IF EXISTS " + quoteName(table) + ";");
                    writer.println(rs.getString(2).replaceAll("\\s*\\n\\s*", " ") + ";");
                }
                BackSystemCache.updateProgress(progressKey);
            }
        } catch (IOException e) {
            throw new SQLException("写入表结构失败: " + file, e);
        }
    }

    public static void backupTablesDataToSql(Connection conn, String path, String database, String progressKey) throws SQLException {
        File dir = databaseDir(path, database);
        for (String table : getTables(conn, database)) {
            List<String> inserts = new ArrayList<>();
            try (Statement statement = conn.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT * FROM " + quoteName(database) + "." + quoteName(table))) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    StringBuilder values = new StringBuilder();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        values.append(i == 1 ? "" : ", ").append(literal(rs, i, meta.getColumnType(i)));
                    }
                    inserts.add("INSERT INTO " + quoteName(table) + " VALUES (" + values + ");");
                }
            }
            File file = new File(dir, table + ".sql");
            try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
                writer.println("USE " + quoteName(database) + ";");
                inserts.forEach(writer::println);
            } catch (IOException e) {
                throw new SQLException("写入表数据失败: " + file, e);
            }
            BackSystemCache.updateProgress(progressKey);
        }
    }

    private static List<String> getTables(Connection conn, String database) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (Statement statement = conn.createStatement();
             ResultSet rs = statement.executeQuery("SHOW FULL TABLES FROM " + quoteName(database) + " WHERE Table_type = 'BASE TABLE'")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        return tables;
    }

    private static File databaseDir(String path, String database) {
        File dir = new File(path, database);
        dir.mkdirs();
        return dir;
    }

    private static String quoteName(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    private static String literal(ResultSet rs, int column, int type) throws SQLException {
        switch (type) {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                byte[] bytes = rs.getBytes(column);
                if (bytes == null) {
                    return "NULL";
                }
                StringBuilder hex = new StringBuilder("X'");
                for (byte b : bytes) {
                    hex.append(String.format("%02X", b));
                }
                return hex.append("'").toString();
            default:
                String value = rs.getString(column);
                if (value == null) {
                    return "NULL";
                }
                return "'" + value.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r").replace("\u0000", "\\0") + "'";
        }
    }
}
