/*
 * Holds one conversation as OpenAI-style role messages, plus the confirmation state used when
 * AgentLoop suspends on a dangerous tool. Every write goes through add, which appends under the
 * list's lock, trims, and updates updatedAt. Reads go through history, which returns cloned
 * snapshots, and displayItems, toolResultCallIds and lastToolCalls all build on it. pending and
 * approval form a two-step handshake. AgentLoop sets pending when it suspends, resume sets
 * approval, and handleToolCalls consumes the approval and clears both.
 */
package com.solbedex.dockermanagement.ai.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * AI对话会话：保存多轮对话历史（OpenAI消息格式）+ 危险操作的待确认状态。
 * <p>会话驻留内存，由 {@link ChatSessionManager} 管理并做上限淘汰。
 * 历史按条数裁剪，超出上限时移除最早的消息。</p>
 */
public class ChatSession {

    /** 保留的历史消息条数上限 */
    public static final int MAX_HISTORY = 40;

    /** 危险操作待确认信息 */
    public static class PendingAction {
        /**
         * The id is the confirmId shown to the user. callId ties the action to the tool call in
         * the assistant message and may be null when the model sent no id.
         */
        private final String id;
        private final String toolName;
        private final String argsJson;
        private final String callId;

        public PendingAction(String id, String toolName, String argsJson, String callId) {
            this.id = id;
            this.toolName = toolName;
            this.argsJson = argsJson;
            this.callId = callId;
        }

        public String getId() {
            return id;
        }

        public String getToolName() {
            return toolName;
        }

        public String getArgsJson() {
            return argsJson;
        }

        public String getCallId() {
            return callId;
        }
    }

