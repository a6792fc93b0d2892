/*
 * Plain data holder with Lombok-generated accessors; tool calls are kept as the raw JSON array.
 */
package com.solbedex.dockermanagement.ai;

import com.alibaba.fastjson.JSONArray;

import lombok.Data;

/**
 * 一次模型调用的结果：文本、工具调用与结束原因
 */
@Data
public class LlmResult {

    private String content;

    private JSONArray toolCalls;

    private String finishReason;

    /**
     * Counts an empty array the same as null, so only a non-empty toolCalls gives true.
     */
    public boolean hasToolCalls() {
        return toolCalls != null && !toolCalls.isEmpty();
    }
}
