/*
 * Shared helpers for the tool classes. tenantId and stringList read arguments tolerantly, and pick
 * filters the tenant's service list by name. prop, arrayProp and required build the JSON Schema
 * fragments that each tool returns from parameters(). The fastjson JSONObject(true) constructor
 * keeps insertion order, so schema keys come out in the order they are put.
 */
package com.solbedex.dockermanagement.ai.agent.tools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solbedex.dockermanagement.ai.agent.AgentContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 工具实现的公共工具方法：参数解析与 JSON Schema 拼装。
 */
public final class Tools {

    private Tools() {
    }

    /** 取 tenant_id，参数没给就用会话租户 */
    public static String tenantId(JSONObject args, AgentContext ctx) {
        String t = args == null ? null : args.getString("tenant_id");
        if (t == null || t.trim().isEmpty()) {
            t = ctx.getTenantId();
        }
        // A blank tenant_id argument falls back to the session tenant, while a non-blank one is
        // returned untrimmed. The result is never null: an empty string is returned when neither
        // source has a value.
        return t == null ? "" : t;
    }

    /** 取字符串数组，兼容单个字符串写法 */
    public static List<String> stringList(JSONObject args, String key) {
        List<String> out = new ArrayList<>();
        if (args == null) {
            return out;
        }
        // 单个字符串不当作 JSON 数组解析，留给下面的单个字符串写法
        JSONArray arr = args.get(key) instanceof String ? null : args.getJSONArray(key);
        if (arr != null) {
            for (Object o : arr) {
                // Null and blank elements are skipped and the rest are trimmed. For example,
                // ["a"," ","b "] gives [a, b].
                if (o != null && !o.toString().trim().isEmpty()) {
                    out.add(o.toString().trim());
                }
            }
        }
        if (out.isEmpty()) {
            String single = args.getString(key);
            if (single != null && !single.trim().isEmpty()) {
                out.add(single.trim());
            }
        }
        return out;
    }

    /** 按名字从服务列表里筛出目标服务 */
    public static List<Map<String, String>> pick(List<Map<String, String>> all, List<String> names) {
        List<Map<String, String>> out = new ArrayList<>();
        if (all == null) {
            return out;
        }
        for (Map<String, String> m : all) {
            // The match uses the map's "name" entry with exact, case-sensitive equality. The
            // output follows the order of the service list, not of names, and a name listed twice
            // still selects its service only once.
            if (m != null && names.contains(m.get("name"))) {
                out.add(m);
            }
        }
        return out;
    }

    public static JSONObject prop(String type, String desc) {
        JSONObject o = new JSONObject(true);
        o.put("type", type);
        o.put("description", desc);
        return o;
    }

    public static JSONObject arrayProp(String desc) {
        JSONObject items = new JSONObject(true);
        items.put("type", "string");
        JSONObject o = new JSONObject(true);
        o.put("type", "array");
        o.put("items", items);
        o.put("description", desc);
        return o;
    }

    public static JSONArray required(String... keys) {
        JSONArray a = new JSONArray();
        for (String k : keys) {
            a.add(k);
        }
        return a;
    }
}
