/*
 * Drives the tenant service endpoints under /docker and /api/docker through MockMvc, then checks
 * the result directly on the Docker engine through the client from BaseDockerClientProxy. Most
 * tests make a fresh tenant through tenant(), with a random id, its own image versions and a
 * license flag, so containers and images from different tests never overlap. The helpers call
 * endpoints, parse the fastjson replies and list containers by the tenant's name prefix. TENANTS
 * collects every id, so removeDataDirs can delete the per-tenant data directories after the class.
 * Containers are named <tenant>-<service>, and the tenant network is <tenant>-solbedex-network.
 */
package com.solbedex.dockermanagement.docker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.Image;
import com.solbedex.dockermanagement.ContextTestBase;
import com.solbedex.dockermanagement.core.config.BaseDockerClientProxy;
import com.solbedex.dockermanagement.core.util.DockerClientUtils;
import com.solbedex.dockermanagement.dao.DockerImageDao;
import com.solbedex.dockermanagement.lic.LicScheduler;
import com.solbedex.dockermanagement.proxy.ProxyMappingGroup;
import com.solbedex.dockermanagement.tools.ContainerStatsVo;
import com.solbedex.dockermanagement.tools.DockerStatsSnapshot;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Collectors;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/** The tenant service jobs on the Docker Engine stand-in. */
class DockerServiceJobsTest extends ContextTestBase {
    /**
     * Four services written as name:version; all-product-mysql is the database that the start,
     * clean and update tests treat apart from the others.
     */
    static final String[] STACK = {"all-product-mysql:8.0", "all-product-redis:7", "base-system:1.0", "base-portal:1.0"};
    /**
     * Static because removeDataDirs is static and runs once, after every test.
     */
    static final Set<String> TENANTS = new HashSet<>();

    @Autowired MockMvc mvc;
    @Autowired LicScheduler licScheduler;
    @Autowired BaseDockerClientProxy proxy;

    /** A tenant behind the license check, as an import would set it; own image versions, so no other test's containers hold them. */
    String tenant(boolean licensed, String... services) {
        // t plus eight characters of a UUID, e.g. t1a2b3c4d, gives a short prefix that does not
        // repeat between tests.
        String t = "t" + UUID.randomUUID().toString().substring(0, 8);
        List<Map<String, String>> list = new ArrayList<>();
        // Each entry must contain a colon. The tenant id is appended to the version, e.g.
        // base-system:1.0 for tenant t1a2b3c4d becomes version 1.0-t1a2b3c4d.
        for (String s : services) list.add(new HashMap<>(Map.of("name", s.split(":")[0], "version", s.split(":")[1] + "-" + t)));
        DockerImageDao.addTenant(t, "Tenant " + t, t + ".example.test");
        DockerImageDao.addDockerImageStatic(t, list);
        // With licensed false, the tenant is in place but fails the license check.
        licScheduler.setFlag(t, licensed);
        TENANTS.add(t);
        return t;
    }

    @AfterAll
    static void removeDataDirs() {
        // Only ids recorded in TENANTS are deleted; deleteQuietly does not throw when a directory
        // is missing.
        TENANTS.forEach(t -> FileUtils.deleteQuietly(new File("/" + t))); // containerDatabase's /<tenant>/<name>/data
    }

