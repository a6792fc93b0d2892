/*
 * Guards requests with a shared token. The expected value comes from ai.token, or from the
 * AI_TOKEN environment variable when that is blank, and a blank result lets every request through.
 * The caller's token comes from the X-AI-Token header or else the token parameter; on a mismatch
 * it answers 401 with a JSON body and stops the chain.
 */
package com.solbedex.dockermanagement.core.interceptor;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * AI接口访问令牌拦截器
 * <p>
 * 对 /admin/ai/** 下全部接口做整控开关，传入合法的 token 才放行。
 * token 取自 ai.token，可在 application.properties 或环境变量 AI_TOKEN 中配置；
 * 不配置则直接放行。
 */
@Component
public class AiTokenInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(AiTokenInterceptor.class);

    private static final String HEADER = "X-AI-Token";

    /**
     * Defaults to an empty string, so a missing property falls through to the environment
     * variable.
     */
    @Value("${ai.token:}")
    private String token;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String expected = token;
        if (expected == null || expected.trim().isEmpty()) {
            // 配置里没有则尝试读取环境变量
            String env = System.getenv("AI_TOKEN");
            expected = env == null ? "" : env;
        }
        if (expected.trim().isEmpty()) {
            // 未配置令牌，保持放行
            return true;
        }

        String provided = request.getHeader(HEADER);
        if (provided == null || provided.isEmpty()) {
            // 兼容：也允许通过请求参数传递
            provided = request.getParameter("token");
        }

        // Only the expected value is trimmed, so a provided token with surrounding spaces fails.
        // MessageDigest.isEqual compares the bytes without stopping at the first difference.
        if (provided != null && MessageDigest.isEqual(expected.trim().getBytes(StandardCharsets.UTF_8),
                provided.getBytes(StandardCharsets.UTF_8))) {
            return true;
        }

        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("application/json;charset=UTF-8");
        JSONObject json = new JSONObject(true);
        json.put("code", HttpServletResponse.SC_UNAUTHORIZED);
        json.put("msg", "AI接口令牌无效或缺失");
        response.getOutputStream().write(json.toJSONString().getBytes(StandardCharsets.UTF_8));
        // Returning false keeps the handler from running, so the JSON written above is the whole
        // response.
        return false;
    }
}
