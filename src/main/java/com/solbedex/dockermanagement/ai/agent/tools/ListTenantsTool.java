/*
 * Lists every tenant the image service returns, or a fixed hint when there are none. It declares
 * no parameters and does not read args or ctx.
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
 * 列出当前平台所有租户，AI 用它确认 tenantId。
 */
@Component
public class ListTenantsTool implements AiTool {

    @Resource
    private IDockerImageService dockerImageService;

    @Override
    public String name() {
        return "list_tenants";
    }

    @Override
    public String description() {
        return "列出系统中所有租户及其tenantId、名称、域名。当不确定当前租户或需要确认租户ID时调用。";
    }

    @Override
    public JSONObject parameters() {
        JSONObject p = new JSONObject(true);
        p.put("type", "object");
        // Empty properties and required still form a valid object schema with no arguments.
        p.put("properties", new JSONObject(true));
        p.put("required", new JSONArray());
        return p;
    }

    @Override
    public String execute(JSONObject args, AgentContext ctx) throws Exception {
        List<Map<String, String>> tenants = dockerImageService.getTenant();
        if (tenants == null || tenants.isEmpty()) {
            return "暂无租户，请先导入授权文件(.lqlic)";
        }
        // The output is the list's toString rendering of the maps in Java key=value form, not
        // JSON, passed through limit with a bound of 4000.
        return limit(tenants.toString(), 4000);
    }
}
