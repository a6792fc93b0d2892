/*
 * Reads recent logs of one container for the agent. It validates and clamps the arguments, checks
 * that the id matches a service of the session tenant, fetches logs through the image service,
 * joins them one per line and keeps only the newest part. Invalid input and a failed tenant check
 * return readable messages. An exception from the logs call itself is not caught and propagates
 * out of execute.
 */
package com.solbedex.dockermanagement.ai.agent.tools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solbedex.dockermanagement.ai.agent.AgentContext;
import com.solbedex.dockermanagement.ai.agent.AiTool;
import com.solbedex.dockermanagement.service.IDockerImageService;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 获取容器最近 N 分钟日志。AI 排查"为什么服务启动失败/有异常报错"的核心工具。
 */
@Component
public class GetContainerLogsTool implements AiTool {

    @Resource
    private IDockerImageService dockerImageService;

    @Override
    public String name() {
        return "get_container_logs";
    }

    @Override
    public String description() {
        return "获取某个容器最近N分钟的stdout/stderr日志。container_id必须来自 list_services 返回的结果。" +
                "用于排查服务报错、启动失败、请求异常等问题。";
    }

    @Override
    public JSONObject parameters() {
        JSONObject p = new JSONObject(true);
        p.put("type", "object");
        JSONObject props = new JSONObject(true);
        JSONObject cid = new JSONObject(true);
        cid.put("type", "string");
        cid.put("description", "容器ID（来自list_services的containerId字段，支持前缀匹配）");
        props.put("container_id", cid);
        JSONObject minutes = new JSONObject(true);
        minutes.put("type", "integer");
        minutes.put("description", "取最近多少分钟的日志，默认10，最大1440");
        props.put("minutes", minutes);
        p.put("properties", props);
        JSONArray req = new JSONArray();
        req.add("container_id");
        p.put("required", req);
        return p;
    }

    @Override
    public String execute(JSONObject args, AgentContext ctx) throws Exception {
        String cid = args.getString("container_id");
        if (cid == null || cid.trim().isEmpty()) {
            return "缺少必填参数 container_id，请先调用 list_services 获取";
        }
        // Trimming first means the tenant check and the logs call both see the same id.
        cid = cid.trim();
        Integer minutes = args.getInteger("minutes");
        // Missing, zero or negative becomes 10, and anything above 1440 becomes 1440, e.g. 5000
        // gives 1440.
        if (minutes == null || minutes <= 0) {
            minutes = 10;
        }
        if (minutes > 1440) {
            minutes = 1440;
        }
        // 越权校验：只允许查询当前租户下的容器，杜绝通过伪造containerId读取其他租户日志
        if (!belongsToTenant(cid, ctx)) {
            return "container_id[" + cid + "]不在当前租户范围内，为安全起见拒绝查询。请用 list_services 获取合法的containerId。";
        }
        List<?> logs = dockerImageService.logs(cid, minutes);
        if (logs == null || logs.isEmpty()) {
            return "容器[" + cid + "]最近" + minutes + "分钟无日志输出（或容器未运行）";
        }
        StringBuilder sb = new StringBuilder();
        // Each entry is written through its string form on its own line.
        for (Object line : logs) {
            sb.append(line).append('\n');
        }
        String text = sb.toString();
        // 日志可能很大，只保留尾部（最新的部分最有价值）
        return tail(text, 12000, "容器[" + cid + "]最近" + minutes + "分钟日志");
    }

    /**
     * 校验 containerId 是否属于当前租户。
     * 查不到服务记录时拒绝（fail-closed），防止未授权读取其他租户日志。
     */
    private boolean belongsToTenant(String cid, AgentContext ctx) {
        List<Map<String, String>> all;
        try {
            all = dockerImageService.listAll(ctx.getTenantId());
        } catch (Exception e) {
            return false;
        }
        if (all == null || all.isEmpty()) {
            return false;
        }
        for (Map<String, String> s : all) {
            String id = s.get("containerId");
            // A stored id matches when it starts with the given id, so the 12-character form
            // returned by list_services matches the full id. A blank id never gets here because
            // execute rejects it first.
            if (id != null && (id.equals(cid) || id.startsWith(cid))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the last max characters of the text. With 15000 characters and max 12000, the text
     * from index 3000 onward is kept and the header notes both counts.
     */
    private String tail(String text, int max, String head) {
        if (text.length() <= max) {
            return head + ":\n" + text;
        }
        return head + "(仅保留最新" + max + "字符，共" + text.length() + "字符):\n" + text.substring(text.length() - max);
    }
}
