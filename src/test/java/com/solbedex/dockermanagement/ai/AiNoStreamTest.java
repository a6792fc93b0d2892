/*
 * Runs the assistant's chat endpoint with the ai.stream property turned off and checks the
 * sequence of SSE events it sends back. Both tests post through AiTestBase.sse, which waits for
 * the async reply and splits it into named events. The first test puts a licensed tenant in place
 * so the list_services tool has a service to report. The second sends a long plain message.
 */
package com.solbedex.dockermanagement.ai;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/** With ai.stream=false the model is asked without streaming and the chat still completes. */
@TestPropertySource(properties = "ai.stream=false")
class AiNoStreamTest extends AiTestBase {

    @Test
    void listServicesChatCompletesWithoutStreaming() throws Exception {
        tenant(licScheduler, "i8-plain", "i8-plain-web");
        List<Map.Entry<String, JSONObject>> events = sse(mvc, post("/ai/chat"), chat("i8-plain", "list_services"));

        // containsExactly fails on any extra or reordered event, so no other event may appear
        // between the tool events and done when streaming is off.
        assertThat(events).extracting(Map.Entry::getKey)
                .containsExactly("session", "tool_start", "tool_result", "done");
        assertThat(first(events, "done").getString("content")).contains("list_services", "i8-plain-web");
        // The request body recorded by LLM must carry stream set to false, which shows the
        // property reached the outgoing call and not only the event order.
        assertThat(LLM.lastRequest()).contains("\"stream\":false");
    }

    @Test
    void aLongAnswerArrivesWhole() throws Exception {
        // 1000 repetitions of a 12-character piece make a 12,000-character text; the check on done
        // uses trim because the text ends with a space.
        String text = "long answer ".repeat(1000);
        List<Map.Entry<String, JSONObject>> events = sse(mvc, post("/ai/chat"), chat("i8-plain", text));
        // With no tool call, only the session and done events appear.
        assertThat(events).extracting(Map.Entry::getKey).containsExactly("session", "done");
        assertThat(first(events, "done").getString("content")).contains(text.trim());
    }
}
