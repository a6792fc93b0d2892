package com.solbedex.dockermanagement;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;
import stubs.DockerEngineStub;
import stubs.LlmStub;

/**
 * One shared program context for the MockMvc tests, against the MariaDB on 127.0.0.1:3306 and the
 * Docker Engine and LLM stand-ins started here on free ports. MockMvc reaches the dispatcher
 * directly, so paths are the ones after the servlet prefix (/admin/docker/listAll -> /docker/listAll).
 * No web server runs here, so the WebSocket endpoint exporter is left out.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ContextTestBase {

    protected static final DockerEngineStub DOCKER = DockerEngineStub.start(0);

    protected static final LlmStub LLM = LlmStub.start(0);

    @MockBean
    private ServerEndpointExporter serverEndpointExporter;

    @DynamicPropertySource
    static void stubProperties(DynamicPropertyRegistry registry) {
        registry.add("docker.host", () -> "tcp://127.0.0.1:" + DOCKER.port());
        registry.add("docker.database.password", () -> "i18-root-pw");
        // a list binds from the one source that holds any of its elements: the whole entry goes here
        registry.add("ai.models[0].name", () -> "stub-chat");
        registry.add("ai.models[0].keyless", () -> "true");
        registry.add("ai.models[0].base-url", () -> "http://127.0.0.1:" + LLM.port() + "/v1");
    }
}
