/*
 * Exercises the host endpoints under /api/docker against the real filesystem of the machine
 * running the tests. It covers the memory figures from /proc/meminfo, jar upload into /root/jar1,
 * reading a file by path, reading /etc/orayconfig.conf through suncclient, and the factory that
 * picks the start-up check by OS type. Tests that create files delete them again in finally
 * blocks. A directory is removed only when the test itself created it. The fixed Linux paths tie
 * these tests to a Linux host with write access to /root and /etc.
 */
package com.solbedex.dockermanagement.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.endsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.solbedex.dockermanagement.ContextTestBase;
import com.solbedex.dockermanagement.core.factory.DockerVerificationDeployFactory;
import com.solbedex.dockermanagement.core.util.SystemUtils;
import com.solbedex.dockermanagement.service.impl.DockerVerificationDeployLinux;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

/** upjar, loadInfo, suncclient, monitor and the start-up check's bean choice. */
class HostApiTest extends ContextTestBase {

    @Autowired
    MockMvc mvc;

    @Autowired
    DockerVerificationDeployFactory factory;

    @Test
    void monitorReportsThisHost() throws Exception {
        // MemTotal is given in kB; stripping every non-digit leaves the number, e.g. "MemTotal:
        // 16318464 kB" gives 16318464.
        long kb = Files.readAllLines(Paths.get("/proc/meminfo")).stream().filter(l -> l.startsWith("MemTotal:"))
                .map(l -> Long.parseLong(l.replaceAll("\\D", ""))).findFirst().orElseThrow();
        // Dividing kB by 1024 twice gives GB with two decimals, e.g. 16318464 gives 15.56; the
        // endpoint's string must match this exactly.
        String total = String.format("%.2f", kb / 1024.0 / 1024.0);
        mvc.perform(get("/api/docker/monitor"))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.memInfoVo.total").value(total))
                .andExpect(jsonPath("$.data.memInfoVo.useRate").value(endsWith("%")))
                .andExpect(jsonPath("$.data.cpuInfoVo.idleRate").value(containsString(".")));
    }

    @Test
    void upjarStoresTheUploadInRootJar1() throws Exception {
        Path dir = Paths.get("/root/jar1");
        // made records whether the directory was missing, so the cleanup removes it only when this
        // test created it.
        boolean made = !Files.exists(dir);
        // nanoTime in the name keeps a rerun from meeting the file of an earlier upload.
        String name = "i9-upjar-" + System.nanoTime() + ".jar";
        MockMultipartFile file = new MockMultipartFile("file", name, "application/java-archive", "jar bytes".getBytes());
        try {
            if (made) {
                // the endpoint does not create the directory
                mvc.perform(multipart("/api/docker/upjar").file(file))
                        .andExpect(jsonPath("$.code").value(500))
                        .andExpect(jsonPath("$.msg").value(containsString("File upload failed")));
                // The directory is created only after the failing upload, so the next upload can
                // succeed.
                Files.createDirectory(dir);
            }
            mvc.perform(multipart("/api/docker/upjar").file(file)).andExpect(jsonPath("$.code").value(200));
            // The stored file keeps the original upload name and the uploaded bytes.
            assertThat(dir.resolve(name)).hasContent("jar bytes");

            // A name starting with ../ would land in /root if it were joined to the directory
            // unchecked; the endpoint must answer 500 and write nothing there.
            MockMultipartFile outside = new MockMultipartFile("file", "../" + name, "application/java-archive", "jar bytes".getBytes());
            mvc.perform(multipart("/api/docker/upjar").file(outside)).andExpect(jsonPath("$.code").value(500));
            assertThat(dir.resolveSibling(name)).doesNotExist();
        } finally {
            // Both places are cleared, whichever of them the assertions left a file in.
            Files.deleteIfExists(dir.resolve(name));
            Files.deleteIfExists(dir.resolveSibling(name));
            if (made) {
                Files.deleteIfExists(dir);
            }
        }
    }

    @Test
    void loadInfoReturnsTextOrFails() throws Exception {
        Path file = Files.createTempFile("i9-info", ".txt");
        try {
            // The line of Chinese text checks that the content comes back decoded as UTF-8.
            Files.write(file, "a=1\n配置\n".getBytes(StandardCharsets.UTF_8));
            mvc.perform(post("/api/docker/loadInfo").param("filename", file.toString()))
                    .andExpect(jsonPath("$.code").value(200))
                    .andExpect(jsonPath("$.data").value("a=1\n配置\n"));
        } finally {
            Files.delete(file);
        }
        // The file was deleted in the finally, so this call reads a missing path, and the error
        // message must name that path.
        mvc.perform(post("/api/docker/loadInfo").param("filename", file.toString()))
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value(containsString(file.toString())));
    }

    @Test
    void suncclientReadsOrayConfig() throws Exception {
        Path conf = Paths.get("/etc/orayconfig.conf");
        // If the host already has the file, the test only compares against it and never overwrites
        // or deletes it.
        if (Files.exists(conf)) {
            String text = new String(Files.readAllBytes(conf), StandardCharsets.UTF_8);
            mvc.perform(get("/api/docker/suncclient")).andExpect(jsonPath("$.data").value(text));
            return;
        }
        // With the file absent, the endpoint answers 500 before the test writes one.
        mvc.perform(get("/api/docker/suncclient")).andExpect(jsonPath("$.code").value(500));
        try {
            // Writing under /etc needs root; the finally removes the file again.
            Files.write(conf, "[settings]\nszaccount=i9\n".getBytes(StandardCharsets.UTF_8));
            mvc.perform(get("/api/docker/suncclient"))
                    .andExpect(jsonPath("$.code").value(200))
                    .andExpect(jsonPath("$.data").value("[settings]\nszaccount=i9\n"));
        } finally {
            Files.deleteIfExists(conf);
        }
    }

    @Test
    void factoryGivesTheLinuxCheckHere() {
        // On the test host, getOsType must lead the factory to the Linux implementation of the
        // check.
        assertThat(factory.create(SystemUtils.getOsType())).isInstanceOf(DockerVerificationDeployLinux.class);
    }
}
