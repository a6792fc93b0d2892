/*
 * Checks FileUtil.startModify on a temporary docker.service. The first call replaces the ExecStart
 * prefix and returns true. A second call finds nothing to change and returns false, and a missing
 * file also gives false without throwing.
 */
package com.solbedex.dockermanagement.core.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The docker.service edit of the Linux start-up check. */
class FileUtilTest {

    static final String OLD = "ExecStart=/usr/bin/dockerd";

    /**
     * NEW begins with OLD, so the edited file still contains OLD; the second call's false shows
     * startModify does not add the -H options a second time.
     */
    static final String NEW = OLD + " -H tcp://0.0.0.0:2375 -H unix://var/run/docker.sock";

    @Test
    void startModifyChangesOnceAndNeverAMissingFile(@TempDir Path dir) throws Exception {
        Path service = dir.resolve("docker.service");
        // The text after the prefix, --containerd=x, must stay after the inserted options.
        Files.writeString(service, "[Service]\n" + OLD + " --containerd=x\n");

        assertThat(FileUtil.startModify(service.toString(), OLD, NEW)).isTrue();
        assertThat(service).hasContent("[Service]\n" + NEW + " --containerd=x\n");
        assertThat(FileUtil.startModify(service.toString(), OLD, NEW)).isFalse();
        assertThat(service).hasContent("[Service]\n" + NEW + " --containerd=x\n");

        // A path with no file gives false rather than an exception.
        assertThat(FileUtil.startModify(dir.resolve("none").toString(), OLD, NEW)).isFalse();
    }
}
