/*
 * Shared helpers for the assistant tests. tenant writes a tenant and its services into
 * DockerImageDao and turns on its license flag, chat builds the request body, sse posts that body
 * and parses the streamed reply, and first picks one event from the parsed list. Subclasses
 * inherit the Spring context from ContextTestBase and get MockMvc and LicScheduler injected for
 * these helpers.
 */
package com.solbedex.dockermanagement.ai;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solbedex.dockermanagement.ContextTestBase;
import com.solbedex.dockermanagement.dao.DockerImageDao;
import com.solbedex.dockermanagement.lic.LicScheduler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The assistant's tests: a licensed tenant put in place behind the check, SSE read to its end.
 */
abstract class AiTestBase extends ContextTestBase {

    @Autowired
    MockMvc mvc;

    @Autowired
    LicScheduler licScheduler;

    /** Puts a licensed tenant with the named services in place, as an imported license would. */
    static void tenant(LicScheduler lic, String tenantId, String... services) {
        // Every service gets version 1.0; a name given twice produces two entries.
        List<Map<String, String>> list = new ArrayList<>();
        for (String name : services) {
            Map<String, String> s = new HashMap<>();
            s.put("name", name);
            s.put("version", "1.0");
            list.add(s);
        }
        // The tenant name and domain are derived from the id, e.g. i8-plain gives "i8-plain name"
        // and "i8-plain.example".
        DockerImageDao.addTenant(tenantId, tenantId + " name", tenantId + ".example");
        DockerImageDao.addDockerImageStatic(tenantId, list);
        // true marks the tenant as licensed for the check that guards the assistant.
        lic.setFlag(tenantId, true);
    }

    /** Posts an SSE request, waits for the stream to end and returns its events as name/data pairs. */
    static List<Map.Entry<String, JSONObject>> sse(MockMvc mvc, MockHttpServletRequestBuilder req, Object body)
            throws Exception {
        // The body is serialised with fastjson and sent as JSON; asyncStarted fails the test if
        // the controller answered at once instead of opening a stream.
        MvcResult started = mvc.perform(req.contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body)))
                .andExpect(request().asyncStarted()).andReturn();
        // Blocks for up to 60 seconds until the async work completes, so the dispatch below gets
        // the whole SSE text rather than a partial one.
        started.getAsyncResult(60_000);
        String text = mvc.perform(asyncDispatch(started)).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
        List<Map.Entry<String, JSONObject>> events = new ArrayList<>();
        String name = null;
        // Lines are split on newline only. An event: line sets the name used by every data: line
        // after it until the next event: line, so a data line before any event line gets a null
        // name.
        for (String line : text.split("\n")) {
            if (line.startsWith("event:")) {
                name = line.substring(6).trim();
            } else if (line.startsWith("data:")) {
                // substring(5) drops the data: prefix; a data line that is not a JSON object makes
                // parseObject throw and fails the test.
                events.add(Map.entry(name, JSON.parseObject(line.substring(5))));
            }
        }
        return events;
    }

    static JSONObject first(List<Map.Entry<String, JSONObject>> events, String name) {
        // Returns null rather than throwing when no event has that name, so a following getString
        // call fails with a NullPointerException.
        return events.stream().filter(e -> name.equals(e.getKey())).map(Map.Entry::getValue).findFirst().orElse(null);
    }

    static Map<String, String> chat(String tenantId, String message) {
        // LinkedHashMap keeps tenantId before message in the serialised body.
        Map<String, String> body = new LinkedHashMap<>();
        body.put("tenantId", tenantId);
        body.put("message", message);
        return body;
    }
}
