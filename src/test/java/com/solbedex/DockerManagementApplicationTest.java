package com.solbedex;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import stubs.DockerEngineStub;

/**
 * The program started as `java -jar` starts it, through main(), on the real ports.
 */
class DockerManagementApplicationTest {

    static ConfigurableApplicationContext context;

    static DockerEngineStub docker;

    static String output;

    /** Hands the context main() creates to the test, so it can be closed. */
    public static class Ready implements ApplicationListener<ApplicationReadyEvent> {
        @Override
        public void onApplicationEvent(ApplicationReadyEvent event) {
            context = event.getApplicationContext();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        docker = DockerEngineStub.start(0);
        System.setProperty("docker.host", "tcp://127.0.0.1:" + docker.port());
        System.setProperty("context.listener.classes", Ready.class.getName());
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            DockerManagementApplication.main(new String[0]);
        } finally {
            System.setOut(out);
            output = captured.toString("UTF-8");
            System.out.print(output);
        }
    }

    @AfterAll
    static void stop() {
        if (context != null) {
            context.close();
        }
        docker.stop();
        System.clearProperty("docker.host");
        System.clearProperty("context.listener.classes");
    }

    @Test
    void startsOnEveryLockPortAndPrintsTheAccessUrls() throws Exception {
        assertThat(context.isActive()).isTrue();
        assertThat(output).contains("Access URLs", "http://localhost:8080/");
        HttpClient client = HttpClient.newHttpClient();
        for (int port : new int[]{8080, 80}) {
            HttpResponse<String> response = client.send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/admin/a")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertThat(response.body()).isEqualTo("{\"a\":\"ok\"}");
        }
    }
}
