/*
 * Walks one tenant through backup, download, chunked re-upload, readiness check and restore
 * against the running context. The per-class lifecycle and the Order annotations make the tests
 * share fields and files and run in sequence. deploy() starts a MySQL container and demo-system,
 * seeds a shop database through TenantMysql and records its table contents. Order 1 records each
 * container's image id; order 4 removes the containers and images as on a new host; order 5
 * restores and compares images, statuses and data with what was recorded. Orders 6 and 7 cover a
 * tenant without a database and an archive with a dump removed, so no test here can run on its
 * own.
 */
package com.solbedex.dockermanagement.migrate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.github.dockerjava.api.DockerClient;
import com.solbedex.dockermanagement.ContextTestBase;
import com.solbedex.dockermanagement.core.config.BaseDockerClientProxy;
import com.solbedex.dockermanagement.core.constant.PathMapping;
import com.solbedex.dockermanagement.dao.DockerImageDao;
import com.solbedex.dockermanagement.lic.LicScheduler;
import com.solbedex.dockermanagement.service.IDockerImageService;
import com.solbedex.dockermanagement.service.impl.DockerComposeService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.util.FileSystemUtils;

/**
 * Back up, download, upload in chunks, check and restore one tenant, in that order. The Docker stand-in
 * numbers containers in creation order: MySQL 127.0.0.2 and demo-system .3 at start, .4 and .5 on restore.
 * TenantMysql stands in for the MySQL container at .2, then (a new host's, empty) at .4.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SystemMigrateTest extends ContextTestBase {

    /**
     * MYSQL_DIR is the data folder TenantMysql runs from, under the build's target directory.
     */
    static final String T = "i4mig", API = "/api/docker/", MYSQL_DIR = "target/tenant-mysql-migrate";
    /**
     * A path relative to the working directory; it is the same path backSystem answers with.
     */
    static final Path ZIP = Paths.get("back", T, "output.zip");

    @Autowired MockMvc mvc;
    @Autowired DockerComposeService compose;
    @Autowired BaseDockerClientProxy proxy;
    @Autowired IDockerImageService dockerImageService;
    @Autowired LicScheduler licScheduler;

    /**
     * Filled in order 1 and read in orders 4 and 5, after the original images have been removed.
     */
    final Map<String, String> imageIds = new HashMap<>();
    /**
     * Read from the container's environment and reused in order 4, so the empty MySQL the restore
     * writes into accepts the same login.
     */
    String rootPassword;
    List<String> customer, orders;

    @BeforeAll
    void deploy() throws Exception {
        // Two services given as alternating name/version pairs.
        deploy(T, "all-product-mysql", "8.0", "demo-system", "1.0");
        assertEquals("http://127.0.0.2", dockerImageService.listAll(T).get(0).get("ipAddress"));
        // 20 is the length of the "MYSQL_ROOT_PASSWORD=" prefix, so substring(20) leaves only the
        // password.
        rootPassword = Arrays.stream(docker().inspectContainerCmd(T + "-all-product-mysql").exec().getConfig().getEnv())
                .filter(e -> e.startsWith("MYSQL_ROOT_PASSWORD=")).findFirst().get().substring(20);
        TenantMysql.start(MYSQL_DIR, "127.0.0.2", rootPassword);
        try (Connection c = TenantMysql.connect("127.0.0.2")) {
            // Creates two tables linked by a foreign key, so the backup has to carry a dependency
            // between tables.
            TenantMysql.exec(c, "CREATE DATABASE shop", "USE shop",
                    "CREATE TABLE customer (id INT PRIMARY KEY, name VARCHAR(40))",
                    "CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT, FOREIGN KEY (customer_id) REFERENCES customer (id))",
                    "INSERT INTO customer VALUES (1, 'Ann'), (2, 'Bo')", "INSERT INTO orders VALUES (7, 2), (8, 1)");
            // A snapshot of both tables taken before any backup, used as the expected result in
            // order 5.
            customer = TenantMysql.table(c, "shop.customer");
            orders = TenantMysql.table(c, "shop.orders");
        }
    }

    @AfterAll
    void cleanUp() throws Exception {
        TenantMysql.stop(MYSQL_DIR);
        // Removes the backup folders of both tenants this class uses.
        FileSystemUtils.deleteRecursively(Paths.get("back", T));
        FileSystemUtils.deleteRecursively(Paths.get("back", "i4nodb"));
        FileSystemUtils.deleteRecursively(Paths.get("/" + T)); // containerDatabase's data folder
    }

    @Test
    @Order(1)
    void backSystemZipsATarPerDeployedServiceAndTheDumps() throws Exception {
        // Image ids are recorded per service name before anything is removed, so the restored
        // images can be checked as the very same images.
        for (Map<String, String> s : dockerImageService.listAll(T)) {
            imageIds.put(s.get("name"), docker().inspectContainerCmd(s.get("containerId")).exec().getImageId());
        }
        // The backup runs to completion within the request and answers with the relative path of
        // the archive.
        mvc.perform(get(API + "backSystem").param("tenantId", T)).andExpect(content().string("back/" + T + "/output.zip"));
        // The archive holds one tar per service plus a structure dump and one dump per table under
        // the database's name. The set compares names only, and only the shop database appears.
        assertEquals(Set.of("all-product-mysql.tar", "demo-system.tar", "shop/structure.sql", "shop/customer.sql", "shop/orders.sql"),
                entries(ZIP));
        // Progress reads 100.0 once the backup request has returned.
        mvc.perform(get(API + "backSystemProgress").param("tenantId", T)).andExpect(content().string("100.0"));
    }

    @Test
    @Order(2)
    void backDownloadSendsTheRangeAsked() throws Exception {
        byte[] zip = Files.readAllBytes(ZIP);
        int n = zip.length;
        // An HTTP range is inclusive: bytes 10–99 are 90 bytes, which copyOfRange(zip, 10, 100)
        // gives because its end is exclusive. The total after the slash is the full length n.
        MvcResult part = mvc.perform(get(API + "backDownload").param("tenantId", T).header("Range", "bytes=10-99"))
                .andExpect(status().isPartialContent()).andExpect(header().string("Content-Range", "bytes 10-99/" + n)).andReturn();
        assertArrayEquals(Arrays.copyOfRange(zip, 10, 100), part.getResponse().getContentAsByteArray());
        // An open range "100-" runs to the last byte, n - 1.
        MvcResult rest = mvc.perform(get(API + "backDownload").param("tenantId", T).header("Range", "bytes=100-"))
                .andExpect(header().string("Content-Range", "bytes 100-" + (n - 1) + "/" + n)).andReturn();
        assertArrayEquals(Arrays.copyOfRange(zip, 100, n), rest.getResponse().getContentAsByteArray());
    }

    @Test
    @Order(3)
    void chunksUploadedThenMergedRebuildTheZip() throws Exception {
        byte[] zip = Files.readAllBytes(ZIP);
        // The existing file is made 4096 bytes longer than the real archive, so a merge that only
        // overwrote the start would leave trailing zeros and fail the final comparison.
        Files.write(ZIP, new byte[zip.length + 4096]); // a larger archive from before, to be replaced whole
        // The cuts give three chunks with a one-byte middle one. For a 1001-byte archive they are
        // {0, 500, 501, 1001}, giving chunks of 500, 1 and 500 bytes.
        int[] cuts = {0, zip.length / 2, zip.length / 2 + 1, zip.length};
        for (int i = 1; i <= 3; i++) {
            // Chunk indexes start at 1; every chunk before the last is answered 201 and the last
            // one 200.
            mvc.perform(multipart(API + "doPost").file(new MockMultipartFile("data", Arrays.copyOfRange(zip, cuts[i - 1], cuts[i])))
                    .param("tenantId", T).param("index", "" + i).param("total", "3"))
                    .andExpect(jsonPath("$.status").value(i < 3 ? 201 : 200));
        }
        mvc.perform(get(API + "merge").param("tenantId", T)).andExpect(jsonPath("$.code").value("200"));
        assertArrayEquals(zip, Files.readAllBytes(ZIP));
    }

    @Test
    @Order(4)
    void revertSystemCheckAnswersNoBackupDeployedOrReady() throws Exception {
        // 201 means the tenant has no backup, 202 means its services are still deployed, and 200
        // (below) means a restore can start.
        mvc.perform(get(API + "revertSystemCheck").param("tenantId", "i4none")).andExpect(jsonPath("$.code").value(201));
        mvc.perform(get(API + "revertSystemCheck").param("tenantId", T)).andExpect(jsonPath("$.code").value(202));
        // as on a new host: no containers, no images, an empty MySQL where the new container will be
        for (Map<String, String> s : dockerImageService.listAll(T)) {
            // Containers and images are removed by force, the images by the ids recorded in order
            // 1.
            docker().removeContainerCmd(s.get("containerId")).withForce(true).exec();
            docker().removeImageCmd(imageIds.get(s.get("name"))).withForce(true).exec();
        }
        TenantMysql.stop(MYSQL_DIR);
        // The same root password as the original container.
        TenantMysql.start(MYSQL_DIR, "127.0.0.4", rootPassword);
        mvc.perform(get(API + "revertSystemCheck").param("tenantId", T)).andExpect(jsonPath("$.code").value(200));
    }

    @Test
    @Order(5)
    void revertSystemLoadsTagsStartsAndReplays() throws Exception {
        // The restore runs on its own thread so the test thread can poll progress while it works.
        Future<MvcResult> revert = Executors.newSingleThreadExecutor()
                .submit(() -> mvc.perform(get(API + "revertSystem").param("tenantId", T)).andReturn());
        List<Double> seen = new ArrayList<>();
        // Progress is sampled every 500 ms until the restore request returns.
        while (!revert.isDone()) {
            seen.add(progress());
            Thread.sleep(500);
        }
        // "A" is the restore's success answer, as against "E" in order 7.
        assertEquals("A", com.jayway.jsonpath.JsonPath.read(revert.get().getResponse().getContentAsString(), "$.data"));
        seen.add(progress());
        // Progress never goes backwards: the samples must already be in sorted order.
        assertEquals(seen.stream().sorted().collect(Collectors.toList()), seen);
        int files = entries(ZIP).size(); // totalWork = 2 + files * 2; the last step comes after the final wait
        // With the five archive entries, totalWork is 12, so the value before the final step is
        // 11/12 × 100 ≈ 91.67. It must equal the server's double exactly.
        assertTrue(seen.contains((2 * files + 1) / (double) (2 * files + 2) * 100), seen.toString());
        assertEquals(100.0, seen.get(seen.size() - 1));

        for (Map<String, String> s : dockerImageService.listAll(T)) {
            // The restored image must be found under the configured path prefix plus name:version
            // and carry the original id.
            String image = PathMapping.getPath() + s.get("name") + ":" + s.get("version");
            assertEquals(imageIds.get(s.get("name")), docker().inspectImageCmd(image).exec().getId());
            // Each service must show the running status, and its container must use the original
            // image.
            assertEquals("运行中", s.get("stats"));
            assertEquals(imageIds.get(s.get("name")), docker().inspectContainerCmd(s.get("containerId")).exec().getImageId());
        }
        // The MySQL instance at the new address must hold exactly the rows captured before the
        // backup.
        try (Connection c = TenantMysql.connect("127.0.0.4")) {
            assertEquals(customer, TenantMysql.table(c, "shop.customer"));
            assertEquals(orders, TenantMysql.table(c, "shop.orders"));
        }
    }

    @Test
    @Order(6)
    void backSystemWithoutAReachableDatabaseStillZipsTheTars() throws Exception {
        // A tenant with a single service and no MySQL, so there is no database to dump.
        deploy("i4nodb", "demo-web", "1.0");
        mvc.perform(get(API + "backSystem").param("tenantId", "i4nodb")).andExpect(content().string("back/i4nodb/output.zip"));
        // The backup still succeeds, and its archive holds only that service's tar.
        assertEquals(Set.of("demo-web.tar"), entries(Paths.get("back", "i4nodb", "output.zip")));
    }

    @Test
    @Order(7)
    void revertSystemWithADumpMissingStopsBeforeTheOtherServicesAndIsNotLeftBusy() throws Exception {
        // Copies every entry except the structure dump into a sibling file. Each entry is a fresh
        // ZipEntry built from the name alone, so no size or compression data is carried over from
        // the source.
        try (ZipFile in = new ZipFile(ZIP.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(ZIP.resolveSibling("broken.zip")))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                if (!e.getName().equals("shop/structure.sql")) {
                    out.putNextEntry(new ZipEntry(e.getName()));
                    out.write(in.getInputStream(e).readAllBytes());
                }
            }
        }
        // The broken archive replaces the good one at the path the restore reads.
        Files.move(ZIP.resolveSibling("broken.zip"), ZIP, StandardCopyOption.REPLACE_EXISTING);
        Map<String, String> system = dockerImageService.listAll(T).stream().filter(s -> s.get("name").equals("demo-system")).findFirst().get();
        // demo-system is stopped first, so its status afterwards shows whether the restore went on
        // to start it.
        docker().stopContainerCmd(system.get("containerId")).exec();

        String answer = mvc.perform(get(API + "revertSystem").param("tenantId", T)).andReturn().getResponse().getContentAsString();
        assertEquals("E", com.jayway.jsonpath.JsonPath.read(answer, "$.data"));
        // After the failing dump, demo-system is still reported as not running: the restore did
        // not reach it.
        assertEquals("未运行", dockerImageService.listAll(T).stream().filter(s -> s.get("name").equals("demo-system")).findFirst().get().get("stats"));
        assertEquals(100.0, progress()); // ended: a new restore is not answered "B"
    }

    void deploy(String tenantId, String... nameVersion) {
        // Old backup output for the tenant is cleared, so an earlier run's archive can't be
        // mistaken for this run's.
        FileSystemUtils.deleteRecursively(Paths.get("back", tenantId).toFile());
        List<Map<String, String>> services = new ArrayList<>();
        for (int i = 0; i < nameVersion.length; i += 2) {
            services.add(new HashMap<>(Map.of("name", nameVersion[i], "version", nameVersion[i + 1])));
        }
        DockerImageDao.addTenant(tenantId, tenantId, tenantId + ".example");
        DockerImageDao.addDockerImageStatic(tenantId, services);
        // The license flag is on before start, as in the other tests that start services.
        licScheduler.setFlag(tenantId, true);
        // Starts the services within this call, which is what lets deploy() read the container's
        // settings right after.
        compose.start(tenantId, services);
    }

    double progress() throws Exception {
        // Always asks for tenant T; the plain-text body is parsed as a double.
        return Double.parseDouble(mvc.perform(get(API + "revertSystemProgress").param("tenantId", T))
                .andReturn().getResponse().getContentAsString());
    }

    DockerClient docker() {
        return proxy.getDockerClient();
    }

    static Set<String> entries(Path zip) throws Exception {
        // Entry names only, as a set, so the order in the archive does not matter.
        try (ZipFile z = new ZipFile(zip.toFile())) {
            return z.stream().map(ZipEntry::getName).collect(Collectors.toSet());
        }
    }
}
