/*
 * Checks the operation log in two ways: starting a tenant's services must write one row per
 * service with its lines, status and times, and GET /docker/message/list must page, filter and
 * keep to the requested tenant. Each test uses fresh random tenant ids, so rows from other tests
 * and runs are never counted. list turns alternating name/value arguments into query parameters
 * and returns the response's data object. names pulls imageName from its records in order. save
 * writes rows directly through the service, with fixed times, to give the filters known input.
 */
package com.solbedex.dockermanagement.log;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solbedex.dockermanagement.ContextTestBase;
import com.solbedex.dockermanagement.dao.DockerImageDao;
import com.solbedex.dockermanagement.entity.OperateLog;
import com.solbedex.dockermanagement.lic.LicScheduler;
import com.solbedex.dockermanagement.service.IOperateLogService;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.*;
import java.util.stream.Collectors;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/** The operation log that every start, update, clean and update/config writes, and message/list. */
class OperateLogTest extends ContextTestBase {
    @Autowired MockMvc mvc;
    @Autowired LicScheduler licScheduler;
    @Autowired IOperateLogService operateLogService;

    /**
     * The first 8 characters of a random UUID are hex digits, for example "t3f9a0c1b".
     */
    static String newTenant() { return "t" + UUID.randomUUID().toString().substring(0, 8); }

    JSONObject list(String tenantId, String... params) throws Exception {
        MockHttpServletRequestBuilder r = get("/docker/message/list").param("tenantId", tenantId);
        // Arguments are read as name/value pairs; an odd count would run past the end of the array
        // at params[i + 1].
        for (int i = 0; i < params.length; i += 2) r.param(params[i], params[i + 1]);
        return JSON.parseObject(mvc.perform(r).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8)).getJSONObject("data");
    }

    List<String> names(JSONObject page) {
        return page.getJSONArray("records").stream().map(o -> ((JSONObject) o).getString("imageName")).collect(Collectors.toList());
    }

    void save(String tenantId, String image, int stats, String time) {
        OperateLog log = new OperateLog();
        log.setTenantId(tenantId);
        log.setImageName(image);
        log.setStats(stats);
        log.setOperationTime(LocalDateTime.parse(time));
        // The end time is always five seconds after the operation time, so the two are never
        // equal.
        log.setEndTime(LocalDateTime.parse(time).plusSeconds(5));
        log.setOperateLog(List.of(image + " line"));
        operateLogService.save(log);
    }

    @Test
    void aStartSavesOneRowPerImageWithItsLinesStatsAndTimes() throws Exception {
        String t = newTenant();
        List<Map<String, String>> services = new ArrayList<>();
        for (String n : List.of("all-product-mysql", "all-product-redis", "base-system"))
            services.add(new HashMap<>(Map.of("name", n, "version", "1.0-" + t)));
        // The tenant is registered, its images are attached and its license flag is turned on
        // before startAll is called.
        DockerImageDao.addTenant(t, "Tenant " + t, t + ".example.test");
        DockerImageDao.addDockerImageStatic(t, services);
        licScheduler.setFlag(t, true);
        // Cut to whole seconds so that a time stored without fractions still compares as not
        // before it. Without the cut, a start at 10:00:00.7 would be later than a stored 10:00:00.
        LocalDateTime before = LocalDateTime.now().withNano(0);
        try {
            // The response is not checked; the test judges the start only by the log rows it
            // leaves.
            mvc.perform(MockMvcRequestBuilders.post("/docker/startAll").contentType(MediaType.APPLICATION_JSON).content("{\"tenantId\":\"" + t + "\"}"));
        } finally {
            FileUtils.deleteQuietly(new File("/" + t)); // containerDatabase's /<tenant>/<name>/data
        }

        // A limit of 50 keeps all three rows on one page.
        JSONObject page = list(t, "limit", "50");
        assertThat(page.getLongValue("total")).isEqualTo(3);
        assertThat(names(page)).containsExactlyInAnyOrder("all-product-mysql", "all-product-redis", "base-system");
        // The records are mapped back to OperateLog so the line list and times can be checked as
        // typed values.
        OperateLog system = page.getJSONArray("records").toJavaList(OperateLog.class).stream()
                .filter(r -> r.getImageName().equals("base-system")).findFirst().orElseThrow();
        // The line list must hold exactly these four lines, in this order, for the base-system
        // image.
        assertThat(system.getOperateLog()).containsExactly("base-system镜像拉取开始", "镜像base-system完成", "base-system容器创建开始", "容器base-system创建成功");
        assertThat(system.getStats()).isNotNull();
        assertThat(system.getOperationTime()).isAfterOrEqualTo(before);
        assertThat(system.getEndTime()).isAfterOrEqualTo(system.getOperationTime());
    }

    @Test
    void messageListPagesFiltersAndKeepsToTheTenant() throws Exception {
        String a = newTenant(), b = newTenant();
        // Tenant a's three rows are a day apart. Tenant b's row falls inside a's date window and
        // shares a's status 0 and the base-system name, so each filter below must also keep to the
        // tenant.
        save(a, "base-system", 1, "2021-03-01T10:00:00");
        save(a, "base-portal", 0, "2021-03-02T10:00:00");
        save(a, "all-product-redis", 1, "2021-03-03T10:00:00");
        save(b, "base-system", 0, "2021-03-02T11:00:00");

        JSONObject first = list(a, "page", "1", "limit", "2");
        assertThat(first.getLongValue("total")).isEqualTo(3);
        // Pages are sorted by newest operation time first: 03-03 redis, then 03-02 portal, with
        // 03-01 system on page 2.
        assertThat(names(first)).containsExactly("all-product-redis", "base-portal");
        assertThat(names(list(a, "page", "2", "limit", "2"))).containsExactly("base-system");

        // The name filter matches part of a name: "system" finds base-system but not base-portal
        // or all-product-redis.
        JSONObject byName = list(a, "name", "system");
        assertThat(names(byName)).containsExactly("base-system");
        assertThat(byName.getLongValue("total")).isEqualTo(1);
        assertThat(names(list(a, "stats", "0"))).containsExactly("base-portal");
        // The window (03-01 12:00 to the end of 03-02) drops system at 03-01 10:00 and redis on
        // 03-03. Tenant b's row at 03-02 11:00 falls inside the window but belongs to the other
        // tenant.
        assertThat(names(list(a, "startTime", "2021-03-01 12:00:00", "endTime", "2021-03-02 23:59:59"))).containsExactly("base-portal");
        assertThat(names(list(b))).containsExactly("base-system");
    }
}
