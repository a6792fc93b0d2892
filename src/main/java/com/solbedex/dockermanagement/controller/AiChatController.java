/*
 * Streams an AI agent conversation to the client as server-sent events and also serves plain JSON
 * endpoints for sessions, their messages, models and configuration. A chat or confirm request is
 * checked on the request thread. The agent work then runs on a pooled daemon thread that holds the
 * session's monitor, so requests for the same session run one after another. Agent callbacks pass
 * through listenerFor, which turns each one into a named SSE event carrying a JSON string. A
 * confirm request goes ahead only when its confirmId matches the operation the session is waiting
 * on, which an earlier run is expected to have set.
 */
package com.solbedex.dockermanagement.controller;

import com.alibaba.fastjson.JSONObject;
import com.solbedex.dockermanagement.ai.LlmClient;
import com.solbedex.dockermanagement.ai.ModelRegistry;
import com.solbedex.dockermanagement.ai.agent.AgentEventListener;
import com.solbedex.dockermanagement.ai.agent.AgentLoop;
import com.solbedex.dockermanagement.ai.agent.ChatSession;
import com.solbedex.dockermanagement.ai.agent.ChatSessionManager;
import com.solbedex.dockermanagement.ai.agent.ToolRegistry;
import com.solbedex.dockermanagement.core.response.RESTResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * AI 助手接口（SSE 流式）。
 *
 * 只负责"连接/事件中继"，不承载业务逻辑——对话推进交给 {@link AgentLoop}。
 * SSE 事件类型：session / token / tool_start / tool_result / confirm / done / error。
 */
@RestController
@RequestMapping("/ai")
public class AiChatController {
    private static final Logger log = LoggerFactory.getLogger(AiChatController.class);
    /**
     * Milliseconds given to every emitter; when it runs out, the onTimeout handler completes the
     * stream.
     */
    private static final long SSE_TIMEOUT = 300_000L;   // 5 分钟

    /**
     * Used only to number worker thread names, so the first thread is ai-agent-1, the second
     * ai-agent-2, and so on.
     */
    private final AtomicInteger threadSeq = new AtomicInteger();
    /**
     * A cached pool creates threads on demand and reuses idle ones, with no fixed limit on how
     * many agent runs execute at once.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ai-agent-" + threadSeq.incrementAndGet());
            // Daemon threads do not keep the JVM alive at shutdown while an agent run is still in
            // progress.
            t.setDaemon(true);
            return t;
        }
    });

    @Resource
    private AgentLoop agentLoop;
    @Resource
    private ChatSessionManager sessionManager;
    @Resource
    private ModelRegistry modelRegistry;
    @Resource
    private ToolRegistry toolRegistry;

    /**
     * 流式对话。sessionId 为空则新建会话，并通过 session 事件把 id 回传。
     */
    @PostMapping(value = "/chat", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter chat(@RequestBody Map<String, String> body) {
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT);
        // A null body makes every field null, so the request falls through to the empty-message
        // error below.
        String message = body == null ? null : body.get("message");
        String sessionId = body == null ? null : body.get("sessionId");
        String tenantId = body == null ? null : body.get("tenantId");
        String model = body == null ? null : body.get("model");

        // Validation failures are still sent as an SSE error event and then completed, not as an
        // HTTP error status, so the client reads a single stream format.
        if (message == null || message.trim().isEmpty()) {
            emit(emitter, "error", err("消息内容不能为空"));
            emitter.complete();
            return emitter;
        }
        final ChatSession session;
        // A missing or blank sessionId creates a new session for tenantId, which may be null.
        // Otherwise the trimmed id is looked up, and an unknown or expired id ends the stream with
        // an error.
        if (sessionId == null || sessionId.trim().isEmpty()) {
            session = sessionManager.create(tenantId);
        } else {
            session = sessionManager.get(sessionId.trim());
            if (session == null) {
                emit(emitter, "error", err("会话不存在或已过期，请开启新会话"));
                emitter.complete();
                return emitter;
            }
        }

        // These handlers are only registered past validation, because the early-return paths have
        // already completed their emitters.
        emitter.onTimeout(emitter::complete);
        emitter.onError(e -> emitter.complete());

        executor.execute(() -> {
            try {
                // Passing true keeps keys in insertion order, so the serialized JSON lists
                // sessionId before tenantId.
                JSONObject ses = new JSONObject(true);
                ses.put("sessionId", session.getId());
                ses.put("tenantId", session.getTenantId());
                // The session event goes out first, so a client that started a new session learns
                // its id before any tokens arrive.
                emit(emitter, "session", ses);
                // Locking on the session object serializes chat and confirm runs for one session;
                // a second request waits on its worker thread, not on the request thread.
                synchronized (session) {
                    agentLoop.run(session, message.trim(), model, listenerFor(emitter, session));
                }
            } catch (Throwable t) {
                log.error("AI对话执行异常", t);
                emit(emitter, "error", err(LlmClient.friendly(t)));
            } finally {
                // Runs on every path, so the stream ends whether the agent returns normally or
                // throws.
                complete(emitter);
            }
        });
        return emitter;
    }

