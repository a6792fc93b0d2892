/*
 * Runs one chat turn against a language model that may call tools. run records the user message
 * and resolves the model, then continueLoop repeats these steps each round: rebuild the system
 * prompt plus history, call the model with the tool schemas while streaming tokens to the
 * listener, and either finish with plain text or record the requested tool calls and run them
 * through handleToolCalls. A dangerous tool suspends the batch. It stores a PendingAction on the
 * session and fires onConfirm. resume later records the user's decision, replays the latest
 * tool-call batch while skipping calls that already have results, and re-enters continueLoop.
 * Per-conversation state lives only in the ChatSession.
 */
package com.solbedex.dockermanagement.ai.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solbedex.dockermanagement.ai.AiModel;
import com.solbedex.dockermanagement.ai.LlmClient;
import com.solbedex.dockermanagement.ai.LlmResult;
import com.solbedex.dockermanagement.ai.ModelRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Agent推理·执行循环（核心）。
 * <p>顺序调用模型与工具，通过 {@link AgentEventListener} 把过程实时回调出去。
 * 支持危险操作的人机确认：遇到危险工具会挂起，用户决策后再续跑。</p>
 */
@Component
public class AgentLoop {

    private static final Logger log = LoggerFactory.getLogger(AgentLoop.class);

    @Resource
    private LlmClient llmClient;
    @Resource
    private ModelRegistry modelRegistry;
    @Resource
    private ToolRegistry toolRegistry;
    @Resource
    private SystemPromptBuilder promptBuilder;

    /**
     * Caps model calls per continueLoop invocation. With the default of 8, eight consecutive
     * rounds that all request tools end the turn with the fixed notice below. Each resume starts a
     * new continueLoop, so the count starts from zero again.
     */
    @Value("${ai.max-rounds:8}")
    private int maxRounds;
    /**
     * Maximum characters of a tool output that are kept in history and sent to the listener; limit
     * appends a truncation note past this.
     */
    @Value("${ai.tool-output-limit:6000}")
    private int toolOutputLimit;

    /**
     * 处理一轮用户消息（阻塞）。
     *
     * @param session     会话
     * @param userMessage 用户消息
     * @param modelName   模型名
     * @param listener    事件回调
     */
    public void run(ChatSession session, String userMessage, String modelName, AgentEventListener listener) {
        // The user message is appended before the model is resolved, so it stays in history even
        // when resolution fails and onError ends the turn.
        session.addUser(userMessage);
        AiModel model;
        try {
            model = modelRegistry.resolve(modelName);
            // Stores the resolved model's own name, not the requested one; continueLoop and resume
            // resolve the model again from this stored name.
            session.setModelName(model.getName());
        } catch (Throwable e) {
            listener.onError(LlmClient.friendly(e));
            return;
        }
        continueLoop(session, listener);
    }

    /**
     * 危险操作确认完成后续跑：承接 approved 决策执行/跳过挂起的工具，再继续模型循环。
     */
    public void resume(ChatSession session, boolean approved, AgentEventListener listener) {
        ChatSession.PendingAction pending = session.getPending();
        if (pending == null) {
            listener.onError("没有待确认的操作");
            return;
        }
        AiModel model;
        try {
            model = modelRegistry.resolve(session.getModelName());
        } catch (Throwable e) {
            listener.onError(LlmClient.friendly(e));
            return;
        }
        // The decision is stored before the replay. handleToolCalls consumes it only when it
        // reaches the call whose id matches the pending callId.
        session.setApproval(approved);
        AgentContext ctx = new AgentContext(session.getTenantId(), session.getId());
        try {
            // After a suspension nothing else is appended before resume, so the most recent
            // assistant tool_calls batch is the one that was suspended. If none is found, the code
            // goes straight to continueLoop.
            JSONArray calls = session.lastToolCalls();
            // Calls in the batch that already have tool results are skipped inside
            // handleToolCalls, so tools that ran before the suspension are not run again.
            if (calls != null && handleToolCalls(session, model, calls, ctx, listener)) {
                return; // 同批次中另一危险操作挂起等待确认
            }
        } catch (Throwable e) {
            log.warn("确认后执行失败 session={}", session.getId(), e);
            listener.onError(LlmClient.friendly(e));
            return;
        }
        continueLoop(session, listener);
    }

