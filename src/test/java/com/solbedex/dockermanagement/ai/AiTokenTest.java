/*
 * Checks that, once the ai.token property is set, the assistant's config and sessions endpoints
 * answer 401 unless the X-AI-Token header matches the configured value. It also checks that the
 * matching header reaches the config endpoint.
 */
package com.solbedex.dockermanagement.ai;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/** With ai.token set, /admin/ai/** answers only to the right X-AI-Token. */
@TestPropertySource(properties = "ai.token=i8-secret")
class AiTokenTest extends AiTestBase {

    @Test
    void missingOrWrongTokenGets401AndTheRightOnePasses() throws Exception {
        // With no header at all, the body carries code 401 as well as the HTTP status.
        mvc.perform(get("/ai/config")).andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value(401));
        mvc.perform(get("/ai/sessions").header("X-AI-Token", "wrong")).andExpect(status().isUnauthorized());
        // With the matching header, the config endpoint answers and reports the configured model
        // name.
        mvc.perform(get("/ai/config").header("X-AI-Token", "i8-secret")).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.model").value("stub-chat"));
    }
}
