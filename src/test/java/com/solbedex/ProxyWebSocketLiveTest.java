package com.solbedex;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.dockerjava.api.DockerClient;
import com.solbedex.dockermanagement.core.config.BaseDockerClientProxy;
import com.solbedex.dockermanagement.dao.DockerImageDao;
import com.solbedex.dockermanagement.lic.LicScheduler;
import com.solbedex.dockermanagement.proxy.ProxyServletConfiguration;
import com.solbedex.dockermanagement.service.impl.DockerComposeService;
import com.solbedex.dockermanagement.tools.CommonUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import stubs.DockerEngineStub;

/**
 * The proxy, its ports and the WebSocket on the program started through main() on 127.0.0.1:8080 and :80, with two
 * tenants behind the license check whose containers run on the Docker stand-in; port 80 of each
 * container's address (127.0.0.2, ...) holds a small HTTP server answering "codeName path".
 */
class ProxyWebSocketLiveTest {

    static final String TENANT = "t6";

    static DockerEngineStub docker;

    static ConfigurableApplicationContext context;

    static final List<HttpServer> backends = new ArrayList<>();

    static final CloseableHttpClient http = HttpClients.createDefault();

    @BeforeAll
    static void start() throws Exception {
        docker = DockerEngineStub.start(0);
        System.setProperty("docker.host", "tcp://127.0.0.1:" + docker.port());
        System.setProperty("server.address", "127.0.0.1");
        System.setProperty("context.listener.classes", DockerManagementApplicationTest.Ready.class.getName());
        DockerManagementApplication.main(new String[0]);
        context = DockerManagementApplicationTest.context;

        // t7 is mapped last, so the default mapping's portal is t7's: t6's portal is reached by its domain only
        tenant(TENANT, "web-portal", "app-system", "integration-system");
        tenant("t7", "web-portal");
    }

    static void tenant(String tenantId, String... names) throws Exception {
        List<Map<String, String>> images = new ArrayList<>();
        for (String name : names) {
            images.add(new HashMap<>(Map.of("name", name, "version", "1.0", "contextPath", "*")));
        }
        DockerImageDao.addTenant(tenantId, tenantId, tenantId + ".example.test");
        DockerImageDao.addDockerImageStatic(tenantId, images);
        context.getBean(LicScheduler.class).setFlag(tenantId, true);
        context.getBean(DockerComposeService.class).start(tenantId, images);
        context.getBean(ProxyServletConfiguration.class).proxy(tenantId, tenantId + ".example.test", images);

        DockerClient client = context.getBean(BaseDockerClientProxy.class).getDockerClient();
        for (Map<String, String> image : images) {
            String ip = client.inspectContainerCmd(image.get("codeName")).exec().getNetworkSettings()
                    .getNetworks().get(CommonUtils.getDefaultNetwork(tenantId)).getIpAddress();
            HttpServer server = HttpServer.create(new InetSocketAddress(ip, 80), 0);
            server.createContext("/", exchange -> {
                byte[] body = (image.get("codeName") + " " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            backends.add(server);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        backends.forEach(server -> server.stop(0));
        http.close();
        if (context != null) {
            context.close();
        }
        docker.stop();
        System.clearProperty("docker.host");
        System.clearProperty("server.address");
        System.clearProperty("context.listener.classes");
    }

    static String[] send(HttpUriRequest request) throws Exception {
        HttpResponse response = http.execute(request);
        return new String[]{String.valueOf(response.getStatusLine().getStatusCode()),
                EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)};
    }

    static HttpPost post(String url, String json) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return post;
    }

    @Test
    void proxyReachesTheContainersByDomainAndByFirstPathSegment() throws Exception {
        HttpGet byDomain = new HttpGet("http://127.0.0.1:80/login.html?x=1");
        byDomain.setHeader("Host", "t6.example.test");
        assertThat(send(byDomain)).containsExactly("200", "t6-web-portal /login.html?x=1");
        assertThat(send(new HttpGet("http://127.0.0.1:80/app-system/api/ping")))
                .containsExactly("200", "t6-app-system /app-system/api/ping");
        assertThat(send(new HttpGet("http://127.0.0.1:8080/integrate/api/sync")))
                .containsExactly("200", "t6-integration-system /integration-system/api/sync");
    }

    @Test
    void proxyRefusesWhileTheLicenseFlagIsOff() throws Exception {
        LicScheduler licScheduler = context.getBean(LicScheduler.class);
        licScheduler.setFlag(TENANT, false);
        try {
            String[] response = send(new HttpGet("http://127.0.0.1:80/app-system/api/ping"));
            assertThat(response[0]).isEqualTo("500");
            assertThat(response[1]).doesNotContain("t6-app-system /");
        } finally {
            licScheduler.setFlag(TENANT, true);
        }
    }

    @Test
    void webSocketClientReceivesTheRestartNoticeAndTheBroadcast() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        java.net.http.WebSocket socket = java.net.http.HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:8080/websocket"), new java.net.http.WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(java.net.http.WebSocket ws, CharSequence data, boolean last) {
                        received.add(data.toString());
                        ws.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        try {
            send(post("http://127.0.0.1:8080/admin/docker/restart", "{\"tenantId\":\"t6\",\"codeName\":\"app-system\"}"));
            assertThat(received.poll(10, TimeUnit.SECONDS))
                    .startsWith("{\"type\":\"proxy\"").contains("\"tenantId\":\"t6\"", "\"codeName\":\"t6-app-system\"");
            send(post("http://127.0.0.1:8080/admin/webSocketApi/sendAll", "{\"message\":\"hello tenants\"}"));
            assertThat(received.poll(10, TimeUnit.SECONDS)).isEqualTo("hello tenants");
        } finally {
            socket.sendClose(java.net.http.WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void failedDispatcherRequestsAnswerSpringsErrorNotATenantPage() throws Exception {
        RequestConfig tenSeconds = RequestConfig.custom().setSocketTimeout(10_000).build();
        HttpGet missingParameter = new HttpGet("http://127.0.0.1:8080/admin/docker/message/list");
        missingParameter.setConfig(tenSeconds);
        String[] response = send(missingParameter);
        assertThat(response[0]).isEqualTo("400");
        assertThat(response[1]).contains("\"status\":400").doesNotContain("web-portal");

        HttpPost throwing = post("http://127.0.0.1:8080/admin/docker/restart", "{\"tenantId\":\"t6\",\"codeName\":\"gone\"}");
        throwing.setConfig(tenSeconds);
        response = send(throwing);
        assertThat(response[0]).isEqualTo("500");
        assertThat(response[1]).contains("\"status\":500").doesNotContain("web-portal");
    }

    @Test
    void adminIndexAnswersOnPort8080Only() throws Exception {
        assertThat(send(new HttpGet("http://127.0.0.1:8080/admin/index"))[1]).contains("<html");
        assertThat(send(new HttpGet("http://127.0.0.1:80/admin/index"))[1]).isEmpty();
    }

    @Test
    void secondStartIsRefusedWhileTheLockPortsAreTaken() throws Exception {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                DockerManagementApplication.class.getName()).redirectErrorStream(true).start();
        String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertThat(child.waitFor(60, TimeUnit.SECONDS)).isTrue();
        assertThat(child.exitValue()).isEqualTo(1);
        assertThat(output).contains("running on port [8080, 80]").doesNotContain("Started");
    }
}