    /** 模型循环主体，假定最后一条消息不含待处理(无结果)的工具调用 */
    private void continueLoop(ChatSession session, AgentEventListener listener) {
        AgentContext ctx = new AgentContext(session.getTenantId(), session.getId());
        AiModel model;
        try {
            model = modelRegistry.resolve(session.getModelName());
        } catch (Throwable e) {
            listener.onError(LlmClient.friendly(e));
            return;
        }
        try {
            for (int round = 0; round < maxRounds; round++) {
                // Messages are rebuilt on every round, so each model call sees the tool results
                // added in the previous round.
                List<JSONObject> messages = buildMessages(ctx, session);
                LlmResult result = llmClient.chat(model, messages, toolRegistry.schemas(),
                        listener::onToken);
                // A reply without tool calls is the final answer. It is saved and reported through
                // onDone, and the loop ends.
                if (!result.hasToolCalls()) {
                    String content = result.getContent();
                    session.addAssistantContent(content);
                    listener.onDone(content);
                    return;
                }
                // The assistant message carrying tool_calls is stored before any tool runs, so
                // every tool result lands after the message that requested it. The chat API
                // requires this order, and collectToolResults relies on it.
                session.addAssistantToolCalls(result.getContent(), result.getToolCalls());
                if (handleToolCalls(session, model, result.getToolCalls(), ctx, listener)) {
                    return; // 挂起等待用户确认
                }
            }
            // 用尽轮次仍未产出最终回答：以提示文本结束本轮
            String message = "已达到最大工具调用轮次(" + maxRounds + ")仍未得出结论，请把问题描述得更具体一些"
                    + "（例如指明租户或服务名）后重试。";
            session.addAssistantContent(message);
            listener.onDone(message);
        } catch (Throwable e) {
            String friendly = LlmClient.friendly(e);
            log.warn("Agent执行失败 session={}: {}", session.getId(), friendly, e);
            listener.onError(friendly);
        }
    }

