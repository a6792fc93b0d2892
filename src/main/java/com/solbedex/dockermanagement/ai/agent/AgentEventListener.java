package com.solbedex.dockermanagement.ai.agent;

/**
 * Agent执行事件回调。
 */
public interface AgentEventListener {
    /** 模型文本增量 */
    void onToken(String chunk);

    /** 工具开始执行 */
    void onToolStart(String name, String argsJson);

    /** 工具执行结果 */
    void onToolResult(String name, String result);

    /** 危险操作等待用户确认后才会执行 */
    default void onConfirm(String confirmId, String toolName, String argsJson, String summary) {
    }

    /** 最终回答（全文） */
    void onDone(String fullText);

    /** 出错 */
    void onError(String message);
}
