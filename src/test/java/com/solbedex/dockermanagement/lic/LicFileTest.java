/*
 * Exercises the license feature through the running Spring context: the import, MAC and
 * stored-license endpoints via MockMvc, the LicMapper statements directly, LicScheduler's startup
 * check and per-tenant flags, and MyProxyServlet's license gate. Every tenant id starts with T, so
 * the AfterEach delete removes only rows this run made. foreignLicense builds a well-formed
 * license encrypted with RsaUtilTest's private key, and the import and scheduler tests expect it
 * to be rejected without leaving any trace. LicScheduler's flags are static, so any test that
 * turns one on turns it back off in a finally block.
 */
package com.solbedex.dockermanagement.lic;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.solbedex.dockermanagement.ContextTestBase;
import com.solbedex.dockermanagement.core.common.TenantAttributeCache;
import com.solbedex.dockermanagement.dao.DockerImageDao;
import com.solbedex.dockermanagement.lic.mapper.LicMapper;
import com.solbedex.dockermanagement.proxy.MyProxyServlet;
import com.solbedex.dockermanagement.proxy.ProxyMapping;
import com.solbedex.dockermanagement.proxy.ProxyMappingGroup;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/**
 * License side: import refuses, MAC, stored license, the periodic check, the proxy gate.
 * Ciphertexts come from a key pair made in the test; the program never holds it.
 */
class LicFileTest extends ContextTestBase {

    /**
     * The nanoTime suffix makes the prefix differ between runs; it holds only letters and digits,
     * so the LIKE pattern in removeOwnRows has no stray wildcards.
     */
    static final String T = "i5lic" + System.nanoTime();

    /**
     * A validity time far in the future, so a refusal can't come from the license's own dates; the
     * format is "yyyy-MM-dd HH:mm:ss".
     */
    static final String FAR = "2999-01-01 00:00:00";

    @Autowired
    MockMvc mvc;

    @Autowired
    LicMapper licMapper;

    @Autowired
    LicScheduler licScheduler;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    ApplicationContext context;

    @AfterEach
    void removeOwnRows() {
        // Matches every tenant id this class builds (T + "-imp", T + "-a" and so on), but not rows
        // from other classes or earlier runs.
        jdbc.update("DELETE FROM lic_info WHERE tenant_id LIKE ?", T + "%");
    }

    int rows(String tenantId) {
        // COUNT(*) always yields one row, so queryForObject returns 0 rather than failing when the
        // tenant has no rows.
        return jdbc.queryForObject("SELECT COUNT(*) FROM lic_info WHERE tenant_id = ?", Integer.class, tenantId);
    }

    static String foreignLicense(String tenantId) throws Exception {
        // Built by concatenation without escaping, which works only because the T-based tenant ids
        // contain no quotes or backslashes.
        String json = "{\"tenantId\":\"" + tenantId + "\",\"effectiveTime\":\"" + FAR + "\",\"fileEffectiveTime\":\"" + FAR
                + "\",\"verificationInterval\":\"1\",\"dockerServices\":[{\"name\":\"web\",\"image\":\"nginx:1\"}]}";
        // Encrypted in 245-byte blocks with the test's private key, then Base64-encoded, which is
        // the same shape as a real license file.
        return RsaUtilTest.encryptByPrivateKey(json, RsaUtilTest.PAIR.getPrivate());
    }

    @Test
    void importRefusesNonLicenseAndForeignKeyFileAndStoresNothing() throws Exception {
        // MockMvc skips the servlet registration; on the real server the upload needs its multipart config
        assertThat(context.getBean("httpServletRegistration", ServletRegistrationBean.class).getMultipartConfig()).isNotNull();
        String tenantId = T + "-imp";
        // Two refusals: text that is not a ciphertext at all, and a well-formed license encrypted
        // under a key the program does not hold.
        for (String file : List.of("not a license file\n", foreignLicense(tenantId))) {
            // The endpoint signals failure in the JSON body (code 500 plus its failure message)
            // while the HTTP status stays 200.
            mvc.perform(multipart("/api/lic/info/file/import")
                            .file(new MockMultipartFile("file", "x.lic", "text/plain", file.getBytes(StandardCharsets.UTF_8))))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.code").value(500))
                    .andExpect(jsonPath("$.msg").value("Lic文件保存失败"));
            // Neither the database list nor the tenant cache may contain the rejected text.
            assertThat(licMapper.licCipherTextList()).doesNotContain(file);
            assertThat(TenantAttributeCache.getLic()).doesNotContain(file);
        }
        // A refused import must leave no side effects: no row, no license flag, no registered
        // tenant and no image map entry.
        assertThat(rows(tenantId)).isZero();
        assertThat(LicScheduler.isFlag(tenantId)).isFalse();
        assertThat(TenantAttributeCache.tenantIds).doesNotContain(tenantId);
        assertThat(DockerImageDao.dockerImagesMap).doesNotContainKey(tenantId);
    }