    /**
     * 顺序执行一批工具调用。
     *
     * @return true=在危险动作处挂起等待确认；false=全部执行完毕
     */
    private boolean handleToolCalls(ChatSession session, AiModel model, JSONArray calls,
                                    AgentContext ctx, AgentEventListener listener) {
        // Computed once from the history as it stands before this batch. It only matters on
        // resume, where it marks calls that were already answered.
        Set<String> done = session.toolResultCallIds();
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            if (call == null) {
                continue;
            }
            JSONObject function = call.getJSONObject("function");
            if (function == null) {
                continue;
            }
            String callId = call.getString("id");
            String name = function.getString("name");
            String argsStr = function.getString("arguments");
            // A call without an id cannot be matched against earlier results, so it is never
            // skipped as already done.
            if (name == null || (callId != null && done.contains(callId))) {
                continue; // 无工具名或已执行过（resume幂等）
            }
            AiTool tool = toolRegistry.get(name);
            // An unknown tool name is reported back to the model as a tool result listing the
            // valid names, which lets the next round correct the call.
            if (tool == null) {
                String result = "未知工具: " + name + "，可用工具: " + toolRegistry.names();
                listener.onToolStart(name, "{}");
                listener.onToolResult(name, result);
                session.addToolResult(callId, name, result);
                continue;
            }
            if (tool.dangerous()) {
                ChatSession.PendingAction existing = session.getPending();
                // A pending action with this same callId means the user has already decided, so
                // execution falls through to the decision below. Example batch: A safe, B
                // dangerous, C dangerous. The first pass runs A and suspends on B. resume skips A,
                // runs or refuses B, clears the pending action, and then suspends again on C.
                if (existing == null || existing.getCallId() == null || !existing.getCallId().equals(callId)) {
                    // 首次遇到：挂起等待用户确认
                    String confirmId = UUID.randomUUID().toString().replace("-", "");
                    ChatSession.PendingAction pending = new ChatSession.PendingAction(confirmId, name,
                            argsStr == null ? "{}" : argsStr, callId);
                    session.setPending(pending);
                    listener.onConfirm(confirmId, name, pending.getArgsJson(), tool.description());
                    return true;
                }
                // 用户已做决策
                boolean approved = session.consumeApproval();
                session.clearPending();
                listener.onToolStart(name, argsStr == null ? "{}" : argsStr);
                String result;
                if (approved) {
                    result = execute(name, argsStr, ctx);
                    // Only the executed output is truncated before storing; the fixed refusal text
                    // is stored as is.
                    session.addToolResult(callId, name, limit(result, toolOutputLimit));
                } else {
                    result = "用户已拒绝执行该操作，请勿再尝试，改为说明情况或给出其它建议。";
                    session.addToolResult(callId, name, result);
                }
                listener.onToolResult(name, limit(result, toolOutputLimit));
                continue;
            }
            // 正常工具
            listener.onToolStart(name, argsStr == null ? "{}" : argsStr);
            String output = execute(name, argsStr, ctx);
            output = limit(output, toolOutputLimit);
            // The logged length is measured after truncation, so it never exceeds toolOutputLimit
            // plus the note.
            log.info("AI工具调用 session={} tool={} args={} 输出长度={}", session.getId(), name, argsStr, output.length());
            listener.onToolResult(name, output);
            session.addToolResult(callId, name, output);
        }
        return false;
    }

    /** 组装发送给模型的消息：system提示 + 会话历史 */
    private List<JSONObject> buildMessages(AgentContext ctx, ChatSession session) {
        List<JSONObject> messages = new ArrayList<>();
        // Passing true makes the JSONObject keep insertion order, so role is serialized before
        // content.
        JSONObject system = new JSONObject(true);
        system.put("role", "system");
        system.put("content", promptBuilder.build(ctx));
        messages.add(system);
        // history returns cloned messages, so changes to this list do not reach the session.
        messages.addAll(session.history());
        return messages;
    }

    /** 执行工具，异常转为文本结果反馈模型 */
    private String execute(String name, String argsStr, AgentContext ctx) {
        AiTool tool = toolRegistry.get(name);
        if (tool == null) {
            return "未知工具: " + name + "，可用工具: " + toolRegistry.names();
        }
        JSONObject args;
        try {
            // Null or blank arguments, and a parse that yields null, all become an empty object,
            // so tools always receive a non-null argument map.
            args = argsStr == null || argsStr.trim().isEmpty() ? new JSONObject() : JSON.parseObject(argsStr);
            if (args == null) {
                args = new JSONObject();
            }
        } catch (Exception e) {
            return "工具入参不是合法JSON: " + argsStr;
        }
        try {
            String output = tool.execute(args, ctx);
            return output == null ? "(工具无返回)" : output;
        } catch (Exception e) {
            log.warn("工具执行异常 tool={}", name, e);
            return "工具执行失败: " + friendlyToolError(e);
        }
    }

    /** 把工具异常转成可读原因 */
    private String friendlyToolError(Exception e) {
        // Matches substrings of the exception message, checking connection failures before
        // timeouts. For example, "Connection refused" becomes the unreachable-Docker hint with the
        // raw message appended. A message without any recognized substring is returned unchanged,
        // or the exception class name is used when the message is null.
        String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        if (msg.contains("HttpHostConnectException") || msg.contains("Connection refused")
                || msg.contains("Connect to") || msg.contains("No route to host")
                || msg.contains("UnknownHost")) {
            return "无法连接Docker服务，请确认 docker.host 配置的地址可达且Docker守护进程已启动 (" + msg + ")";
        }
        if (msg.contains("timeout") || msg.contains("timed out")) {
            return "连接Docker服务超时，请稍后重试";
        }
        return msg;
    }

    /**
     * Null becomes an empty string. Example: with a max of 6000, a 10000-character text keeps its
     * first 6000 characters and then a note stating 10000 characters in total.
     */
    private String limit(String text, int max) {
        if (text == null) {
            return "";
        }
        if (text.length() <= max) {
            return text;
        }
        return text.substring(0, max) + "\n...(工具输出已截断，共" + text.length() + "字符)";
    }
}
