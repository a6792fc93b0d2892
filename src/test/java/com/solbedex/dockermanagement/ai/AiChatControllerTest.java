package com.solbedex.dockermanagement.ai;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;

/** The assistant's chat, confirm, sessions, models and config through the LLM stand-in. */
class AiChatControllerTest extends AiTestBase {

    @Test
    void listServicesChatStreamsTheToolAndAnswersFromItsResult() throws Exception {
        tenant(licScheduler, "i8-list", "i8-list-web");
        List<Map.Entry<String, JSONObject>> events = sse(mvc, post("/ai/chat"), chat("i8-list", "please run list_services"));

        assertThat(events).extracting(Map.Entry::getKey).startsWith("session").contains("tool_start", "tool_result", "token")
                .endsWith("done").doesNotContain("error");
        assertThat(first(events, "tool_start").getString("name")).isEqualTo("list_services");
        String result = first(events, "tool_result").getString("result");
        assertThat(result).contains("i8-list-web", "未部署");
        assertThat(first(events, "done").getString("content")).contains("list_services", "i8-list-web");

        // the session, its messages, the models and the config
        String sessionId = first(events, "session").getString("sessionId");
        mvc.perform(get("/ai/sessions")).andExpect(jsonPath("$.data[?(@.id=='" + sessionId + "')].title")
                .value(Matchers.contains("please run list_services")));
        mvc.perform(get("/ai/session/" + sessionId + "/messages"))
                .andExpect(jsonPath("$.data[*].type").value(Matchers.contains("user", "tool", "assistant")))
                .andExpect(jsonPath("$.data[1].items[0].result").value(result));
        mvc.perform(get("/ai/models")).andExpect(jsonPath("$.data[0].name").value("stub-chat"))
                .andExpect(jsonPath("$.data[0].default").value(true))
                .andExpect(jsonPath("$.data[0].configured").value(true));
        mvc.perform(get("/ai/config")).andExpect(jsonPath("$.data.model").value("stub-chat"))
                .andExpect(jsonPath("$.data.configured").value(true))
                .andExpect(jsonPath("$.data.tools").value(Matchers.hasItems("list_services", "list_tenants",
                        "get_container_logs", "get_recent_progress", "search_operation_logs", "start_services",
                        "update_services", "restart_service", "clean_services")));
    }

    @Test
    void startServicesWaitsForConfirmAndRunsOnlyWhenApproved() throws Exception {
        tenant(licScheduler, "i8-start", "i8-start-web");
        tenant(licScheduler, "i8-keep", "i8-keep-web");

        // rejected: the tool is not run
        String[] rejected = askToStart("i8-keep");
        List<Map.Entry<String, JSONObject>> no = sse(mvc, post("/ai/confirm"), confirm(rejected, false));
        assertThat(first(no, "tool_result").getString("result")).contains("拒绝");
        assertThat(no).extracting(Map.Entry::getKey).endsWith("done");
        assertThat(containers()).doesNotContain("i8-keep-web");

        // approved: the tool runs and the container appears on the Docker stand-in
        String[] approved = askToStart("i8-start");
        List<Map.Entry<String, JSONObject>> yes = sse(mvc, post("/ai/confirm"), confirm(approved, true));
        assertThat(yes).extracting(Map.Entry::getKey).contains("tool_start", "tool_result").endsWith("done");
        assertThat(first(yes, "tool_result").getString("result")).contains("已提交启动");
        long until = System.currentTimeMillis() + 30_000;
        while (!containers().contains("i8-start-web") && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertThat(containers()).contains("i8-start-web");

        // the decision is spent: a second confirm finds nothing pending
        assertThat(sse(mvc, post("/ai/confirm"), confirm(approved, true))).extracting(Map.Entry::getKey)
                .containsExactly("error");
    }

    /** Returns {sessionId, confirmId} of a chat that asks to start the tenant's one service. */
    private String[] askToStart(String tenantId) throws Exception {
        List<Map.Entry<String, JSONObject>> events = sse(mvc, post("/ai/chat"),
                chat(tenantId, "start_services {\"names\":[\"" + tenantId + "-web\"]}"));
        JSONObject confirm = first(events, "confirm");
        assertThat(events).extracting(Map.Entry::getKey).endsWith("confirm").doesNotContain("tool_start", "done");
        assertThat(confirm.getString("tool")).isEqualTo("start_services");
        return new String[]{first(events, "session").getString("sessionId"), confirm.getString("confirmId")};
    }

    private static Map<String, Object> confirm(String[] ids, boolean approved) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("sessionId", ids[0]);
        body.put("confirmId", ids[1]);
        body.put("approved", String.valueOf(approved));
        return body;
    }

    private static String containers() throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + DOCKER.port() + "/containers/json?all=1")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void unknownModelAndEmptyMessageGiveAnErrorEvent() throws Exception {
        Map<String, String> body = chat("i8-err", "list_services");
        body.put("model", "no-such-model");
        List<Map.Entry<String, JSONObject>> events = sse(mvc, post("/ai/chat"), body);
        assertThat(events).extracting(Map.Entry::getKey).containsExactly("session", "error");
        assertThat(first(events, "error").getString("message")).contains("no-such-model");

        events = sse(mvc, post("/ai/chat"), chat("i8-err", "  "));
        assertThat(events).extracting(Map.Entry::getKey).containsExactly("error");
        assertThat(first(events, "error").getString("message")).isEqualTo("消息内容不能为空");
    }
}
