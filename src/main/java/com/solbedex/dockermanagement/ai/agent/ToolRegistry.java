/*
 * Builds a name-keyed registry from every AiTool bean that Spring injects and keeps their
 * injection order. It turns the registry into the two forms the assistant uses: a list of
 * OpenAI-style function definitions and a plain-text summary with one line per tool.
 */
package com.solbedex.dockermanagement.ai.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * 收集全部 AiTool bean，按名称查找，并生成给模型的工具列表
 */
@Component
public class ToolRegistry {

    /**
     * LinkedHashMap keeps the injection order, so schemas() and describe() list the tools in the
     * same order on every call.
     */
    private final Map<String, AiTool> tools = new LinkedHashMap<>();

    public ToolRegistry(List<AiTool> toolBeans) {
        for (AiTool tool : toolBeans) {
            // Tools are keyed by name(); if two beans share a name, only the later one stays, and
            // it keeps the earlier one's position.
            tools.put(tool.name(), tool);
        }
    }

    public AiTool get(String name) {
        // A null name returns null at once instead of being passed to the map lookup.
        return name == null ? null : tools.get(name);
    }

    public Set<String> names() {
        // Returns the map's live key view, not a copy.
        return tools.keySet();
    }

    /**
     * OpenAI 格式的 tools 列表
     */
    public List<JSONObject> schemas() {
        List<JSONObject> schemas = new ArrayList<>(tools.size());
        for (AiTool tool : tools.values()) {
            // The true argument makes fastjson keep insertion order, so each entry serialises as
            // type then function, and function as name, description, parameters.
            JSONObject function = new JSONObject(true);
            function.put("name", tool.name());
            function.put("description", tool.description());
            function.put("parameters", tool.parameters());
            JSONObject schema = new JSONObject(true);
            schema.put("type", "function");
            schema.put("function", function);
            schemas.add(schema);
        }
        return schemas;
    }

    /**
     * 工具说明文本，每行一个工具
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (AiTool tool : tools.values()) {
            sb.append("- ").append(tool.name());
            if (tool.dangerous()) {
                sb.append("(需用户确认)");
            }
            sb.append(": ").append(tool.description()).append('\n');
        }
        return sb.toString();
    }
}
