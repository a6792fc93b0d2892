/*
 * Requests the console and assistant pages through MockMvc and checks each one by the title text
 * in the rendered body.
 */
package com.solbedex.dockermanagement.controller;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.solbedex.dockermanagement.ContextTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The console page (/admin/index on local port 8080, /admin/) and the AI assistant page.
 */
class PagesTest extends ContextTestBase {

    @Autowired
    MockMvc mvc;

    @Test
    void consolePageAnswersOnItsPaths() throws Exception {
        // The post-processor sets the local port to 8080, so /index is requested as if it arrived
        // on that port.
        mvc.perform(get("/index").with(request -> {
                    request.setLocalPort(8080);
                    return request;
                }))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("<title>Docker 管理控制台</title>")));
        // The root path must serve the same console page with no port set.
        mvc.perform(get("/"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("<title>Docker 管理控制台</title>")));
    }

    @Test
    void assistantPageAnswers() throws Exception {
        // The assistant page is checked by its own title.
        mvc.perform(get("/aiChat"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("<title>AI 助手</title>")));
    }
}