    JSONObject call(RequestBuilder request) throws Exception {
        // The body is read as UTF-8 so the Chinese status strings compare correctly; callers check
        // the code field in the body, not the HTTP status.
        return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    JSONObject post(String path, Object body) throws Exception {
        return call(MockMvcRequestBuilders.post(path).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body)));
    }

    DockerClient docker() { return proxy.getDockerClient(); }

    /**
     * Lookup by exact container name; tests take a null result to mean the container was removed.
     */
    Container container(String name) { return DockerClientUtils.getContainerByName(docker(), name); }

    /** The tenant's containers, newest first (the engine's order). */
    List<String> containers(String t) {
        // The dash after the id keeps one tenant from matching the containers of another whose id
        // begins the same way.
        return DockerClientUtils.listContainerNameAll(docker()).stream().filter(n -> n.startsWith(t + "-")).collect(Collectors.toList());
    }

    Set<String> imageIds() { return docker().listImagesCmd().exec().stream().map(Image::getId).collect(Collectors.toSet()); }

    Map<String, JSONObject> listAll(String t) throws Exception {
        // Keys the services by name; toMap throws if two entries share a name.
        return call(get("/docker/listAll").param("tenantId", t)).getJSONArray("data").stream()
                .map(o -> (JSONObject) o).collect(Collectors.toMap(o -> o.getString("name"), o -> o));
    }

    @Test
    void listTenantShowsTheTenantPutInPlace() throws Exception {
        String t = tenant(true, STACK);
        // The listed tenant carries exactly the id, name and domain that tenant() gave it.
        assertThat(call(get("/docker/listTenant")).getJSONArray("data").toJavaList(Map.class))
                .contains(Map.of("tenantId", t, "tenantName", "Tenant " + t, "domainName", t + ".example.test"));
    }

    @Test
    void startAllCreatesTheNetworkTheDatabaseFirstThenTheOthersAndListAllShowsEachState() throws Exception {
        String t = tenant(true, STACK);
        // Before startAll, every service reports 未部署.
        assertThat(listAll(t).values()).allMatch(s -> s.getString("stats").equals("未部署"));

        assertThat(post("/docker/startAll", Map.of("tenantId", t)).getIntValue("code")).isEqualTo(200);

        assertThat(docker().listNetworksCmd().withNameFilter(t + "-solbedex-network").exec()).hasSize(1);
        List<String> names = containers(t);
        // containers() lists the newest first, so the database as the last entry means it was
        // created before the other three.
        assertThat(names).hasSize(4).last().isEqualTo(t + "-all-product-mysql");
        // The database is attached to the tenant network and to no other.
        assertThat(docker().inspectContainerCmd(t + "-all-product-mysql").exec().getNetworkSettings().getNetworks())
                .containsOnlyKeys(t + "-solbedex-network");
        assertThat(docker().inspectContainerCmd(t + "-all-product-mysql").exec().getConfig().getEnv())
                .contains("MYSQL_ROOT_PASSWORD=i18-root-pw"); // docker.database.password
        Map<String, JSONObject> all = listAll(t);
        // Every service reports 运行中 and an ipAddress that is an http URL on a loopback address.
        assertThat(all.values()).allMatch(s -> s.getString("stats").equals("运行中") && s.getString("ipAddress").matches("http://127\\.0\\.\\d+\\.\\d+"));
        // The portal's port 80 is published on a host port from 81 to 88.
        assertThat(all.get("base-portal").getString("ports")).matches("80/tcp -> 8[1-8]");
        assertThat(all.get("base-system").getString("containerId")).isEqualTo(container(t + "-base-system").getId());

        // The container is stopped on the engine, outside the service, so the next listAll must
        // read the live state and show 未运行.
        docker().stopContainerCmd(all.get("base-system").getString("containerId")).exec();
        assertThat(listAll(t).get("base-system").getString("stats")).isEqualTo("未运行");
    }

    @Test
    void startAllAndUpdateAllAreRefusedWhileTheLicenseFlagIsOff() throws Exception {
        String t = tenant(false, STACK);
        // Both bulk jobs must answer 500 with the license-expired message and create no container.
        for (String job : List.of("/docker/startAll", "/docker/updateAll")) {
            JSONObject r = post(job, Map.of("tenantId", t));
            assertThat(r.getIntValue("code")).isEqualTo(500);
            assertThat(r.getString("msg")).isEqualTo("lic文件过期");
        }
        assertThat(containers(t)).isEmpty();
    }

    @Test
    void startOneAndStartCreateOnlyTheNamedServicesAndMessageShowsTheProgress() throws Exception {
        String t = tenant(true, STACK);
        post("/docker/startOne", Map.of("tenantId", t, "name", "base-system"));
        // Only the named service gets a container; the database is not started along with it.
        assertThat(containers(t)).containsExactly(t + "-base-system");
        assertThat(call(get("/docker/message").param("tenantId", t)).getJSONArray("data").toJavaList(String.class))
                .contains("开始启动", "已经创建网络", "base-system容器创建开始", "容器base-system创建成功", "完成启动");

        post("/docker/start", Map.of("tenantId", t, "names", List.of("all-product-redis", "base-portal")));
        assertThat(containers(t)).containsExactlyInAnyOrder(t + "-base-system", t + "-all-product-redis", t + "-base-portal");
        // The service all-product-redis runs the image redis, tagged with the per-tenant version
        // 7-<tenant>.
        assertThat(docker().inspectContainerCmd(t + "-all-product-redis").exec().getConfig().getImage()).isEqualTo("redis:7-" + t);
    }

    @Test
    void startStartsAStoppedServiceAndAStoppedDatabaseAgain() throws Exception {
        String t = tenant(true, "all-product-mysql:8.0", "base-system:1.0");
        post("/docker/startAll", Map.of("tenantId", t));
        Map<String, String> ids = new HashMap<>();
        for (String n : containers(t)) {
            ids.put(n, container(n).getId());
            // Stops each container on the engine, so the second startAll meets stopped containers,
            // including the database.
            docker().stopContainerCmd(n).exec();
        }
        post("/docker/startAll", Map.of("tenantId", t));
        for (String n : ids.keySet()) {
            // The ids are unchanged after the second startAll, so stopped containers are started
            // again rather than recreated.
            assertThat(container(n).getId()).isEqualTo(ids.get(n));
            assertThat(container(n).getStatus()).startsWith("Up");
        }
    }

    @Test
    void restartRestartsTheContainerAndLogsShowIt() throws Exception {
        String t = tenant(true, STACK);
        post("/docker/startOne", Map.of("tenantId", t, "name", "base-system"));
        assertThat(post("/docker/restart", Map.of("tenantId", t, "codeName", "base-system")).getIntValue("code")).isEqualTo(200);
        // Logs are fetched by container id for the last five minutes and then joined into one
        // text.
        JSONObject logs = post("/docker/logs", Map.of("containerId", container(t + "-base-system").getId(), "timeInMinutes", "5"));
        assertThat(String.join("\n", logs.getJSONArray("data").toJavaList(String.class)))
                .contains("container " + t + "-base-system created", "started on 127.0.", "restarted on 127.0.");
    }

    @Test
    void updateRecreatesContainersOnASupersededImageAndRemovesTheUntaggedImage() throws Exception {
        String t = tenant(true, STACK);
        post("/docker/startAll", Map.of("tenantId", t));
        Map<String, Container> before = new HashMap<>();
        containers(t).forEach(n -> before.put(n, container(n)));

        assertThat(post("/docker/updateAll", Map.of("tenantId", t)).getIntValue("code")).isEqualTo(200);

        // The database and redis keep their containers across updateAll.
        for (String kept : List.of("-all-product-mysql", "-all-product-redis"))
            assertThat(container(t + kept).getId()).isEqualTo(before.get(t + kept).getId());
        for (String n : List.of(t + "-base-system", t + "-base-portal")) {
            Container now = container(n);
            assertThat(now.getId()).isNotEqualTo(before.get(n).getId());
            // The base services get new containers; their old image is gone from the engine and
            // the new container's image is present.
            assertThat(imageIds()).doesNotContain(before.get(n).getImageId()).contains(now.getImageId());
        }

        String system = container(t + "-base-system").getId();
        post("/docker/updateOne", Map.of("tenantId", t, "name", "base-system"));
        // updateOne and then update with a single name each recreate base-system; the final id
        // must differ from the one before both calls and must not be null.
        post("/docker/update", Map.of("tenantId", t, "names", List.of("base-system")));
        assertThat(container(t + "-base-system").getId()).isNotIn(system, null);
    }

    @Test
    void cleanAllRemovesAllButTheDatabaseAndKeepsTheImages() throws Exception {
        String t = tenant(true, STACK);
        post("/docker/startAll", Map.of("tenantId", t));
        String systemImage = container(t + "-base-system").getImageId();
        assertThat(post("/docker/cleanAll", Map.of("tenantId", t)).getIntValue("code")).isEqualTo(200);
        // cleanAll leaves only the database container.
        assertThat(containers(t)).containsExactly(t + "-all-product-mysql");
        // cleanAll keeps the images on the engine.
        assertThat(imageIds()).contains(systemImage);
    }

    @Test
    void cleanOneAndCleanAlsoRemoveTheImagesButKeepTheDatabase() throws Exception {
        String t = tenant(true, STACK);
        post("/docker/startAll", Map.of("tenantId", t));
        String systemImage = container(t + "-base-system").getImageId(), portalImage = container(t + "-base-portal").getImageId();

        post("/docker/cleanOne", Map.of("tenantId", t, "name", "base-system"));
        assertThat(container(t + "-base-system")).isNull();
        // cleanOne removes the container together with its image, while the portal's image stays.
        assertThat(imageIds()).doesNotContain(systemImage).contains(portalImage);

        // all-product-mysql is named but survives, and all-product-redis was not named, so both
        // remain.
        post("/docker/clean", Map.of("tenantId", t, "names", List.of("base-portal", "all-product-mysql")));
        assertThat(containers(t)).containsExactlyInAnyOrder(t + "-all-product-mysql", t + "-all-product-redis");
        assertThat(imageIds()).doesNotContain(portalImage);
    }

    @Test
    void updateConfigRecreatesTheContainerWithTheExtraEnvironment() throws Exception {
        String t = tenant(true, STACK);
        post("/docker/startOne", Map.of("tenantId", t, "name", "base-system"));
        String old = container(t + "-base-system").getId();
        // The env map adds JAVA_OPTS; the recreated container must be running and still carry
        // TENANT_CODE next to it.
        post("/docker/update/config", Map.of("tenantId", t, "name", "base-system", "env", Map.of("JAVA_OPTS", "-Xmx512m")));
        Container now = container(t + "-base-system");
        assertThat(now.getId()).isNotEqualTo(old);
        assertThat(now.getStatus()).startsWith("Up");
        assertThat(docker().inspectContainerCmd(now.getId()).exec().getConfig().getEnv()).contains("JAVA_OPTS=-Xmx512m", "TENANT_CODE=" + t);
    }

    @Test
    void environmentShowsAndTogglesTheRegistry() throws Exception {
        // The setting toggles between 公共环境 and 测试环境; the second POST restores the starting value,
        // so later tests see the default again.
        assertThat(call(get("/docker/environment")).getString("data")).isEqualTo("公共环境");
        assertThat(call(MockMvcRequestBuilders.post("/docker/environment")).getIntValue("code")).isEqualTo(200);
        assertThat(call(get("/docker/environment")).getString("data")).isEqualTo("测试环境");
        call(MockMvcRequestBuilders.post("/docker/environment"));
        assertThat(call(get("/docker/environment")).getString("data")).isEqualTo("公共环境");
    }

    @Test
    void apiStartStartsTheListedServicesUnderTheTenantPrefix() throws Exception {
        // No tenant() call here: the service list comes in the request body, and the id is still
        // recorded for cleanup.
        String t = "t" + UUID.randomUUID().toString().substring(0, 8);
        TENANTS.add(t);
        List<Map<String, String>> list = List.of(new HashMap<>(Map.of("name", "all-product-mysql", "version", "8.0")),
                new HashMap<>(Map.of("name", "base-system", "version", "2.0")));
        assertThat(post("/api/docker/start", Map.of("tenantId", t, "list", list)).getIntValue("code")).isEqualTo(200);
        // Newest first, so base-system was created after the database.
        assertThat(containers(t)).containsExactly(t + "-base-system", t + "-all-product-mysql");
        // The image gets the registry prefix and the version exactly as given, with no tenant
        // suffix.
        assertThat(container(t + "-base-system").getImage()).isEqualTo("registry.demo-corp.example:86/base-system:2.0");
    }

    @Test
    void loadImageLoadsATarAndRefusesAnyOtherFile() throws Exception {
        // A random image name guarantees the image is absent at first. It is pulled, saved as tar
        // bytes and removed, so only the upload can bring it back.
        String ref = "registry.demo-corp.example:86/load-" + UUID.randomUUID().toString().substring(0, 8) + "-system:1.0";
        DockerClientUtils.pullImage(docker(), ref);
        byte[] tar = docker().saveImageCmd(ref).exec().readAllBytes();
        docker().removeImageCmd(ref).exec();
        assertThat(DockerClientUtils.listImageName(docker())).doesNotContain(ref);

        // The same tar bytes under a .zip name are refused on the extension alone, and no image is
        // loaded.
        JSONObject refused = call(multipart("/api/docker/loadImage").file(new MockMultipartFile("file", "image.zip", null, tar)));
        assertThat(refused.getString("msg")).isEqualTo("只允许.tar文件");
        assertThat(DockerClientUtils.listImageName(docker())).doesNotContain(ref);

        String name = "i3-" + UUID.randomUUID() + ".tar";
        try {
            // A name that climbs into /tmp through ../ is refused with 500, and nothing is written
            // there.
            JSONObject outside = call(multipart("/api/docker/loadImage").file(new MockMultipartFile("file", "../tmp/" + name, null, tar)));
            assertThat(outside.getIntValue("code")).isEqualTo(500);
            assertThat(Path.of("/tmp", name)).doesNotExist();

            // A plain .tar name loads the image; the finally removes any copy left in /root or
            // /tmp.
            assertThat(call(multipart("/api/docker/loadImage").file(new MockMultipartFile("file", name, null, tar))).getIntValue("code")).isEqualTo(200);
            assertThat(DockerClientUtils.listImageName(docker())).contains(ref);
        } finally {
            Files.deleteIfExists(Path.of("/root", name));
            Files.deleteIfExists(Path.of("/tmp", name));
        }
    }

    @Test
    void statsSnapshotReportsTheRunningContainers() throws Exception {
        String t = tenant(true, STACK);
        post("/docker/startOne", Map.of("tenantId", t, "name", "base-system"));
        Thread.sleep(1100); // a second of load behind the sample
        // The snapshot uses a client of its own, connected to the engine port that DOCKER exposes.
        List<ContainerStatsVo> stats = DockerStatsSnapshot.snapshot(new DockerClientUtils().connectDocker("tcp://127.0.0.1:" + DOCKER.port()));
        ContainerStatsVo system = stats.stream().filter(s -> s.getContainerName().equals(t + "-base-system")).findFirst().orElseThrow();
        // The stats report the short, 12-character form of the container id.
        assertThat(system.getContainerId()).isEqualTo(container(t + "-base-system").getId().substring(0, 12));
        // 1073741824 bytes is a 1 GiB memory limit.
        assertThat(system.getMemoryLimit()).isEqualTo(1073741824L);
        assertThat(system.getMemoryUsage()).isPositive();
        // the stand-in's load is 0.2% to 5.1% of a CPU, on a host that reports no per-core figures
        assertThat(system.getCpuPercent()).isBetween(0.19, 5.2);
        // The traffic text starts with the eth0 interface and its received bytes.
        assertThat(system.getNetworkTraffic()).startsWith("eth0: RX=");
    }

    @Test
    void pullImageWithoutATagKeepsTheRegistryPortInTheName() throws Exception {
        // A repository whose host part has a port and no tag; the port's colon must not be read as
        // a tag separator, so the image is listed as repo:latest.
        String repo = "127.0.0.1:5000/pull-" + UUID.randomUUID().toString().substring(0, 8);
        DockerClientUtils.pullImage(docker(), repo);
        assertThat(DockerClientUtils.listImageName(docker())).contains(repo + ":latest");
    }

    @Test
    void proxyMappingSkipsOnlyAServiceWithoutAnAddressOnTheTenantNetwork() throws Exception {
        String t = tenant(true, STACK);
        post("/docker/startOne", Map.of("tenantId", t, "name", "base-system"));
        // A container made directly on the engine from the same image but never joined to the
        // tenant network.
        docker().createContainerCmd(container(t + "-base-system").getImage()).withName(t + "-off-network").exec();
        List<Map<String, String>> images = List.of(Map.of("name", "off", "codeName", t + "-off-network"),
                Map.of("name", "after", "codeName", t + "-base-system"));
        // The off-network container comes first in the list, so skipping it must not stop the
        // mapping for base-system after it.
        com.solbedex.dockermanagement.proxy.DockerComposeService.portalProxy(t, t + ".example.test", docker(), images);
        assertThat(ProxyMappingGroup.prefixGet(t).getProxyUrl("off")).isNull();
        // The mapping for base-system is the same ipAddress that listAll reports for that service.
        assertThat(ProxyMappingGroup.prefixGet(t).getProxyUrl("after")).isEqualTo(listAll(t).get("base-system").getString("ipAddress"));
    }
}