    private final String id;
    private final String tenantId;
    /**
     * Starts as the default title and is replaced once, from the first non-null user message.
     */
    private volatile String title;
    private final long createdAt;
    private volatile long updatedAt;
    /**
     * Although the list is synchronized, compound steps such as append-then-trim and iteration
     * still lock on it explicitly, because those span several calls.
     */
    private final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<JSONObject>());
    private volatile String modelName;
    /**
     * pending and approval are separate volatile fields and are not updated together atomically;
     * only clearPending resets both.
     */
    private volatile PendingAction pending;
    /** 用户对待确认操作的决定：true=允许 false=拒绝 null=未决策 */
    private volatile Boolean approval;

    public ChatSession(String id, String tenantId) {
        this.id = id;
        this.tenantId = tenantId == null ? "" : tenantId;
        this.createdAt = System.currentTimeMillis();
        this.updatedAt = this.createdAt;
        this.title = "新会话";
    }

    public void addUser(String content) {
        JSONObject msg = new JSONObject(true);
        msg.put("role", "user");
        msg.put("content", content);
        add(msg);
        // Whitespace runs collapse to one space. For example, a 30-character message becomes its
        // first 24 characters plus "...". A blank first message leaves an empty title, and later
        // messages no longer match the default, so the title stays empty.
        if ("新会话".equals(title) && content != null) {
            String t = content.replaceAll("\\s+", " ").trim();
            this.title = t.length() > 24 ? t.substring(0, 24) + "..." : t;
        }
    }

    public void addAssistantContent(String content) {
        JSONObject msg = new JSONObject(true);
        msg.put("role", "assistant");
        msg.put("content", content == null ? "" : content);
        add(msg);
    }

    public void addAssistantToolCalls(String content, JSONArray toolCalls) {
        JSONObject msg = new JSONObject(true);
        msg.put("role", "assistant");
        msg.put("content", content == null ? "" : content);
        msg.put("tool_calls", toolCalls);
        add(msg);
    }

    /**
     * toolCallId may be null. Such results are ignored by toolResultCallIds and never matched in
     * collectToolResults.
     */
    public void addToolResult(String toolCallId, String name, String result) {
        JSONObject msg = new JSONObject(true);
        msg.put("role", "tool");
        msg.put("tool_call_id", toolCallId);
        msg.put("name", name);
        msg.put("content", result);
        add(msg);
    }

    private void add(JSONObject msg) {
        synchronized (messages) {
            messages.add(msg);
            trim();
        }
        // updatedAt is what ChatSessionManager sorts and evicts by, so every appended message
        // counts as activity.
        this.updatedAt = System.currentTimeMillis();
    }

    /** 超出上限时从最早的消息开始移除 */
    private void trim() {
        // At 41 messages the oldest goes; tool results left at the head without the assistant
        // message that called them go too, as the chat API rejects them.
        while (messages.size() > MAX_HISTORY
                || (!messages.isEmpty() && "tool".equals(messages.get(0).getString("role")))) {
            // When a removal leaves tool messages at the head, the loop keeps draining them, so
            // the history can shrink below MAX_HISTORY.
            messages.remove(0);
        }
    }

    /** 历史快照（逐条拷贝，避免线程互扰） */
    public List<JSONObject> history() {
        synchronized (messages) {
            List<JSONObject> copy = new ArrayList<>(messages.size());
            for (JSONObject m : messages) {
                // Each message is cloned so that callers, including AgentLoop building a request,
                // cannot change the stored entries.
                copy.add(m.clone());
            }
            return copy;
        }
    }

    /**
     * 把原始消息整理为前端可直接渲染的展示条目：
     * 用户消息 => user；助手文本 => assistant；工具调用 => tool（其工具结果折叠内嵌其中）。
     */
    public List<JSONObject> displayItems() {
        // An assistant message with both text and tool calls yields two items, text first. Tool
        // messages produce no top-level item; their content appears inside the preceding tool
        // item.
        List<JSONObject> items = new ArrayList<>();
        List<JSONObject> snapshot = history();
        for (int i = 0; i < snapshot.size(); i++) {
            JSONObject m = snapshot.get(i);
            String role = m.getString("role");
            if ("user".equals(role)) {
                items.add(item("user", m.getString("content")));
            } else if ("assistant".equals(role)) {
                String content = m.getString("content");
                JSONArray toolCalls = m.getJSONArray("tool_calls");
                if (content != null && !content.isEmpty()) {
                    items.add(item("assistant", content));
                }
                if (toolCalls != null && !toolCalls.isEmpty()) {
                    items.add(new JSONObject(true)
                            .fluentPut("type", "tool")
                            .fluentPut("items", collectToolResults(toolCalls, snapshot, i)));
                }
            }
            // tool 消息由上面的 collectToolResults 折叠
        }
        return items;
    }

    /** 收集某次工具调用的入参与其对应的工具结果（紧跟其后的 tool 消息） */
    private JSONArray collectToolResults(JSONArray toolCalls, List<JSONObject> snapshot, int startIndex) {
        JSONArray results = new JSONArray();
        for (int c = 0; c < toolCalls.size(); c++) {
            JSONObject call = toolCalls.getJSONObject(c);
            JSONObject fn = call == null ? null : call.getJSONObject("function");
            JSONObject r = new JSONObject(true);
            r.put("name", fn == null ? "" : fn.getString("name"));
            r.put("args", fn == null ? "" : fn.getString("arguments"));
            r.put("result", "");
            r.put("callId", call == null ? "" : call.getString("id"));
            results.add(r);
        }
        // 紧随其后的连续 tool 消息，按 tool_call_id 关联结果
        for (int i = startIndex + 1; i < snapshot.size(); i++) {
            JSONObject m = snapshot.get(i);
            if (!"tool".equals(m.getString("role"))) {
                break;
            }
            String callId = m.getString("tool_call_id");
            for (int c = 0; c < results.size(); c++) {
                JSONObject r = results.getJSONObject(c);
                // Every entry that shares the message's id receives the result, so duplicate call
                // ids all show the same output.
                if (callId != null && callId.equals(r.getString("callId"))) {
                    r.put("result", m.getString("content"));
                    r.put("toolName", m.getString("name"));
                }
            }
        }
        return results;
    }

    private JSONObject item(String type, String content) {
        return new JSONObject(true)
                .fluentPut("type", type)
                .fluentPut("content", content == null ? "" : content);
    }

    public String getId() {
        return id;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public PendingAction getPending() {
        return pending;
    }

    public void setPending(PendingAction pending) {
        this.pending = pending;
    }

    public void clearPending() {
        this.pending = null;
        this.approval = null;
    }

    public void setApproval(boolean approved) {
        this.approval = approved;
    }

    /**
     * Treats an undecided state as a refusal and resets the field, so one decision is applied at
     * most once.
     */
    public boolean consumeApproval() {
        boolean a = approval != null && approval;
        approval = null;
        return a;
    }

    /** 已生成结果的工具调用id集合（用于确认后续跑时判断是否已执行过） */
    public Set<String> toolResultCallIds() {
        // Built from the trimmed history only, so results that have already been trimmed away are
        // no longer counted.
        Set<String> ids = new HashSet<>();
        for (JSONObject m : history()) {
            if ("tool".equals(m.getString("role"))) {
                String id = m.getString("tool_call_id");
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** 取最近一条带 tool_calls 的 assistant 消息（确认续跑时使用） */
    public JSONArray lastToolCalls() {
        // The newest assistant message carrying a tool_calls array wins. The method returns null
        // when the history holds none.
        List<JSONObject> snapshot = history();
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            JSONObject m = snapshot.get(i);
            if ("assistant".equals(m.getString("role")) && m.getJSONArray("tool_calls") != null) {
                return m.getJSONArray("tool_calls");
            }
        }
        return null;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTitle() {
        return title;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }
}
