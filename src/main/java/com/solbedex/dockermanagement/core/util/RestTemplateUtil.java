/*
 * POSTs a map body through one shared RestTemplate, created once when the class loads, and returns
 * the raw string response.
 */
package com.solbedex.dockermanagement.core.util;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class RestTemplateUtil {

    private static final RestTemplate REST_TEMPLATE = new RestTemplate();

    /**
     * 以 JSON 请求体 POST，返回文本响应
     */
    public static ResponseEntity<String> postRest(String url, Map<String, ?> body) {
        return REST_TEMPLATE.postForEntity(url, body, String.class);
    }
}