    @Test
    void macAnswersThisMachinesInterface() throws Exception {
        // Formats bytes as upper-case hex joined by "-". For example, {0x0A, 0x1B, 0x2C} becomes
        // "0A-1B-2C".
        HexFormat hex = HexFormat.ofDelimiter("-").withUpperCase();
        Set<String> expected = new HashSet<>();
        // getByInetAddress returns null when no interface carries the local host's address. A
        // loopback interface has no hardware address, so either case falls through to the scan
        // below.
        NetworkInterface own = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
        if (own != null && own.getHardwareAddress() != null) {
            expected.add(hex.formatHex(own.getHardwareAddress()));
        } else {
            // In the fallback, any non-loopback interface with a non-empty hardware address is
            // accepted, because which one the endpoint reports is not fixed here.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isLoopback() && ni.getHardwareAddress() != null && ni.getHardwareAddress().length > 0) {
                    expected.add(hex.formatHex(ni.getHardwareAddress()));
                }
            }
        }
        // Ensures the expectation set is not empty, so the containment check below has something
        // to match.
        assertThat(expected).isNotEmpty();
        String body = mvc.perform(post("/api/lic/info/mac"))
                .andExpect(jsonPath("$.code").value(200))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The answer is read from data.macAddress and must equal one of the collected addresses.
        assertThat(expected).contains(com.alibaba.fastjson.JSON.parseObject(body).getJSONObject("data").getString("macAddress"));
    }

    @Test
    void licAnswersStoredCiphertext() throws Exception {
        // The table is emptied first so the one row written here is the stored license the
        // endpoint returns.
        licMapper.truncateTable();
        // The argument order here is tenant id first, then ciphertext. licCipherTextCreate below
        // takes them the other way round.
        licMapper.licCipherTextCreateOrUpdate(T + "-lic", "cipher-" + T);
        mvc.perform(post("/api/lic/info/lic"))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data").value("cipher-" + T));
    }

    @Test
    @SuppressWarnings("unchecked")
    void schedulerInitOverUndecryptableCiphertextFlagsNothingAndSchedulesNothing() throws Exception {
        String tenantId = T + "-init";
        // The only stored ciphertext is one the program cannot decrypt.
        licMapper.truncateTable();
        licMapper.licCipherTextCreateOrUpdate(tenantId, foreignLicense(tenantId));
        // flagMap is a static field, so it is read from the class, not the bean. The copy on the
        // next line is the state before init for comparison.
        Map<String, Boolean> flags = (Map<String, Boolean>) ReflectionTestUtils.getField(LicScheduler.class, "flagMap");
        Map<String, Boolean> before = new HashMap<>(flags);

        licScheduler.init();

        // No periodic check was scheduled, and no flag was added, changed or turned on.
        assertThat(ReflectionTestUtils.getField(licScheduler, "scheduledFuture")).isNull();
        assertThat(flags).isEqualTo(before).doesNotContainValue(true);
        assertThat(LicScheduler.isFlag(tenantId)).isFalse();
        assertThat(TenantAttributeCache.tenantIds).doesNotContain(tenantId);
    }

    @Test
    void proxyRefusesWhileFlagOff() throws Exception {
        String tenantId = T + "-proxy";
        String host = tenantId + ".example";
        // A host-to-mapping entry that carries only the tenant id, with no target site.
        ProxyMappingGroup.domainPut(host, new ProxyMapping(tenantId));
        MyProxyServlet servlet = new MyProxyServlet();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/x");
        request.addHeader("Host", host);
        request.setPathInfo("/app/x");

        // With the flag off, the servlet throws its license-expired message before doing anything
        // else.
        assertThatThrownBy(() -> servlet.service((ServletRequest) request, new MockHttpServletResponse()))
                .isInstanceOf(ServletException.class).hasMessage("lic已过期");
        // Turning the flag on changes the exception to the missing-site message, which proves the
        // license gate is what refused the first request.
        licScheduler.setFlag(tenantId, true);
        try {
            // past the license gate: this mapping has no target, which is the next refusal
            assertThatThrownBy(() -> servlet.service((ServletRequest) request, new MockHttpServletResponse()))
                    .isInstanceOf(ServletException.class).hasMessage("缺少资源站点请找管理员确认");
        } finally {
            // The flag is static and outlives this test, so it is reset even when the assertion
            // fails.
            licScheduler.setFlag(tenantId, false);
        }
    }

    @Test
    void mapperStatementsKeepOneRowPerTenantAndDoWhatTheySay() {
        String a = T + "-a";
        String b = T + "-b";
        // Two writes for the same tenant keep a single row and replace its ciphertext with the
        // second value.
        licMapper.licCipherTextCreateOrUpdate(a, T + "a1");
        licMapper.licCipherTextCreateOrUpdate(a, T + "a2");
        assertThat(rows(a)).isEqualTo(1);
        assertThat(licMapper.getLicCipherTextByTenantId(a)).isEqualTo(T + "a2");

        // This call takes the ciphertext first and the tenant second, and each call adds a row, so
        // tenant b now has two rows.
        licMapper.licCipherTextCreate(T + "b1", b);
        licMapper.licCipherTextCreate(T + "b2", b);
        // Filtering on T keeps only this run's ciphertexts, which come back in insertion order.
        assertThat(licMapper.licCipherTextList()).filteredOn(s -> s.startsWith(T)).containsExactly(T + "a2", T + "b1", T + "b2");
        // Both the unfiltered read and the per-tenant read return b's later row, "b2".
        assertThat(licMapper.getLicCipherText()).isEqualTo(T + "b2");
        assertThat(licMapper.getLicCipherTextByTenantId(b)).isEqualTo(T + "b2");

        // The method returns the number of rows deleted: of b's two rows, one ("b1") goes and the
        // last one ("b2") stays.
        assertThat(licMapper.deleteDuplicateExceptLast(b)).isEqualTo(1);
        assertThat(licMapper.licCipherTextList()).filteredOn(s -> s.startsWith(T)).containsExactly(T + "a2", T + "b2");

        licMapper.truncateTable();
        assertThat(licMapper.licCipherTextList()).filteredOn(s -> s.startsWith(T)).isEmpty();
    }
}
