/*
 * Returns a tenant's service list as a JSON array. It takes tenant_id from the arguments or falls
 * back to the session tenant, reads records from the image service, and copies six fields per
 * record while shortening the container id.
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
 * 列出当前租户下所有服务及容器实时状态，是 AI 获取 containerId 的唯一正确途径，
 * 几乎所有其他工具都依赖此工具获取服务名。
 */
@Component
public class ListServicesTool implements AiTool {

    @Resource
    private IDockerImageService dockerImageService;

    @Override
    public String name() {
        return "list_services";
    }

    @Override
    public String description() {
        return "查询指定租户的服务列表及容器实时状态，返回每个服务的name、version、stats(运行中/未运行/未部署)、" +
                "codeName(容器名)、containerId、ipAddress。这是获取containerId的唯一途径，排查任何容器问题前都应先调用它。";
    }

    @Override
    public JSONObject parameters() {
        JSONObject p = new JSONObject(true);
        p.put("type", "object");
        JSONObject props = new JSONObject(true);
        JSONObject tenant = new JSONObject(true);
        tenant.put("type", "string");
        tenant.put("description", "租户ID，不传则使用当前会话租户");
        props.put("tenant_id", tenant);
        p.put("properties", props);
        p.put("required", new JSONArray());
        return p;
    }

    @Override
    public String execute(JSONObject args, AgentContext ctx) throws Exception {
        // A null or empty tenant_id both fall back to the session tenant.
        String tenantId = args == null ? null : args.getString("tenant_id");
        if (tenantId == null || tenantId.isEmpty()) {
            tenantId = ctx.getTenantId();
        }
        List<Map<String, String>> list = dockerImageService.listAll(tenantId);
        if (list == null || list.isEmpty()) {
            return "租户[" + tenantId + "]暂无服务记录（可能尚未导入授权文件）";
        }
        JSONArray arr = new JSONArray();
        for (Map<String, String> m : list) {
            // Ordered so each object's keys serialize in field order.
            JSONObject o = new JSONObject(true);
            o.put("name", m.get("name"));
            o.put("version", m.get("version"));
            o.put("stats", m.get("stats"));
            o.put("codeName", m.get("codeName"));
            String cid = m.get("containerId");
            // Container ids are cut to their first 12 characters, shorter ids are kept whole, and
            // a missing id becomes an empty string. GetContainerLogsTool matches ids by prefix, so
            // it accepts this short form.
            o.put("containerId", cid == null ? "" : cid.substring(0, Math.min(cid.length(), 12)));
            o.put("ipAddress", m.get("ipAddress"));
            arr.add(o);
        }
        // The serialized array is passed through limit with a bound of 8000.
        return limit(arr.toJSONString(), 8000);
    }
}
