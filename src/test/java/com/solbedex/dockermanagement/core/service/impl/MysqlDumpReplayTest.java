/*
 * Builds a small database full of awkward values and dumps it with MysqlTableStructureBackup, the
 * way backImages does. It then replays the dump files through SystemMigrateServiceImpl.readFileSQL
 * into a second MySQL server started by TenantMysql and compares the tables row by row. One
 * progress key runs through both backup helpers and the zipper. The test checks that the progress
 * they report adds up to the work count that backImages computes before it starts. up starts the
 * target server before the test, and down stops it and drops the source database.
 */
package com.solbedex.dockermanagement.core.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solbedex.dockermanagement.core.common.BackSystemCache;
import com.solbedex.dockermanagement.core.config.DockerDataBaseSetting;
import com.solbedex.dockermanagement.core.util.DirectoryZipper;
import com.solbedex.dockermanagement.core.util.MysqlTableStructureBackup;
import com.solbedex.dockermanagement.migrate.TenantMysql;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dump MysqlTableStructureBackup writes (as backImages calls it) from a database on the MariaDB at
 * 127.0.0.1, replayed as revertSystem replays it into a tenant MySQL stand-in at 127.0.0.2.
 */
class MysqlDumpReplayTest {

    static final String DB = "i4_dump_src";
    static final String MYSQL_DIR = "target/tenant-mysql-dump";
    static final String SOURCE = "jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=utf8";

    @BeforeAll
    static void up() throws Exception {
        // The target server runs with the database password held in DockerDataBaseSetting, the one
        // readFileSQL's caller would connect with.
        TenantMysql.start(MYSQL_DIR, "127.0.0.2", DockerDataBaseSetting.password);
    }

    @AfterAll
    static void down() throws Exception {
        TenantMysql.stop(MYSQL_DIR);
        try (Connection src = DriverManager.getConnection(SOURCE, "root", "")) {
            TenantMysql.exec(src, "DROP DATABASE IF EXISTS " + DB);
        }
    }

    @Test
    void dumpReplaysIntoAnotherDatabaseInAsManyStepsAsBackImagesCounts(@TempDir Path dir) throws Exception {
        String path = dir.resolve("s").toString();
        List<String> customer, orders;
        try (Connection src = DriverManager.getConnection(SOURCE, "root", "")) {
            // The rows hold a doubled quote, semicolons inside strings and comments, backslashes,
            // line breaks followed by a -- sequence, binary bytes, a multi-byte name, NULLs and a
            // negative decimal. A replay that split statements on those characters would break.
            // The foreign key on orders also needs customer rows to be present first.
            TenantMysql.exec(src, "DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB, "USE " + DB,
                    "CREATE TABLE customer (id INT PRIMARY KEY, name VARCHAR(40) NOT NULL, note TEXT, photo BLOB,"
                            + " joined DATETIME, balance DECIMAL(10,2)) COMMENT 'people; who buy'",
                    "CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT NOT NULL, item VARCHAR(40),"
                            + " CONSTRAINT fk_customer FOREIGN KEY (customer_id) REFERENCES customer (id))",
                    "CREATE TABLE empty_one (id INT)",
                    "INSERT INTO customer VALUES (1, 'O''Brien; \\\\ back', 'line1\\nline2\\r-- x', X'00FF27', '2024-02-29 12:30:00', 12.50),"
                            + " (2, '张三', NULL, NULL, NULL, -3.00)",
                    "INSERT INTO orders VALUES (10, 1, 'tea'), (11, 2, 'cake;'), (12, 1, NULL)");
            // Rows are captured from the source before the dump, so the comparison uses the
            // source's own rendering of them.
            customer = TenantMysql.table(src, DB + ".customer");
            orders = TenantMysql.table(src, DB + ".orders");

            // backImages: initProgress with this count, then the helpers, then the zip of what they wrote
            int totalWork = MysqlTableStructureBackup.totalWorkStructures(src, DB) + 1
                    + MysqlTableStructureBackup.totalWorkTablesData(src, DB) * 2;
            String key = "i4-dump";
            // The assertion needs progress times 10,000 to round to totalWork. This holds when
            // each step adds one unit out of 1,000,000 and progress is a percentage, e.g. 7 units
            // give 0.0007, times 10,000 gives 7.
            BackSystemCache.initProgress(key, 1_000_000);
            MysqlTableStructureBackup.backupTableStructures(src, path, DB, key);
            MysqlTableStructureBackup.backupTablesDataToSql(src, path, DB, key);
            DirectoryZipper.zipDirectory(path, dir.resolve("output.zip").toString(), key);
            // Rounding absorbs floating-point error in the accumulated progress.
            assertEquals(totalWork, Math.round(BackSystemCache.getProgress(key) * 10_000));
        }

        SystemMigrateServiceImpl service = new SystemMigrateServiceImpl();
        try (Connection target = TenantMysql.connect("127.0.0.2")) {
            File dbDir = new File(path, DB);
            // The structure file goes first, so every table, including the one the foreign key
            // points to, exists before any data file is replayed.
            service.readFileSQL(new FileInputStream(new File(dbDir, "structure.sql")), target);
            File[] files = dbDir.listFiles();
            // The remaining files run in the order their modification times give, the order in
            // which the backup wrote them.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (File file : files) {
                // structure.sql is skipped here because it was already replayed.
                if (!file.getName().equals("structure.sql")) {
                    service.readFileSQL(new FileInputStream(file), target);
                }
            }
            assertEquals(customer, TenantMysql.table(target, DB + ".customer"));
            assertEquals(orders, TenantMysql.table(target, DB + ".orders"));
            // empty_one has no rows, yet the table must exist on the target; table returns a
            // single entry for it.
            assertEquals(1, TenantMysql.table(target, DB + ".empty_one").size());
        }
    }
}