    /**
     * 待确认的操作：approved=true 执行，否则拒绝。通过 SSE 继续推送回复。
     */
    @PostMapping(value = "/confirm", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter confirm(@RequestBody Map<String, String> body) {
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT);
        String sessionId = body == null ? null : body.get("sessionId");
        String confirmId = body == null ? null : body.get("confirmId");
        // Only the string "true", in any case, approves. For example, "TRUE" gives true and "yes"
        // gives false, and a missing value becomes "null" through String.valueOf, which also gives
        // false.
        boolean approved = body != null && "true".equalsIgnoreCase(String.valueOf(body.get("approved")));

        final ChatSession session = sessionManager.get(sessionId);
        if (session == null) {
            emit(emitter, "error", err("会话不存在或已过期"));
            emitter.complete();
            return emitter;
        }
        // The posted confirmId must equal the id of the operation the session is waiting on;
        // otherwise nothing is resumed.
        if (session.getPending() == null || confirmId == null
                || !confirmId.equals(session.getPending().getId())) {
            emit(emitter, "error", err("没有匹配的待确认操作"));
            emitter.complete();
            return emitter;
        }

        emitter.onTimeout(emitter::complete);
        emitter.onError(e -> emitter.complete());

        executor.execute(() -> {
            try {
                synchronized (session) {
                    // Continues the agent from the pending operation using the user's decision.
                    // Its events go through the same listener shape that chat uses.
                    agentLoop.resume(session, approved, listenerFor(emitter, session));
                }
            } catch (Throwable t) {
                log.error("AI确认执行异常", t);
                emit(emitter, "error", err(LlmClient.friendly(t)));
            } finally {
                complete(emitter);
            }
        });
        return emitter;
    }

    /**
     * Each callback puts its arguments into an ordered JSON object and sends it under a fixed
     * event name. The session is captured so the done event can carry its id.
     */
    private AgentEventListener listenerFor(final SseEmitter emitter, final ChatSession session) {
        return new AgentEventListener() {
            @Override
            public void onToken(String delta) {
                JSONObject d = new JSONObject(true);
                d.put("delta", delta);
                emit(emitter, "token", d);
            }

            @Override
            public void onToolStart(String name, String args) {
                JSONObject d = new JSONObject(true);
                d.put("name", name);
                d.put("args", args);
                emit(emitter, "tool_start", d);
            }

            @Override
            public void onToolResult(String name, String result) {
                JSONObject d = new JSONObject(true);
                d.put("name", name);
                d.put("result", result);
                emit(emitter, "tool_result", d);
            }

            @Override
            public void onConfirm(String confirmId, String tool, String args, String summary) {
                JSONObject d = new JSONObject(true);
                d.put("confirmId", confirmId);
                d.put("tool", tool);
                d.put("args", args);
                d.put("summary", summary);
                emit(emitter, "confirm", d);
            }

            @Override
            public void onDone(String content) {
                // The session id is repeated here, so the client can tie the final content to its
                // session.
                JSONObject d = new JSONObject(true);
                d.put("sessionId", session.getId());
                d.put("content", content);
                emit(emitter, "done", d);
            }

            @Override
            public void onError(String message) {
                emit(emitter, "error", err(message));
            }
        };
    }

    /**
     * Any exception from completing an emitter that a timeout or error handler already completed
     * is discarded.
     */
    private void complete(SseEmitter emitter) {
        try {
            emitter.complete();
        } catch (Exception ignored) {
        }
    }

    /**
     * 会话列表。
     */
    @GetMapping("/sessions")
    public Object sessions() {
        // Each summary holds only id, tenant, title and update time; the messages themselves come
        // from the per-session endpoint.
        List<JSONObject> list = new ArrayList<>();
        for (ChatSession s : sessionManager.list()) {
            JSONObject o = new JSONObject(true);
            o.put("id", s.getId());
            o.put("tenantId", s.getTenantId());
            o.put("title", s.getTitle());
            o.put("updatedAt", s.getUpdatedAt());
            list.add(o);
        }
        return RESTResult.ok(list);
    }

    /**
     * 展示用消息列表。
     */
    @GetMapping("/session/{id}/messages")
    public Object sessionMessages(@PathVariable("id") String id) {
        ChatSession s = sessionManager.get(id);
        // An unknown or expired id returns a fail result instead of throwing.
        if (s == null) {
            return RESTResult.fail("会话不存在");
        }
        return RESTResult.ok(s.displayItems());
    }

    /**
     * 可用模型列表。
     */
    @GetMapping("/models")
    public Object models() {
        return RESTResult.ok(modelRegistry.list());
    }

    /**
     * 助手配置概览（默认模型、模型列表、工具列表）。
     */
    @GetMapping("/config")
    public Object config() {
        JSONObject d = new JSONObject(true);
        d.put("model", modelRegistry.getDefaultName());
        // Reports whatever ModelRegistry.defaultConfigured says about the default model.
        d.put("configured", modelRegistry.defaultConfigured());
        d.put("tools", toolRegistry.names());
        d.put("models", modelRegistry.list());
        return RESTResult.ok(d);
    }

    /**
     * Every error payload has the same shape, a single message key.
     */
    private JSONObject err(String message) {
        JSONObject d = new JSONObject(true);
        d.put("message", message);
        return d;
    }

    private void emit(SseEmitter emitter, String event, JSONObject data) {
        try {
            // The payload is serialized here and sent as text/plain, so the client receives
            // exactly this JSON string.
            emitter.send(SseEmitter.event().name(event).data(data.toJSONString(), MediaType.TEXT_PLAIN));
        } catch (IOException | IllegalStateException e) {
            // 客户端已断开或超时，忽略
            log.debug("SSE发送失败 event={}: {}", event, e.getMessage());
        }
    }

}
