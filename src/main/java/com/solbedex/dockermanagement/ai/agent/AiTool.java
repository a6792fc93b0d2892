/*
 * Defines one callable tool: the model is told its name, description and parameter JSON Schema,
 * execute runs it with the parsed arguments and an AgentContext, and dangerous marks it for
 * confirmation.
 */
package com.solbedex.dockermanagement.ai.agent;

import com.alibaba.fastjson.JSONObject;

/**
 * AI 助手可调用的工具，每个实现是一个 Spring bean，由 ToolRegistry 收集
 */
public interface AiTool {

    String name();

    String description();

    /**
     * 变更类工具返回 true，执行前需用户确认
     */
    default boolean dangerous() {
        return false;
    }

    /**
     * 参数的 JSON Schema
     */
    JSONObject parameters();

    String execute(JSONObject args, AgentContext ctx) throws Exception;

    /**
     * 截断过长的输出，null 视为空串
     */
    default String limit(String text, int max) {
        if (text == null) {
            return "";
        }
        if (text.length() <= max) {
            return text;
        }
        // With max 10 and a 25-character text, the first 10 characters are kept and the appended
        // note reports the total of 25.
        return text.substring(0, max) + "\n...(输出已截断，共" + text.length() + "字符)";
    }
}
