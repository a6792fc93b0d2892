/*
 * Returns the latest progress messages MessageTools holds for the session tenant. The requested
 * count is clamped to 1–100 with 30 as the default, and the messages are written one per line
 * under a count header. The text is then passed through limit with a bound of 6000.
 */
package com.solbedex.dockermanagement.ai.agent.tools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solbedex.dockermanagement.ai.agent.AgentContext;
import com.solbedex.dockermanagement.ai.agent.AiTool;
import com.solbedex.dockermanagement.tools.MessageTools;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 获取当前租户正在进行中的操作进度消息(最近N条)。AI 可用它实时感知
 * "现在发生了什么"，比如镜像拉取到哪一步、容器创建进度等。
 */
@Component
public class GetRecentProgressTool implements AiTool {

    @Override
    public String name() {
        return "get_recent_progress";
    }

    @Override
    public String description() {
        return "获取当前租户正在执行/最近执行的操作进度消息（如镜像拉取、容器创建的实时输出）。" +
                "当用户问'现在在干嘛''启动到哪一步了'或操作疑似卡住时调用。";
    }

    @Override
    public JSONObject parameters() {
        JSONObject p = new JSONObject(true);
        p.put("type", "object");
        JSONObject props = new JSONObject(true);
        JSONObject limit = new JSONObject(true);
        limit.put("type", "integer");
        limit.put("description", "返回最后多少条，默认30，最大100");
        props.put("limit", limit);
        p.put("properties", props);
        p.put("required", new JSONArray());
        return p;
    }

    @Override
    public String execute(JSONObject args, AgentContext ctx) throws Exception {
        // A null args object is treated like one with no limit given.
        Integer limit = args == null ? null : args.getInteger("limit");
        if (limit == null || limit < 1) {
            limit = 30;
        }
        if (limit > 100) {
            limit = 100;
        }
        List<?> list = MessageTools.MessageList(ctx.getTenantId());
        if (list == null || list.isEmpty()) {
            return "当前无进行中的操作进度";
        }
        // from is the window's start index: with 45 messages and limit 30, from is 15 and messages
        // 15 to 44 are printed; with 10 messages, from is 0 and the header says 10, not the limit.
        int from = Math.max(0, list.size() - limit);
        StringBuilder sb = new StringBuilder();
        sb.append("最近").append(list.size() - from).append("条进度：\n");
        for (int i = from; i < list.size(); i++) {
            sb.append(list.get(i)).append('\n');
        }
        return limit(sb.toString(), 6000);
    }
}
