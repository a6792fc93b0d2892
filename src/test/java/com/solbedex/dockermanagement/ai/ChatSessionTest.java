/*
 * Drives one ChatSession through twelve rounds of user message, assistant tool call, tool result
 * and assistant reply. It checks the trimmed history after every single addition, so trimming is
 * tested at each of the four positions in a round.
 */
package com.solbedex.dockermanagement.ai;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.solbedex.dockermanagement.ai.agent.ChatSession;

import org.junit.jupiter.api.Test;

/** The history sent to the model: at most MAX_HISTORY messages, never opening on a tool result. */
class ChatSessionTest {

    @Test
    void trimmingNeverLeavesAToolResultWithoutItsCall() {
        ChatSession session = new ChatSession("s", "t");
        // Twelve rounds of four additions make 48 messages in all.
        for (int turn = 0; turn < 12; turn++) {
            session.addUser("list_services");
            check(session);
            // The call id c0, c1 and so on matches the id that addToolResult gets in the same
            // round, which pairs each result with its call.
            session.addAssistantToolCalls("", JSON.parseArray("[{\"id\":\"c" + turn
                    + "\",\"type\":\"function\",\"function\":{\"name\":\"list_services\",\"arguments\":\"{}\"}}]"));
            check(session);
            session.addToolResult("c" + turn, "list_services", "none");
            check(session);
            session.addAssistantContent("done");
            check(session);
        }
    }

    static void check(ChatSession session) {
        assertThat(session.history()).hasSizeLessThanOrEqualTo(ChatSession.MAX_HISTORY);
        // A first message with role tool would be a result whose call had been trimmed away.
        assertThat(session.history().get(0).getString("role")).isNotEqualTo("tool");
    }
}
