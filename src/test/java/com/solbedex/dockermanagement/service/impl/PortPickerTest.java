/*
 * Checks that DockerComposeService.getDatabasePort, given 3306, returns a port from 3307 to 3332.
 * Once that port is held by a ServerSocket, a second call must return a higher port.
 */
package com.solbedex.dockermanagement.service.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** DockerComposeService's database port picker (3307-3332) passes over a port in use. */
class PortPickerTest {

    @Test
    void databasePortSkipsATakenPort() throws Exception {
        int free = DockerComposeService.getDatabasePort(3306);
        assertThat(free).isBetween(3307, 3332);
        try (ServerSocket taken = new ServerSocket(free)) {
            // The socket stays bound only inside this try block, so the second call sees the first
            // port as taken.
            assertThat(DockerComposeService.getDatabasePort(3306)).isGreaterThan(free);
        }
    }
}
